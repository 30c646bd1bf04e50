package com.solvilio.cmbsdktoolkit.symbologies

import com.solvilio.cmbsdk.DataManSystem
import com.solvilio.cmbsdktoolkit.dmcc.DmccPayload
import com.solvilio.cmbsdktoolkit.symbologies.model.DynamicSetting

/**
 * A class that handles fetching and setting settings using an already active [DataManSystem] and [DmccExecutor] in background threads.
 * Also has callbacks to get the results in main thread.
 *
 * Async settings setter: [updateSetting]
 */
class DynamicSettingsManager(dataManSystem: DataManSystem): DynamicSettingsBaseManager(dataManSystem) {

    /**
     * An interface to be implemented, so you can get notified by [loadSettingsValues] and the async setter [updateSetting]
     */
    open interface SettingsListener {
        /**
         * Callback to be called after [loadSettingsValues] is finished, once the payload of each setting has been fetched.
         * @param error Exception thrown while executing the GET Commands for the settings. If NULL, it means no exceptions were thrown.
         */
        fun onSettingsValuesLoaded(error: Exception?)

        /**
         * Callback to be called from [updateSetting]
         * @param position of the setting in the list passed to [loadSettingsValues]
         * @param error of the attempted request to change the setting. If NULL, it means no exceptions were thrown.
         */
        fun onSettingChanged(position: Int, error: Exception?)
    }

    /**
     * Function to create and execute the [SettingsLoader].
     * @param settings List of [DynamicSetting] items whose payload should be filled.
     * @param listener listener to get callbacks. If you also set a listener in [DmccExecutor], you will get a double call.
     */
    fun loadSettingsValues(settings: MutableList<DynamicSetting>, listener: SettingsListener){
        // The loader fills payloads into this same list and drops items it could not read, so
        // positions given later to updateSetting must refer to the list after loading.
        executorService.execute(SettingsLoader(dmccExecutor, settings, listener))
    }

    /**
     * Function to create and execute a [SettingUpdater].
     * You can pass reference to the same payload used to create the menu in [SymbologySettingsFragment].
     *
     * @param setting affected by this update
     * @param position of the setting in the list passed to [loadSettingsValues]
     * @param newPayload Object representing the new value that will be set.
     * @param listener listener to get callbacks. If you also set a listener in [DmccExecutor], you will get a double call.
     */
    fun updateSetting(setting: DynamicSetting.Item, position: Int, newPayload: DmccPayload, listener: SettingsListener){
        // The call returns at once; the result arrives through onSettingChanged on the main
        // thread, and only if the listener is still reachable.
        executorService.execute(SettingUpdater(dmccExecutor, setting, position, newPayload, listener))
    }
}
