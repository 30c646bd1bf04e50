package com.solvilio.cmbsdktoolkit

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.datamatrix.DataMatrixReader
import com.lormebex.BarcodeScanner
import com.solvilio.cmbsdk.DataManSystem
import com.solvilio.cmbsdk.DmccResponse
import com.solvilio.cmbsdk.enums.ConnectionState
import com.solvilio.cmbsdk.readerdevice.PhoneCameraStandIn
import com.solvilio.cmbsdk.readerdevice.ReaderDevice
import com.solvilio.cmbsdktoolkit.dataformatting.model.Symbol
import com.solvilio.cmbsdktoolkit.readsetups.ReadSetupsDialogFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.util.ReflectionHelpers
import standin.DmccReaderStandIn
import standin.MxConnectServiceStandIn
import java.io.IOException
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.time.Duration
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/** The toolkit's library screens in [LibraryScreensHostActivity], against the reader stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2000dp")
class LibraryScreensTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var hostController: ActivityController<LibraryScreensHostActivity>
    private lateinit var host: LibraryScreensHostActivity
    private lateinit var reader: DmccReaderStandIn
    /**
     * Null until the connection callback runs, then "ok" or the error, so waitFor can tell
     * completion apart from success.
     */
    private var connected: Any? = null
    // held here: a reader keeps its connection callback only softly
    private val onConnected = ReaderDevice.OnConnectionCompletedListener { _, error -> connected = error ?: "ok" }

    @After
    fun disconnect() {
        // a reply still on its way fails at the disconnect; its callback runs here, not in the next test
        if (::host.isInitialized) host.reader?.let { it.disconnect(); waitFor { it.connectionState == ConnectionState.Disconnected } }
        shadowOf(Looper.getMainLooper()).idle()
        if (::reader.isInitialized) reader.close()
    }

    /**
     * Keeps the controller, which recreate needs, as well as the activity; setup drives the
     * activity through create to resumed.
     */
    private fun openHost() = Robolectric.buildActivity(LibraryScreensHostActivity::class.java).setup().also { hostController = it }.get().also { host = it }

    /** The host with an MX reader stand-in connected through the MX Connect service stand-in. */
    private fun mxHost(): LibraryScreensHostActivity {
        val component = ComponentName("com.solvilio.mxconnect", "com.solvilio.mxconnect.service.MXConnectService")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = component.packageName; versionName = "2.3.1" })
        shadowOf(app.packageManager).addServiceIfNotPresent(component)
        // Device type, name, firmware and battery given here are the values the About and
        // properties tests expect back.
        reader = DmccReaderStandIn(null, "MX-1502", "mx-7", "3.2.1", 77)
        shadowOf(app).setComponentNameAndServiceForBindService(component, MxConnectServiceStandIn(reader).binder())
        // Assigned through the host, so the host is already the reader's listener when it
        // connects.
        openHost().reader = ReaderDevice.getMXDevice(app)
        host.reader!!.connect(onConnected)
        waitFor { connected != null }
        // "ok" rather than an error shows the bind and connection succeeded.
        assertEquals("ok", connected)
        return host
    }

    private fun dmcc(command: String, data: ByteArray? = null): DmccResponse {
        val system: DataManSystem = host.reader!!.dataManSystem
        // sendCommandSync blocks until the reply, and replies come through the main looper, so the
        // call runs on a worker while this thread idles the looper in waitFor.
        val executor = Executors.newSingleThreadExecutor()
        val answer = executor.submit(Callable { system.sendCommandSync(command, data, 5000, false) })
        // shutdown lets the single task finish and then frees the thread.
        executor.shutdown()
        waitFor { answer.isDone }
        return answer.get()
    }

    private fun storeScript(script: String) {
        // The mode is set before the script is stored; the script goes as data, and its argument
        // is the UTF-8 byte length, not the character count.
        dmcc("SET FORMAT.MODE 1")
        val bytes = script.toByteArray()
        dmcc("SET FORMAT.SCRIPT ${bytes.size}", bytes)
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    @Test
    fun aboutShowsTheAppSdkDecoderAndToolkitVersionsAndOpensTheLicences() {
        // About needs only a reader object here: the phone camera device is never connected, and
        // its container is a detached FrameLayout.
        openHost().reader = ReaderDevice.getPhoneCameraDevice(host, 0, 0, FrameLayout(host))
        val about = host.showAbout().requireView()
        // Each expectation formats the screen's own string template, so only the inserted values
        // are under test.
        assertEquals(app.getString(app.applicationInfo.labelRes), text(about, R.id.cmbtk_appNameTv))
        assertEquals(app.getString(R.string.cmbtk_version_template, "1.0"), text(about, R.id.cmbtk_appVersionTv))
        assertEquals(app.getString(R.string.cmbtk_cmbsdk_version_template, DataManSystem.getVersion(), "(${BarcodeScanner.MWBgetLibVersionText()})"),
            text(about, R.id.cmbtk_cmbSdkVersionTv))
        assertEquals(app.getString(R.string.cmbtk_casl_version_template, "1.0.4"), text(about, R.id.cmbtk_cmbtkVersionTv))

        // The licences menu item must start the OSS licences activity.
        shadowOf(host).clickMenuItem(R.id.action_licenses)
        assertEquals(OssLicensesMenuActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)
    }

    @Test
    fun aboutShowsTheConnectedReadersTypeNameFirmwareAndBattery() {
        val about = mxHost().showAbout().requireView()
        // The test waits for the battery line to become visible before checking any device line.
        waitFor { about.findViewById<View>(R.id.cmbtk_deviceBatteryTv).visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.cmbtk_device_type_template, "MX-1502"), text(about, R.id.cmbtk_deviceTypeTv))
        assertEquals(app.getString(R.string.cmbtk_device_name_template, "mx-7"), text(about, R.id.cmbtk_deviceNameTv))
        assertEquals(app.getString(R.string.cmbtk_device_fw_template, "3.2.1"), text(about, R.id.cmbtk_deviceFWTv))
        assertEquals(app.getString(R.string.cmbtk_device_battery_template, "77"), text(about, R.id.cmbtk_deviceBatteryTv))
        assertEquals(app.getString(R.string.cmbtk_mxconnect_version_template, "2.3.1"), text(about, R.id.cmbtk_mxConnectVersionTv))
    }

    private fun openPairing(): View {
        // Bluetooth permissions and an enabled adapter must be in place before the screen opens;
        // idling then runs the work the screen posts while opening.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val pairing = openHost().showBluetoothPairing().requireView()
        shadowOf(Looper.getMainLooper()).idle()
        return pairing
    }

    @Test
    fun bluetoothPairingShowsItsCodeThenPairsConnectsAndHandsTheReaderToTheHost() {
        val pairing = openPairing()
        // The pairing code is read back from the ImageView's bitmap and decoded with ZXing as a
        // pure Data Matrix.
        val code = (pairing.findViewById<ImageView>(R.id.ivDataMatrix).drawable as BitmapDrawable).bitmap
        val pixels = IntArray(code.width * code.height).also { code.getPixels(it, 0, code.width, 0, 0, code.width, code.height) }
        val shown = DataMatrixReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(code.width, code.height, pixels))),
            mapOf(DecodeHintType.PURE_BARCODE to true)).text
        // Only this prefix is checked; the rest is used as the found device's name.
        assertTrue(shown, shown.startsWith("~abc40001:"))

        // a reader in pairing mode, named with the code's token, found by discovery
        val device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66")
        shadowOf(device).setName(shown.removePrefix("~abc40001:"))
        // BluetoothClass has no public constructor, so reflection builds one with the PERIPHERAL
        // major class.
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass::class.java,
            ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, BluetoothClass.Device.Major.PERIPHERAL)))
        // Lets bonding succeed, which the BOND_BONDED assertion after discovery checks.
        shadowOf(device).setCreatedBond(true)
        val socket = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()))
        reader = DmccReaderStandIn("", "DM8700", "Reader-7", "6.1.4", 64)
        val sink = PipedInputStream()
        socket.setOutputStream(object : PipedOutputStream(sink) {
            override fun write(b: ByteArray, off: Int, len: Int) {
                super.write(b, off, len)
                flush()
            }
        })
        reader.start(sink, socket.inputStreamFeeder)
        // ACTION_FOUND reports the reader to the screen; the bond state broadcast then reports it
        // bonded.
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(BluetoothDevice.BOND_BONDED, device.bondState)
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED))

        waitFor { pairing.findViewById<View>(R.id.btnNextContainer).visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.cmbtk_pairing_success), text(pairing, R.id.tvTopText))
        // Next hands the connected reader to the host, which records the pairing before the
        // connection.
        pairing.findViewById<View>(R.id.btnNext).performClick()
        assertEquals(listOf("paired 00:11:22:33:44:66", "connected 00:11:22:33:44:66"), host.events)
        assertEquals(ConnectionState.Connected, host.reader!!.connectionState)
    }

    @Test
    fun bluetoothPairingTimesOutWhenNoReaderAppears() {
        val pairing = openPairing()
        assertEquals(app.getString(R.string.cmbtk_scan_code_to_pair), text(pairing, R.id.tvTopText))
        // Moves the looper 31 s ahead with no reader found, after which the screen must ask for a
        // refresh and hide its progress bar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertEquals(app.getString(R.string.cmbtk_tap_refresh), text(pairing, R.id.tvBelowText))
        assertEquals(View.GONE, pairing.findViewById<View>(R.id.cmbtk_progressBar).visibility)
    }

    @Test
    fun dataFormattingLoadsTheScriptEditsItSendsItAndShowsATestRead() {
        mxHost()
        // The script's tokens are the text ID: and the code, so the loaded editor must start with
        // ID: and hold more after it.
        storeScript(script("""// <text>ID:</text>
            |// <code/>""", """output.content += "ID:";
            |        output.content += code;"""))
        val screen = host.showDataFormatting().requireView()
        val editor = screen.findViewById<EditText>(R.id.etDataFormat)
        waitFor { editor.text.startsWith("ID:") && editor.text.length > 3 }

        // The symbol chips are views tagged with their Symbol; crlf is picked by name.
        val symbols = screen.findViewById<ViewGroup>(R.id.vSymbols).let { chips -> (0 until chips.childCount).map { chips.getChildAt(it) } }
        // The caret goes to the end so the chip inserts after the code, then -X is typed after
        // that.
        editor.setSelection(editor.length())
        symbols.first { (it.tag as Symbol).name == "crlf" }.performClick()
        editor.text.append("-X")
        // Edits reach the reader with no save step; the stored script must hold one line per token
        // in editor order.
        waitFor { reader.param("FORMAT.SCRIPT").contains("-X") }
        assertTrue(reader.param("FORMAT.SCRIPT"), reader.param("FORMAT.SCRIPT").contains("""
            |            output.content += "ID:";
            |            output.content += code;
            |            output.content += "\r\n";
            |            output.content += "-X";
            |""".trimMargin()))

        reader.see("QR", "4711")
        host.reader!!.startScanning()
        waitFor { text(screen, R.id.tvResult) == "4711" }
    }

    @Test
    fun theScriptCheckerRegeneratesAForeignScriptFromItsTokens() {
        mxHost()
        // The tokens describe only the text A while the code lowercases the read; the checker must
        // replace it with the script generated from the tokens.
        val foreign = script("// <text>A</text>", "output.content = code.toLowerCase();")
        storeScript(foreign)
        host.checkScript()
        waitFor { reader.param("FORMAT.SCRIPT") != foreign }
        assertTrue(reader.param("FORMAT.SCRIPT"), reader.param("FORMAT.SCRIPT").contains("""
            |        output.content = "";
            |            output.content += "A";
            |    }""".trimMargin()))
    }

    @Test
    fun devicePropertiesShowsWhatTheHostPushes() {
        // The host fills this screen via requestDevicePropertiesRefresh; the test waits for the
        // battery value 77% before checking the other fields.
        val screen = mxHost().showDeviceProperties().requireView()
        waitFor { text(screen, R.id.cmbtk_batteryStatusTv) == "77%" }
        assertEquals(app.getString(R.string.cmbtk_connected), text(screen, R.id.cmbtk_connectionStateTv))
        assertEquals("MX-1502", text(screen, R.id.cmbtk_deviceTypeTv))
        assertEquals("mx-7", text(screen, R.id.cmbtk_deviceNameTv))
        assertEquals("3.2.1", text(screen, R.id.cmbtk_fwVersionTv))
    }

    @Test
    @Config(shadows = [PhoneCameraStandIn::class], qualifiers = "w480dp-h800dp")
    fun featureKeyShowsTheStoredKeyRefusedAndAScannedKeyRefusedWithItsMessage() {
        // The decoder's active codes and level are static state; they are saved here and restored
        // in finally so later tests decode as before.
        val codes = BarcodeScanner.MWBgetActiveCodes()
        val level = ReflectionHelpers.getStaticField<Int>(BarcodeScanner::class.java, "level")
        try {
            val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
            info.requestedPermissions = arrayOf(Manifest.permission.CAMERA)
            info.requestedPermissionsFlags = intArrayOf(PackageInfo.REQUESTED_PERMISSION_GRANTED)
            info.applicationInfo!!.metaData = Bundle()
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
            PhoneCameraStandIn.install()
            val keyPreference = app.getString(R.string.cmbtk_feature_key_pref_key)
            // A stored key is seeded before the screen opens; the screen must still show Inactive
            // for it.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString(keyPreference, "STORED").commit()

            val screen = openHost().showFeatureKey().requireView()
            assertEquals("Inactive", text(screen, R.id.txtStatusValue))
            val scan = screen.findViewById<View>(R.id.btnScanFeatureKey)
            // Surfaces are offered on each poll until the scan button becomes enabled.
            waitFor { PhoneCameraStandIn.showSurfaces(screen); scan.isEnabled }
            scan.performClick()
            // QR frames are sent until a dialog appears; the scanned key is stored without its
            // dashes as ABCDEFGH, refused, and the status stays Inactive.
            waitFor { PhoneCameraStandIn.showSurfaces(screen); PhoneCameraStandIn.deliverFrame(BarcodeFormat.QR_CODE, "-ABCD-EFGH"); ShadowDialog.getLatestDialog() != null }
            assertEquals(app.getString(R.string.cmbtk_feature_key_inactive_invalid_key),
                ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
            assertEquals("ABCDEFGH", PreferenceManager.getDefaultSharedPreferences(app).getString(keyPreference, null))
            assertEquals("Inactive", text(screen, R.id.txtStatusValue))
        } finally {
            BarcodeScanner.MWBsetActiveCodes(codes)
            BarcodeScanner.MWBsetLevel(level)
        }
    }

    @Test
    fun readSetupsListsTheReadersSetupsEnablesOneAndSelectsAnother() {
        mxHost()
        // Each setup is programmed by targeting its index, naming it and enabling all but index 1.
        for ((index, name) in listOf("Day", "Night", "Dock").withIndex()) {
            dmcc("SET SETUP.PROG-TARGET $index")
            dmcc("SET SETUP.NAME $name")
            dmcc("SET SETUP.ENABLE " + if (index == 1) "OFF" else "ON")
        }
        // Target 0 is set again so the list opens with Day selected.
        dmcc("SET SETUP.PROG-TARGET 0")
        val list = host.showReadSetups().dialog!!.findViewById<RecyclerView>(R.id.recycler_view)
        fun rows() = (0 until list.childCount).map { list.getChildAt(it) }
        // The RecyclerView gets no real layout pass here, so it is measured and laid out by hand
        // at the qualifier size on each poll until three rows exist.
        waitFor { list.measure(0, 0); list.layout(0, 0, 480, 2000); list.childCount == 3 }
        assertEquals(listOf("Day", "Night", "Dock"), rows().map { text(it, R.id.txtReadSetup) })
        assertEquals(listOf(true, false, true), rows().map { it.findViewById<CheckBox>(R.id.chkReadSetupEnabled).isChecked })
        assertEquals(View.VISIBLE, rows()[0].findViewById<View>(R.id.imgReadSetupSelected).visibility)

        // The click is made with the box pressed, as a touch would leave it, enabling Night.
        rows()[1].findViewById<CheckBox>(R.id.chkReadSetupEnabled).apply { isPressed = true; performClick() }
        waitFor { host.events.isNotEmpty() }
        assertEquals(listOf("enabled Night true null"), host.events)
        assertEquals("ON", reader.param("SETUP.ENABLE@1"))
        assertEquals("0", reader.param("SETUP.PROG-TARGET"))

        // Clicking a row activates its setup, which moves the programming target to 2 and the
        // selected mark from Day to Dock.
        rows()[2].performClick()
        waitFor { host.events.size == 2 }
        assertEquals("activated Dock null", host.events[1])
        assertEquals("2", reader.param("SETUP.PROG-TARGET"))
        waitFor { list.layout(0, 0, 480, 2000); rows()[2].findViewById<View>(R.id.imgReadSetupSelected).visibility == View.VISIBLE }
        assertEquals(View.INVISIBLE, rows()[0].findViewById<View>(R.id.imgReadSetupSelected).visibility)
    }

    @Test
    fun readSetupsCloseWhenTheSystemRecreatesTheScreen() {
        mxHost().showReadSetups()
        // After recreation the read setups dialog must not come back in the new activity, and no
        // dialog may stay showing.
        hostController.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, hostController.get().supportFragmentManager.findFragmentByTag(ReadSetupsDialogFragment.TAG))
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
    }

    /** A version 1 script as the toolkit writes it: [xml] the tokens as comment lines, [js] their script. */
    private fun script(xml: String, js: String) = """// <solvilio_data_formatting script-version = "1">
        |//     <token_based>
        |${xml.trimMargin()}
        |//     </token_based>
        |// </solvilio_data_formatting>
        |function onResult(decodeResults, readerProperties, output)
        |{
        |    if (decodeResults[0].decoded)
        |    {
        |        var code = decodeResults[0].content;
        |        output.content = "";
        |        ${js.trimMargin()}
        |    }
        |}
        |""".trimMargin()
}

/** Runs the main looper 20 ms a step until the condition holds; the reader answers through it. */
internal fun waitFor(condition: () -> Boolean) {
    // A 10 s wall-clock limit; each step sleeps 10 ms of real time for other threads, then runs 20
    // ms of looper time.
    val end = System.currentTimeMillis() + 10000
    while (!condition()) {
        // Fails the test with "timed out" once the limit passes with the condition still false.
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }
}
