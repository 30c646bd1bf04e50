/*
 * Enables a fixed set of symbologies on a reader device from a background thread and then notifies
 * the caller. presetCameraConfigDefaults captures the calling thread's Looper, starts a worker
 * that sends one command per symbology in order, and invokes onFinished after the last command
 * returns.
 */
package com.solvilio.cmbsdktoolkit.util

import android.os.Handler
import android.os.Looper
import com.solvilio.cmbsdk.enums.Symbology
import com.solvilio.cmbsdk.readerdevice.ReaderDevice

object CMBTKInternalUtils {
    @JvmStatic
    fun presetCameraConfigDefaults(readerDevice: ReaderDevice, onPresetDefaultsFinished: OnPresetDefaultsFinished) {
        val mainThreadHandler = Looper.myLooper()
        // If the calling thread has no Looper, no thread starts and the callback is never called.
        mainThreadHandler?.let {
            Thread {
                applyDefaultSymbologies(readerDevice, it, onPresetDefaultsFinished)
            }.start()
        }
    }

    private fun applyDefaultSymbologies(readerDevice: ReaderDevice, mainHandlerLooper: Looper, onPresetDefaultsFinished: OnPresetDefaultsFinished) {
        enableSymbology(readerDevice, Symbology.C39)
        enableSymbology(readerDevice, Symbology.C128)
        enableSymbology(readerDevice, Symbology.UPC_EAN)
        enableSymbology(readerDevice, Symbology.QR)
        enableSymbology(readerDevice, Symbology.DATAMATRIX)
        enableSymbology(readerDevice, Symbology.PDF417)
        // The callback runs only after all six commands have been sent.
        Handler(mainHandlerLooper).post {
            onPresetDefaultsFinished.onFinished()
        }
    }

    private fun enableSymbology(readerDevice: ReaderDevice, symbology: Symbology) {
        // do this with a sync command.
        val s = symbology.dmcc
        val command = "SET $s ON"
        // Sends a command of the form "SET <dmcc> ON" with a 5000 timeout and waits for it, so the
        // commands reach the device one after another.
        readerDevice.dataManSystem.sendCommandSync(command, null, 5000, false)
    }
}
