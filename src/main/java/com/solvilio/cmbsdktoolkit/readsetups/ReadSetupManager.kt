package com.solvilio.cmbsdktoolkit.readsetups

import android.os.Handler
import android.util.Log
import com.solvilio.cmbsdk.DataManSystem
import com.solvilio.cmbsdktoolkit.dmcc.CommandResult
import com.solvilio.cmbsdktoolkit.dmcc.DmccExecutor
import com.solvilio.cmbsdktoolkit.dmcc.model.NumericDmcc
import com.solvilio.cmbsdktoolkit.dmcc.model.NumericPayload
import com.solvilio.cmbsdktoolkit.dmcc.model.TextDmcc
import com.solvilio.cmbsdktoolkit.dmcc.model.TextPayload
import com.solvilio.cmbsdktoolkit.dmcc.model.ToggleDmcc
import com.solvilio.cmbsdktoolkit.dmcc.model.TogglePayload
import com.solvilio.cmbsdktoolkit.exceptions.DataManDisconnectedException
import com.solvilio.cmbsdktoolkit.readsetups.model.ReadSetup
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import kotlin.jvm.JvmField

/**
 * Handles read setup configuration operations. Allows to switch active read setup, enable/disable
 * read setup, and more. It will handle all conversion from SDK to appropriate low level DMCC commands,
 * payloads, etc.
 *
 * @see DataManSystem
 */
