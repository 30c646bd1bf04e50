package com.solvilio.cmbsdktoolkit.symbologies

import android.os.Handler
import android.os.Looper
import com.solvilio.cmbsdktoolkit.dmcc.DmccExecutor
import com.solvilio.cmbsdktoolkit.exceptions.DataManDisconnectedException
import com.solvilio.cmbsdktoolkit.symbologies.model.SymbologyCategory
import java.lang.ref.WeakReference

/**
 * Task to be run in another thread that will handle the [DmccExecutor.executeGet] for each symbology and set the payload.
 * It will then remove any symbologies without a payload.
 * It will then post the result of response in main thread so user interface is not blocked.
 * This is being called from [SymbologySettingsManager.loadSymbologySettingsTree]
 */
internal class SymbologyTreeLoader(private val executor: DmccExecutor, private val symbologyTree: List<SymbologyCategory>, listener: SymbologySettingsManager.SymbologySettingsListener):
    Runnable {

    private val listenerRef = WeakReference(listener)
    private fun notifyListener(result: Exception?){ listenerRef.get()?.onSymbologySettingTreeLoaded(symbologyTree, result) }

    /**
     * Implement the loader in background and post result to UI thread so you can safely change the views in your listener.
     */
    override fun run() {
        // Holds the last disconnection only, so many failing categories give one toast.
        var result: DataManDisconnectedException? = null
        for (category in symbologyTree) {
            // The catch sits inside the category loop, so a failure ends that category and the
            // next one is still tried.
            try {
                for (symbology in category.symbologies) {
                    symbology.command.payload = executor.executeGet(symbology.command)
                    DynamicSettingsBaseManager.setSubsettingsVisibility(executor, symbology)
                }
            } catch (e: DataManDisconnectedException) {
                // If all commands raise the exception, only return the last one since the warning toast does not need to be repeated n times, where n is the number of Commands to be applied
                result = e
            }
            // Remove Items without a payload
            (category.symbologies as MutableList).retainAll { s -> s.command.payload != null }
        }
        // Each category was trimmed before posting, so the UI receives only symbologies with a
        // payload.
        Handler(Looper.getMainLooper()).post{ notifyListener(result) }
    }

}
