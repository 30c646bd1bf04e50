/*
 * Hosts one library screen at a time in a single container and passes each screen the current
 * reader or its DataManSystem. It implements the listener interfaces those screens call back on
 * and records the callbacks as strings in events for tests to compare. A Bluetooth reader
 * connected by the pairing screen becomes the host's reader, and read results are rebroadcast to
 * the data formatting screen. Assigning reader also makes the host that reader's listener, which
 * is what routes results here.
 */
package com.solvilio.cmbsdktoolkit

import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.solvilio.cmbsdk.readerdevice.BluetoothReaderDevice
import com.solvilio.cmbsdk.readerdevice.ReadResults
import com.solvilio.cmbsdk.readerdevice.ReaderDevice
import com.solvilio.cmbsdktoolkit.about.AboutFragment
import com.solvilio.cmbsdktoolkit.bluetooth.BluetoothPairingFragment
import com.solvilio.cmbsdktoolkit.bluetooth.listener.BluetoothPairingFragmentListener
import com.solvilio.cmbsdktoolkit.dataformatting.DataFormattingFragment
import com.solvilio.cmbsdktoolkit.dataformatting.util.DataFormattingScriptChecker
import com.solvilio.cmbsdktoolkit.deviceproperties.DevicePropertiesFragment
import com.solvilio.cmbsdktoolkit.featurekey.FeatureKeyFragment
import com.solvilio.cmbsdktoolkit.readsetups.ReadSetupManager
import com.solvilio.cmbsdktoolkit.readsetups.ReadSetupsDialogFragment
import com.solvilio.cmbsdktoolkit.readsetups.model.ReadSetup
import java.util.concurrent.CopyOnWriteArrayList

/**
 * An example host of the toolkit's library screens: it shows the chosen screen, hands it the reader and
 * takes the screens' callbacks (kept in [events]). A Bluetooth reader the pairing screen connects becomes
 * its reader; the reader's results go to the data formatting screen as its broadcast.
 */
