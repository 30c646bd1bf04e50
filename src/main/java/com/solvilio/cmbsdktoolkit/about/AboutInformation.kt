/*
 * Gathers version details for an about screen: the host app's label, icon and version name, the
 * SDK version, a decoder version for phone-camera devices only, a fixed toolkit version, and the
 * version of the package named by MXHelper.getMXConnectApplicationId when it returns one. The
 * first constructor fills these fields synchronously. The second also starts a background thread
 * that sends four DMCC queries to the connected DataMan system and posts the resulting
 * ConnectedDeviceInfo to the given Handler. The listener is held only weakly, so if it is
 * collected before the results arrive, nothing is delivered.
 */
package com.solvilio.cmbsdktoolkit.about

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.os.Handler
import android.util.DisplayMetrics
import com.solvilio.cmbsdk.DataManSystem
import com.solvilio.cmbsdk.MXHelper
import com.solvilio.cmbsdk.enums.DataManDeviceClass
import com.lormebex.BarcodeScanner
import java.lang.ref.WeakReference

/**
 * AboutInformation encapsulates information about versions and the connected device.
 * The class takes care about collecting application version, DataMan System version and others.
 * In order to query connected device it requires instance of Context and instance of DataManSystem.
 */
class AboutInformation {
    var appName: String? = null
    var appIconDrawable: Drawable? = null
    var appVersion: String? = null
    var cmbSdkVersion: String? = null
    var decoderVersion: String? = null
    var cmbtkVersion: String? = null
    var mxConnectVersion: String? = null

    constructor(
        applicationContext: Context,
        deviceClass: DataManDeviceClass?
    ) {
        val applicationInfo = applicationContext.applicationInfo
        val stringId = applicationInfo.labelRes
        // A labelRes of 0 means the app has no string resource for its label, so the non-localized
        // label is used instead.
        appName = if (stringId == 0)
            applicationInfo.nonLocalizedLabel.toString()
        else
            applicationContext.getString(stringId)

        // If this lookup throws, appVersion stays null and the exception is only printed.
        try {
            appIconDrawable = loadAppIcon(applicationContext, applicationInfo)
            appVersion =
                applicationContext.packageManager.getPackageInfo(applicationContext.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        cmbSdkVersion = DataManSystem.getVersion()

        // For a phone camera the decoder version is wrapped in parentheses, for example "(x.y)".
        // Every other device class gets an empty string.
        if (deviceClass == DataManDeviceClass.PhoneCamera) {
            decoderVersion = "(${BarcodeScanner.MWBgetLibVersionText()})"
        } else {
            decoderVersion = ""
        }

        cmbtkVersion = "1.0.4"

        var mxConnectPackageName = MXHelper.getMXConnectApplicationId(applicationContext)
        // When no package id is returned, mxConnectVersion stays null.
        if (mxConnectPackageName != null)
            mxConnectVersion = applicationContext.packageManager.getPackageInfo(mxConnectPackageName, 0).versionName
    }

    constructor(
        applicationContext: Context,
        dataManSystem: DataManSystem,
        connectedDeviceInfoHandler: Handler,
        connectedDeviceInfoListener: ConnectedDeviceInfoListener
    ) : this(applicationContext, dataManSystem.deviceClass) {
        // Runs after the primary constructor has filled the version fields. It returns at once,
        // and the device details arrive later through the handler.
        requestDeviceInfo(dataManSystem, connectedDeviceInfoHandler, connectedDeviceInfoListener)
    }

    interface ConnectedDeviceInfoListener {

        fun deviceInfoAvailable(deviceInfo: ConnectedDeviceInfo)
    }

    private fun requestDeviceInfo(
        dataManSystem: DataManSystem,
        connectedDeviceInfoHandler: Handler,
        listener: ConnectedDeviceInfoListener?
    ) {
        // The worker thread keeps only a weak reference, so a pending query does not keep the
        // listener alive.
        val connectedDeviceInfoListenerWeakRef = WeakReference(listener)
        val dataThread = Thread(Runnable {
            queryDeviceInfo(
                this,
                dataManSystem,
                connectedDeviceInfoHandler,
                connectedDeviceInfoListenerWeakRef
            )
        })
        dataThread.start()
    }

    private fun sendDmccCommand(dms: DataManSystem, dmcc: String): String? {
        // Blocks for up to 5000 ms. Only an error-free response yields its payload; otherwise null
        // is returned.
        var dmccResponse = dms.sendCommandSync(dmcc, null, 5000, false)
        return if (dmccResponse.error == null)
            dmccResponse.payLoad
        else
            null
    }

    companion object {
        @JvmField
        val TAG: String = AboutInformation::class.java.simpleName

        private fun queryDeviceInfo(
            aboutInformationAgent: AboutInformation,
            dataManSystem: DataManSystem,
            connectedDeviceInfoHandler: Handler,
            connectedDeviceInfoListenerRef: WeakReference<ConnectedDeviceInfoListener?>
        ) {
            var info = ConnectedDeviceInfo()
            // The four commands run one after another on the worker thread, so a silent device can
            // delay delivery by up to about 20 seconds. Each failed query leaves its field null.
            info.deviceType = aboutInformationAgent.sendDmccCommand(dataManSystem, "GET DEVICE.TYPE")
            info.deviceName = aboutInformationAgent.sendDmccCommand(dataManSystem, "GET DEVICE.NAME")
            info.deviceFWVersion = aboutInformationAgent.sendDmccCommand(dataManSystem, "GET DEVICE.FIRMWARE-VER")
            info.deviceBatteryLevel = aboutInformationAgent.sendDmccCommand(dataManSystem, "GET BATTERY.CHARGE")
            // Posting moves the callback onto the Handler's thread instead of the worker thread.
            connectedDeviceInfoHandler.post { notifyListener(connectedDeviceInfoListenerRef, info) }
        }

        private fun notifyListener(
            connectedDeviceInfoListenerRef: WeakReference<ConnectedDeviceInfoListener?>,
            connectedDeviceInfo: ConnectedDeviceInfo
        ) {
            // Returns null once the listener has been collected, and the result is then dropped.
            val connectedDeviceInfoListener = connectedDeviceInfoListenerRef.get()
            connectedDeviceInfoListener?.deviceInfoAvailable(connectedDeviceInfo)
        }

        /**
         * Temporarily raises the density to XXHIGH so the icon is loaded at a higher resolution,
         * then restores the saved configuration. If the app's resources cannot be found, it falls
         * back to loadIcon.
         */
        private fun loadAppIcon(context: Context, info: ApplicationInfo): Drawable {
            var icon: Drawable
            try {
                val resources = context.packageManager.getResourcesForApplication(info)
                val after = resources.configuration
                val before = Configuration(after)
                after.densityDpi = DisplayMetrics.DENSITY_XXHIGH
                val metrics = resources.displayMetrics
                resources.updateConfiguration(after, metrics)
                icon = resources.getDrawable(info.icon)
                resources.updateConfiguration(before, metrics)
            } catch (e: PackageManager.NameNotFoundException) {
                icon = info.loadIcon(context.packageManager)
            }
            return icon
        }
    }
}
