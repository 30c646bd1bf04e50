package com.solvilio.cmbsdktoolkit.symbologies

import android.os.Handler
import android.os.Looper
import com.solvilio.cmbsdktoolkit.dmcc.DmccExecutor
import com.solvilio.cmbsdktoolkit.dmcc.DmccPayload
import com.solvilio.cmbsdktoolkit.symbologies.model.DynamicSetting
import java.lang.ref.WeakReference

/**
 * Runnable that sends a new setting value to the device via DMCC
 * on the thread it runs on.
 * Then, on the main thread, notifies the given SymbologySettingsListener
 * of the value change and of any error that occurred.
 *
 * @param newPayload Object that holds the new value to submit for this setting.
 * @param listener Listener to notify; held through a weak reference.
 */
internal class MainThreadSettingSetter(
    executor: DmccExecutor,
    symbology: DynamicSetting.Item,
    private val index: Int,
    newPayload: DmccPayload,
    listener: SymbologySettingsManager.SymbologySettingsListener
) : DynamicSettingBaseSetter(executor, symbology, newPayload) {

    /**
     * Held weakly so a queued setter never keeps a destroyed screen or listener alive; if it has
     * been collected, the result is dropped.
     */
    private val listenerRef: WeakReference<SymbologySettingsManager.SymbologySettingsListener> = WeakReference(listener)

    override fun run() {
        // Any exception from the send is caught and handed to the listener as a value, so failures
        // reach the main thread instead of ending the worker thread.
        var error: Exception? = null
        try {
            super.run()      // Send DMCC command
        } catch (e: Exception) {
            error = e
        }

        // Send result to main thread
        Handler(Looper.getMainLooper()).post {
            notifyListener(this, error)
        }
    }

    /**
     * A null listener reference means nobody is notified.
     */
    private fun notifyListener(owner: MainThreadSettingSetter, error: Exception?) {
        owner.listenerRef.get()?.onSymbologySettingsChanged(owner.index, error)
    }
}