class LibraryScreensHostActivity : AppCompatActivity(), ReaderDevice.ReaderDeviceListener,
    AboutFragment.AboutFragmentListener, BluetoothPairingFragmentListener,
    DataFormattingFragment.DataFormattingFragmentListener, DataFormattingScriptChecker.DataFormattingScriptCheckerListener,
    DevicePropertiesFragment.DevicePropertiesFragmentListener, FeatureKeyFragment.FeatureKeyFragmentListener,
    ReadSetupsDialogFragment.ReadSetupFragmentListener {

    /**
     * Screens shown with reader!! need this set first; assigning null attaches no listener.
     */
    var reader: ReaderDevice? = null
        set(value) {
            field = value
            value?.setReaderDeviceListener(this)
        }
    /**
     * Copy-on-write so a test can read the list while callbacks append to it.
     */
    val events: MutableList<String> = CopyOnWriteArrayList()
    private var scriptChecker: DataFormattingScriptChecker? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so AppCompat views and fragments inflate under an
        // AppCompat theme.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar)
        super.onCreate(savedInstanceState)
        // Fragment transactions address their container by id, so the one content frame gets a
        // fixed id.
        setContentView(FrameLayout(this).apply { id = CONTAINER })
    }

    private fun <F : Fragment> show(fragment: F, tag: String?): F {
        // commitNow runs the replacement synchronously, so callers can call requireView on the
        // returned fragment at once.
        supportFragmentManager.beginTransaction().replace(CONTAINER, fragment, tag).commitNow()
        return fragment
    }

    /**
     * About accepts a null system when no reader is set; data formatting throws without one
     * because of reader!!.
     */
    fun showAbout() = show(AboutFragment.newInstance(reader?.dataManSystem), AboutFragment.TAG)
    fun showBluetoothPairing() = show(BluetoothPairingFragment.newInstance(), BluetoothPairingFragment.TAG)
    fun showDataFormatting() = show(DataFormattingFragment.newInstance(reader!!), DataFormattingFragment.TAG)
    fun showDeviceProperties() = show(DevicePropertiesFragment.newInstance(), DevicePropertiesFragment.TAG)
    fun showFeatureKey() = show(FeatureKeyFragment.newInstance(), FeatureKeyFragment.TAG)

    fun showReadSetups(): ReadSetupsDialogFragment {
        // The dialog is shown synchronously before the setups are requested, so the request starts
        // with the dialog already attached; replies post through a main-looper handler.
        val manager = ReadSetupManager(reader!!.dataManSystem, Handler(mainLooper))
        val dialog = ReadSetupsDialogFragment.newInstance(manager)
        dialog.showNow(supportFragmentManager, ReadSetupsDialogFragment.TAG)
        manager.updateReadSetups(null)
        return dialog
    }

    /** Checks the reader's data formatting script, as a host does once a reader is connected. */
    fun checkScript() {
        // The host is both the checker's context and the listener passed to the check, so
        // onAppUpdateNeeded lands in events.
        scriptChecker = DataFormattingScriptChecker(this).apply { checkOnReader(reader!!.dataManSystem, this@LibraryScreensHostActivity) }
    }

    override fun onReadResultReceived(readerDevice: ReaderDevice, readResults: ReadResults) {
        // setPackage keeps the broadcast inside this app; the whole ReadResults travels as the
        // extra under the data formatting screen's key.
        sendBroadcast(Intent(DataFormattingFragment.readResultsReceivedAction).setPackage(packageName)
            .putExtra(DataFormattingFragment.readResultsKey, readResults))
    }

    override fun onConnectionStateChanged(readerDevice: ReaderDevice) {}
    override fun onAvailabilityChanged(readerDevice: ReaderDevice) {}

    override fun requestDevicePropertiesRefresh() {
        // The screen is looked up before the reader check, so the cast throws if the properties
        // screen is not shown; with no reader nothing more happens.
        val screen = supportFragmentManager.findFragmentByTag(DevicePropertiesFragment.TAG) as DevicePropertiesFragment
        val reader = reader ?: return
        // The connection state is set at once; the four GET replies arrive later, each filling its
        // own field, and the battery payload gets "%" appended.
        screen.setConnectionState(reader.connectionState)
        val system = reader.dataManSystem
        system.sendCommand("GET DEVICE.TYPE") { _, response -> screen.setDeviceType(response.payLoad) }
        system.sendCommand("GET DEVICE.NAME") { _, response -> screen.setDeviceName(response.payLoad) }
        system.sendCommand("GET DEVICE.FIRMWARE-VER") { _, response -> screen.setFirmwareVersion(response.payLoad) }
        system.sendCommand("GET BATTERY.CHARGE") { _, response -> screen.setBatteryStatus(response.payLoad + "%") }
    }

    /**
     * Events are plain strings that tests compare literally, e.g. "paired 00:11:22:33:44:66", so
     * changing their wording changes the expected lists.
     */
    override fun onBluetoothDevicePaired(device: BluetoothDevice) {
        events += "paired ${device.address}"
    }

    override fun onBluetoothReaderDeviceConnected(readerDevice: BluetoothReaderDevice) {
        // Assigned before logging, which also attaches this host as the new reader's listener.
        reader = readerDevice
        events += "connected ${readerDevice.bluetoothDeviceAddress}"
    }

    override fun onBluetoothDeviceConnectionFailed(error: Throwable) {
        events += "failed ${error.message}"
    }

    override fun readSetupEnabled(readSetup: ReadSetup, error: Throwable?) {
        // Records the setup, its enabled flag and the error, e.g. "enabled Night true null" when
        // enabling succeeds.
        events += "enabled $readSetup ${readSetup.enabled} $error"
    }

    override fun readSetupActivated(readSetup: ReadSetup, error: Throwable?) {
        events += "activated $readSetup $error"
    }

    override fun onAppUpdateNeeded() {
        events += "update needed"
    }

    private companion object {
        /**
         * View id shared by onCreate and show; it must not clash with ids inside the screens'
         * layouts.
         */
        const val CONTAINER = 0x7e000001
    }
}