class ReadSetupManager @JvmOverloads constructor(
    dataManSystem: DataManSystem,
    private val handler: Handler,
    private val maxReadSetups: Int = 8
) {

  /**
   * List of read setups stored on the device.
   */
  private val readSetups = Collections.synchronizedList(ArrayList<ReadSetup>())
  val activeReadSetup: ReadSetup? get() = synchronized(readSetups) { readSetups.firstOrNull { it.active } }

  /**
   * Held weakly; the caller must keep its own reference or updates stop arriving.
   */
  internal fun setReadSetupsUpdatedListener(listener: ReadSetupsUpdatedListener) {
    this.listenerRef = WeakReference(listener)
  }

  private val dmccExecutor: DmccExecutor = DmccExecutor(dataManSystem)
  private var listenerRef: WeakReference<ReadSetupsUpdatedListener>? = null
  private val executorService: ExecutorService = Executors.newSingleThreadExecutor()

  fun getReadSetups() = readSetups

  fun cancelReadSetupsUpdate() {
    if (!executorService.isShutdown) {
      // shutdownNow is final: later update or enable calls are rejected and reported through the
      // rejected-execution paths.
      executorService.shutdownNow()
    }
  }

  fun setActiveReadSetup(readSetup: ReadSetup, callback: ((error: Throwable?) -> Unit)?) {
    try {
      dmccExecutor.executeAsyncCommand("SET SETUP.PROG-TARGET ${readSetup.index}") { _, response ->
        if (response.error == null) {
          readSetup.active = true
          synchronized(readSetups) {
            for (rs in readSetups) {
              // Marks exactly one setup active; the others are cleared so activeReadSetup never
              // finds two.
              rs.active = rs == readSetup
            }
          }
        } else {
          Log.w(TAG, "setActiveReadSetup finished with error. ${response.error}")
        }
        callback?.invoke(response.error)
      }
    } catch (ex: DataManDisconnectedException) {
      Log.w(TAG, "setActiveReadSetup finished with error. ${ex.message}")
      // On a disconnect the callback is invoked synchronously on the calling thread, not through
      // the device response path.
      callback?.invoke(ex)
    }
  }

  // Enable / disable read setup.
  fun setReadSetupEnabled(
      readSetup: ReadSetup,
      enable: Boolean,
      callback: ((error: Throwable?) -> Unit)?
  ) {
    val dmccExecutorRef = WeakReference(dmccExecutor)
    try {
      executorService.execute {
        try {
          // Open read setup that will be enabled/disabled.
          val openResult = setActiveIndex(dmccExecutorRef, readSetup.index)
          if (openResult?.isSuccess != true) {
            // A missing result means the executor was collected, which is treated as a disconnect.
            throw (openResult?.error ?: DataManDisconnectedException())
          }

          // Enable / disable read setup.
          val enableResult = dmccExecutorRef.get()
              ?.executeSet(ToggleDmcc(
                  "SETUP.ENABLE"),
                  TogglePayload(enable))
          if (enableResult?.isSuccess != true) {
            throw (enableResult?.error ?: DataManDisconnectedException())
          }

          // Reopen currently active read setup.
          val activeReadSetup = activeReadSetup
          // Switching the target to edit the enable flag changed the device's active setup, so it
          // is set back here; a failure is only logged and does not fail the call.
          restoreActiveReadSetup(dmccExecutorRef, activeReadSetup?.index)

          // Update read setup state locally.
          readSetup.enabled = enable
          for (rs in readSetups) {
            if (rs == readSetup) {
              rs.enabled = enable
            }
          }

          // Callbacks are posted to the handler so they run on its thread, not on the single
          // worker thread.
          handler.post {
            notifySuccess(callback)
          }
        } catch (ex: Exception) {
          Log.w(TAG, "setReadSetupEnabled finished with error. ${ex.message}")
          handler.post {
            notifyError(callback, ex)
          }
        }
      }
    } catch (ex: RejectedExecutionException) {
      Log.w(TAG, "setReadSetupEnabled finished with error. ${ex.message}")
      handler.post {
        notifyRejected(callback, ex)
      }
    }
  }

  //
  // Read / create read setups.
  //

  fun updateReadSetups(callback: ((readSetups: List<ReadSetup>) -> Unit)?) {
    val dmccExecutorRef = WeakReference(dmccExecutor)
    try {
      executorService.execute {
        // Get active read setup index.
        val activeReadSetupIndex = readActiveIndex(dmccExecutorRef)

        // Reset internal list before it will be filled with new data.
        readSetups.clear()

        // Read read setups from the device, will set activeIndex to the last one.
        loadReadSetups(dmccExecutorRef)

        // Restore active read setup. Need to restore active state, because loading read setups from
        // device change active read setup index to the last one.
        restoreActiveReadSetup(dmccExecutorRef, activeReadSetupIndex)

        // Notify listener.
        handler.post {
          notifyReadSetupsUpdated(callback)
        }
      }
    } catch (ex: RejectedExecutionException) {
      Log.w(TAG, "updateReadSetups finished with error. ${ex.message}")
      handler.post {
        notifyReadSetupsUpdatedOnFailure(callback)
      }
    }
  }

  /**
   * Returns null when the executor is gone, the reply is not numeric, or the device is
   * disconnected.
   */
  private fun readActiveIndex(dmccExecutorRef: WeakReference<DmccExecutor>): Int? {
    var result: Int? = null
    try {
      result = (dmccExecutorRef.get()
          ?.executeGet(
              NumericDmcc(
                  "SETUP.PROG-TARGET"
              )
          ) as? NumericPayload)?.payloadValue
      if (result == null) {
        Log.w(TAG, "Failed to get active read setup")
      }
    } catch (ex: DataManDisconnectedException) {
      Log.w(TAG, "Failed to get active read setup. ${ex.message}")
    }
    return result
  }

  private fun loadReadSetups(dmccExecutorRef: WeakReference<DmccExecutor>) {
    // Probes slots 0 until maxReadSetups; with the default of 8 that is slots 0 to 7.
    for (index in 0 until maxReadSetups) {
      // Set active read setup index to check if it has read setup in this slot.
      val payloadResponse = try {
        setActiveIndex(dmccExecutorRef, index)
      } catch (ex: DataManDisconnectedException) {
        Log.w(TAG, "Failed to update read setups. ${ex.message}")
        break
      }
      // Check if setting the index has been finished with error (dmcc response received with
      // not ok).
      if (payloadResponse?.isSuccess != true) {
        Log.w(TAG, "Failed to update read setups. ${payloadResponse?.error}")
        // Stops at the first slot the device refuses, so later slots are not probed.
        break
      }

      try {
        // Read name and enable parameters.
        val name = dmccExecutorRef.get()
            ?.executeGet(TextDmcc("SETUP.NAME")) as? TextPayload
        if (null != name) {
          val enable = dmccExecutorRef.get()
              ?.executeGet(ToggleDmcc("SETUP.ENABLE")) as? TogglePayload

          // If name and enable could be read successfully, then you can add a read setup.
          if (null != enable) {
            readSetups.add(ReadSetup(index, name.payloadValue, enable.isEnabled))
          }
        }
      } catch (ex: DataManDisconnectedException) {
        Log.w(TAG, "Failed to update read setups. ${ex.message}")
        break
      }
    }
  }

  private fun setActiveIndex(dmccExecutorRef: WeakReference<DmccExecutor>, index: Int): CommandResult? {
    return dmccExecutorRef.get()
        ?.executeSet(NumericDmcc("SETUP.PROG-TARGET"), NumericPayload(index))
  }

  private fun restoreActiveReadSetup(dmccExecutorRef: WeakReference<DmccExecutor>, index: Int?) {
    try {
      if (index != null) {
        // Set active read setup index.
        val payloadResponse = setActiveIndex(dmccExecutorRef, index)
        // Check if read setup opening ended with success (dmcc response received with ok).
        if (payloadResponse?.isSuccess == true) {
          // Update active read setup locally.
          readSetups.firstOrNull { it.index == index }?.active = true
        } else {
          Log.w(TAG, "Failed to restore active read setup. ${payloadResponse?.error?.message}")
        }
      } else {
        Log.w(TAG, "Failed to restore active read setup. Active read setup is not set")
      }
    } catch (ex: DataManDisconnectedException) {
      Log.w(TAG, "Failed to restore active read setup. ${ex.message}")
    }
  }

  //
  // Handler result notification
  //
  private fun notifyReadSetupsUpdated(callback: ((readSetups: List<ReadSetup>) -> Unit)?) {
    listenerRef?.get()?.onReadSetupsUpdated(readSetups)
    callback?.invoke(readSetups)
  }

  /**
   * Reports the current, possibly stale, list the same way as on success, so callers cannot tell a
   * rejected update apart.
   */
  private fun notifyReadSetupsUpdatedOnFailure(callback: ((readSetups: List<ReadSetup>) -> Unit)?) {
    listenerRef?.get()?.onReadSetupsUpdated(readSetups)
    callback?.invoke(readSetups)
  }

  private fun notifySuccess(callback: ((error: Throwable?) -> Unit)?) {
    callback?.invoke(null)
  }

  private fun notifyError(callback: ((error: Throwable?) -> Unit)?, ex: Exception) {
    callback?.invoke(ex)
  }

  private fun notifyRejected(callback: ((error: Throwable?) -> Unit)?, ex: RejectedExecutionException) {
    callback?.invoke(ex)
  }

  interface ReadSetupsUpdatedListener {
    fun onReadSetupsUpdated(readSetups: List<ReadSetup>)
  }

  companion object {
    @JvmField
    val TAG: String = ReadSetupManager::class.java.canonicalName
        ?: ReadSetupManager::class.java.simpleName
  }
}
