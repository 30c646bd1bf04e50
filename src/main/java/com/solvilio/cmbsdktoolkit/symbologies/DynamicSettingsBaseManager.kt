package com.solvilio.cmbsdktoolkit.symbologies

import com.solvilio.cmbsdk.DataManSystem
import com.solvilio.cmbsdktoolkit.dmcc.DmccExecutor
import com.solvilio.cmbsdktoolkit.dmcc.model.TogglePayload
import com.solvilio.cmbsdktoolkit.symbologies.model.DynamicSetting
import com.solvilio.cmbsdktoolkit.symbologies.model.DynamicSubsettings

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Base class for managers handling dynamic settings.
 */
abstract class DynamicSettingsBaseManager(
    /**
     * [DataManSystem] used to execute dmcc commands.
     */
    val dataManSystem: DataManSystem
) {

    /**
     * Shared with setter tasks, which have an executor but no manager instance.
     */
    companion object {
        /**
         * Checks if subsettings of a setting are available.
         */
        fun hasSubsettingsAvailable(
            executor: DmccExecutor,
            subsettings: DynamicSubsettings
        ): Boolean {
            // Options, code size and subtypes are tried in that order and the first list with an
            // available entry wins.
            var available = false
            // try to get options
            subsettings.options?.apply {
                available = hasAvailableSettings(executor, this)
            }
            // if options are not available try to get code size
            if (!available) {
                subsettings.codeSize?.apply {
                    available = hasAvailableSettings(executor, this)
                }
            }
            // if not available try to get subtypes
            if (!available) {
                subsettings.subtypes?.apply {
                    available = hasAvailableSettings(executor, this)
                }
            }
            return available
        }

        /**
         * Checks if any of the settings in list are available.
         */
        private fun hasAvailableSettings(
            executor: DmccExecutor,
            dynamicSettings: List<DynamicSetting.Item>
        ): Boolean {
            dynamicSettings.forEach { subSetting ->
                val command = subSetting.command
                // read-only settings are only checked when they have subsettings
                if (command.readOnly) {
                    // A read-only setting counts only if at least one of its subsetting lists is
                    // non-empty; otherwise it is skipped without a device query.
                    val hasSubsettings = subSetting.subSettings?.run {
                        !(options.isNullOrEmpty() &&
                                codeSize.isNullOrEmpty() &&
                                subtypes.isNullOrEmpty())
                    }
                    if (hasSubsettings != true) return@forEach
                }
                // Any non-null read means the device supports the setting, so one hit is enough.
                val result = executor.executeGet(command)
                if (result != null) {
                    return true
                }
            }
            // An empty list, or one where every read fails, reports nothing available.
            return false
        }

        /**
         * Set visibility of subsettings setting for given setting as sub settings cannot be determined yet
         */
        fun setSubsettingsVisibility(executor: DmccExecutor, setting: DynamicSetting.Item) {
            // check if command can enable subsettings
            val payload = setting.command.payload
            // Only an enabled toggle can expose subsettings; other payload types and disabled
            // toggles leave visibility untouched.
            if (payload is TogglePayload && payload.isEnabled) {
                setting.subSettings?.let { subsettings ->
                    // check if subsettings are available
                    if (setting.showSubsettings == null) {
                        setting.showSubsettings = hasSubsettingsAvailable(executor, subsettings)
                    }
                }
            }
        }
    }

    /**
     * DMCC sender
     */
    protected val dmccExecutor = DmccExecutor(dataManSystem)

    /**
     * Internal executor service to run background tasks.
     */
    protected val executorService: ExecutorService = Executors.newSingleThreadExecutor()
}
