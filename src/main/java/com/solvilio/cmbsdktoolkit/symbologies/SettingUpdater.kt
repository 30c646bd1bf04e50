package com.solvilio.cmbsdktoolkit.symbologies

import android.os.Handler
import android.os.Looper
import com.solvilio.cmbsdktoolkit.dmcc.DmccExecutor
import com.solvilio.cmbsdktoolkit.dmcc.DmccPayload
import com.solvilio.cmbsdktoolkit.symbologies.model.DynamicSetting
import java.lang.ref.WeakReference

/**
 * Task to be run in another thread that will handle setting a new payload to a setting (so no network overhead is performed in main thread)
 * and respond via listener in main thread.
 * This is being called from [DynamicSettingsManager.updateSetting]
 */
internal class SettingUpdater(executor: DmccExecutor, setting: DynamicSetting.Item, private val position: Int, newPayload: DmccPayload, listener: DynamicSettingsManager.SettingsListener): DynamicSettingBaseSetter(executor, setting, newPayload) {

    /**
     * The weak reference lets a closed screen be collected while the task is still waiting on the
     * reader; its result is then dropped.
     */
    private val listenerRef = WeakReference(listener)
    private fun notifyListener(result: Exception?){ listenerRef.get()?.onSettingChanged(position, result) }

    /**
     * Implement the changing apply in background and post result to UI thread so you can safely change the views in your listener.
     */
    override fun run() {
        var result: Exception? = null
        try {
            // Every exception from the base setter is caught and passed to the listener, so the
            // task never ends without a report.
            super.run()
        } catch (e: Exception){
            result = e
        }
        // Listeners change views, so the result is posted to the main looper.
        Handler(Looper.getMainLooper()).post{ notifyListener(result) }
    }

}
