package com.solvilio.cmbsdktoolkit.symbologies

import android.os.Handler
import android.os.Looper
import com.solvilio.cmbsdktoolkit.deviceproperties.DeviceType
import com.solvilio.cmbsdktoolkit.dmcc.DmccExecutor
import com.solvilio.cmbsdktoolkit.dmcc.model.DmCommand
import com.solvilio.cmbsdktoolkit.dmcc.model.DmccType
import com.solvilio.cmbsdktoolkit.exceptions.DataManDisconnectedException
import com.solvilio.cmbsdktoolkit.symbologies.model.DynamicSetting
import java.lang.ref.WeakReference

/**
 * Task to be run in another thread that will handle the [DmccExecutor.executeGet] for each setting and set the payload.
 * If the DMCC Command returns a RANGE or a NUMERIC type, it will also set the min and max values (if supported).
 * It will then remove any setting items without a payload.
 * It will then post the result of response in main thread so user interface is not blocked.
 * This is being called from [DynamicSettingsManager.loadSettingsValues]
 */
internal class SettingsLoader(private val executor: DmccExecutor, private val settings: MutableList<DynamicSetting>, listener: DynamicSettingsManager.SettingsListener): Runnable {

    private val listenerRef = WeakReference(listener)
    private fun notifyListener(result: Exception?){ listenerRef.get()?.onSettingsValuesLoaded(result) }

    /** Method to set the range limits of range or numeric commands on camera or universal devices.*/
    private fun addLimits(dmCommand: DmCommand, deviceType: DeviceType){
        // Limits are only asked for when a value was read, the device is Camera or Universal, and
        // the command is Range or Numeric.
        if ((dmCommand.payload != null) && ((deviceType == DeviceType.Camera) || (deviceType == DeviceType.Universal)) && ((dmCommand.commandType == DmccType.Range) || (dmCommand.commandType == DmccType.Numeric))) {
            executor.setCommandMinMaxRangeValues(dmCommand)
        }
    }

    /**
     * Implement the loader in background and post result to UI thread so you can safely change the views in your listener.
     */
    override fun run() {
        // Only disconnections are caught; other exceptions leave run before the list is trimmed or
        // any listener call.
        var result: DataManDisconnectedException? = null
        try {
            for (setting in settings) {
                // Ignore headers
                if (setting is DynamicSetting.Item) {
                    // After a disconnection the later items keep any earlier payload, or null, and
                    // null ones are removed below.
                    setting.command.payload = executor.executeGet(setting.command)
                    addLimits(setting.command, setting.device)
                    DynamicSettingsBaseManager.setSubsettingsVisibility(executor, setting)
                }
            }
        } catch (e: DataManDisconnectedException) {
            // Stop at the first disconnection and report it
            result = e
        }
        // Keep headers and items with a payload
        settings.retainAll { s -> s is DynamicSetting.Header || (s is DynamicSetting.Item && s.command.payload != null) }
        // The list was changed in this background thread before the post, so the listener sees the
        // trimmed list.
        Handler(Looper.getMainLooper()).post{ notifyListener(result) }
    }

}
