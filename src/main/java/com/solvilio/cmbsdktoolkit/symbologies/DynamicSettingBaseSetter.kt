package com.solvilio.cmbsdktoolkit.symbologies

import com.solvilio.cmbsdktoolkit.dmcc.DmccExecutor
import com.solvilio.cmbsdktoolkit.dmcc.DmccPayload
import com.solvilio.cmbsdktoolkit.symbologies.model.DynamicSetting

/**
 * Task for setting one setting.
 */
internal open class DynamicSettingBaseSetter(
    private val executor: DmccExecutor,
    /**
     * Setting to be set.
     */
    private val setting: DynamicSetting.Item,
    /**
     * Payload for [setting] to be set with.
     */
    private val newPayload: DmccPayload
) : Runnable {

    override fun run() {
        val result = executor.executeSet(setting.command, newPayload)
        if (result.isSuccess) {
            // update according command payload
            setting.command.payload = newPayload

            // Visibility is checked after the payload update because it reads the new toggle
            // state.
            DynamicSettingsBaseManager.setSubsettingsVisibility(executor, setting)
            executor.saveConfig()
        } else {
            // A failed result with no error object is dropped silently.
            result.error?.also { throw it }
        }
    }
}
