/*
 * Tests the symbology list and its per-symbology subsettings against a phone-camera ReaderDevice
 * that connectReader connects before each test. The fragments sit in HostActivity's CONTAINER.
 * Most tests follow the same pattern: first set the decoder through dmcc, then open the screen
 * with openSymbologies, then act on rows found by their label through row, press, subsettings or
 * enter. Each test then reads the decoder back with dmcc. loaded gates every list access on the
 * progress bar being gone, so the rows exist before they are searched. restoreDecoder runs after
 * every test and resets the values those tests change.
 */
package com.solvilio.cmbsdktoolkit.symbologies

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.solvilio.cmbsdk.enums.ConnectionState
import com.solvilio.cmbsdk.readerdevice.ReaderDevice
import com.solvilio.cmbsdktoolkit.R
import com.solvilio.cmbsdktoolkit.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/** The symbology screens on the phone-camera reader, hosted in a plain AppCompatActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h4000dp")
class SymbologySettingsFragmentTest {

    class HostActivity : AppCompatActivity(), SymbologySettingsFragment.SymbologySettingsFragmentListener {
        override fun onCreate(savedInstanceState: Bundle?) {
            // AppCompatActivity throws on create without an AppCompat theme, and the theme has to
            // be set before super.onCreate for the inflated views to use it.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar)
            super.onCreate(savedInstanceState)
            // The only view in the activity; openSymbologies adds the fragment into it by this id.
            setContentView(FrameLayout(this).apply { id = CONTAINER })
        }
    }

    /**
     * Kept as the controller so openSettingsLeaveWhenTheSystemRecreatesTheScreen can recreate the
     * activity; activity stays the first instance it built.
     */
    private lateinit var host: ActivityController<HostActivity>
    private lateinit var activity: HostActivity
    /**
     * Shared by dmcc and by the fragments, which receive it through newInstance.
     */
    private lateinit var reader: ReaderDevice

    @Before
    fun connectReader() {
        host = Robolectric.buildActivity(HostActivity::class.java).setup()
        activity = host.get()
        // The preview parent is a fresh FrameLayout that is not added to the activity's layout.
        reader = ReaderDevice.getPhoneCameraDevice(activity, 0, 0, FrameLayout(activity))
        // The connect callback is ignored; the next line holds the test back until connectionState
        // reads Connected.
        reader.connect { _, _ -> }
        waitFor { reader.connectionState == ConnectionState.Connected }
    }

    /** Asks the reader directly; its answers arrive through the main looper, so that keeps running meanwhile. */
    /** The decoder's settings are process-wide: put back what these tests change, for the tests that follow. */
    @After
    fun restoreDecoder() {
        // Turning every symbology back on undoes listsCategoriesWithTheReadersState, which turns
        // MaxiCode off, and the last-enabled test, which leaves only DATAMATRIX on.
        for (symbology in SYMBOLOGIES) dmcc("SET SYMBOL.$symbology ON")
        // These are the three Code 39 values the subsetting tests change; ON 4 50 is also the
        // range aRangeReachesTheReader starts from.
        dmcc("SET C39.ASCII OFF")
        dmcc("SET C39.QZ-SIZE 0")
        dmcc("SET C39.CODESIZE ON 4 50")
    }

    /**
     * Runs sendCommandSync on a one-off single-thread executor and returns the response payload,
     * or null when no response comes back.
     */
    private fun dmcc(command: String): String? {
        // shutdown right after submit still lets the submitted task run; it only stops the
        // executor from taking more work, so its thread ends once the command is answered.
        val answer = Executors.newSingleThreadExecutor().let { it.submit(Callable { reader.dataManSystem.sendCommandSync(command, null, 5000, false)?.payLoad }).also { _ -> it.shutdown() } }
        waitFor { answer.isDone }
        // get only runs after isDone holds, so it returns at once, or rethrows a failure of the
        // command wrapped in ExecutionException.
        return answer.get()
    }

    /** Shows [fragment]'s list once the reader's values are in. */
    private fun loaded(fragment: Fragment): RecyclerView {
        // The safe calls keep the check false while the fragment has no view yet; the bar turning
        // GONE is taken as the sign that the reader's values are in.
        waitFor { fragment.view?.findViewById<View>(R.id.progressBar)?.visibility == View.GONE }
        return fragment.requireView().findViewById(R.id.recycler_view)
    }

    private fun openSymbologies(): SymbologySettingsFragment {
        val fragment = SymbologySettingsFragment.newInstance(reader)
        // commitNow attaches the fragment synchronously, so its view exists before loaded starts
        // checking it.
        activity.supportFragmentManager.beginTransaction().add(CONTAINER, fragment, SymbologySettingsFragment.TAG).commitNow()
        loaded(fragment)
        return fragment
    }

    private fun row(list: RecyclerView, name: String): View = (0 until list.childCount).map { list.getChildAt(it) }
        .first { it.findViewById<TextView>(R.id.txtSettingName)?.text == name }

    /**
     * The switch is pressed only while its click and check-change handlers run, and is released
     * again afterwards.
     */
    private fun press(switch: SwitchCompat) {
        switch.isPressed = true
        switch.performClick()
        switch.isPressed = false
    }

    /**
     * The subsettings fragment is a child of the symbology fragment, so it is waited for on
     * childFragmentManager by TAG, and then its own list is waited for through loaded.
     */
    private fun subsettings(symbologies: SymbologySettingsFragment, name: String): RecyclerView {
        row(loaded(symbologies), name).findViewById<View>(R.id.btnSubsettings).performClick()
        waitFor { symbologies.childFragmentManager.findFragmentByTag(DynamicSettingsFragment.TAG) != null }
        // The !! relies on the wait above having found the fragment under TAG.
        return loaded(symbologies.childFragmentManager.findFragmentByTag(DynamicSettingsFragment.TAG)!!)
    }

    private fun enter(input: View, value: String) {
        // The input row's second child is taken as its EditText.
        val field = (input as ViewGroup).getChildAt(1) as EditText
        // Focus is taken before setText and dropped after it, so a screen that commits a value
        // when the field loses focus sees the new text at that point.
        field.requestFocus()
        field.setText(value)
        field.clearFocus()
    }

    @Test
    fun listsCategoriesWithTheReadersState() {
        // Both states are set here, so the two switch checks below compare against values the
        // reader has just been given.
        dmcc("SET SYMBOL.C93 ON")
        dmcc("SET SYMBOL.MAXICODE OFF")
        val list = loaded(openSymbologies())
        // Headers come from every laid-out child that has a txtHeader, in display order, so the
        // list must show exactly these three categories in this order.
        val headers = (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.txtHeader)?.text?.toString() }
        assertEquals(listOf("2D Codes", "1D Codes", "Postal Codes"), headers)
        assertTrue(row(list, "Code 93").findViewById<SwitchCompat>(R.id.settingSwitch).isChecked)
        assertTrue(!row(list, "MaxiCode").findViewById<SwitchCompat>(R.id.settingSwitch).isChecked)
    }

    @Test
    fun switchingASymbologySetsAndSavesIt() {
        // Starting from OFF means the single press is expected to turn Code 93 on.
        dmcc("SET SYMBOL.C93 OFF")
        val list = loaded(openSymbologies())
        press(row(list, "Code 93").findViewById(R.id.settingSwitch))
        waitFor { dmcc("GET SYMBOL.C93") == "ON" }
        val saved = activity.getSharedPreferences("com.solvilio.cmbsdk_config", 0)
        // Besides reaching the reader, the change is expected in the shared preferences file,
        // stored as the string "1" under SYMBOL.C93.
        waitFor { saved.getString("SYMBOL.C93", null) == "1" }
    }

    @Test
    fun switchingOffTheLastEnabledSymbologyIsRefused() {
        // Leaves DATAMATRIX as the only enabled symbology, so pressing its switch would turn off
        // the last one.
        for (symbology in SYMBOLOGIES) dmcc("SET SYMBOL.$symbology " + if (symbology == "DATAMATRIX") "ON" else "OFF")
        val dataMatrix = row(loaded(openSymbologies()), "Data Matrix").findViewById<SwitchCompat>(R.id.settingSwitch)
        press(dataMatrix)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(activity.getString(R.string.cmbtk_settings_symbology_enabled_symbologies_warning),
            dialog.findViewById<TextView>(android.R.id.message).text.toString())
        // The refusal is expected to show the warning dialog, keep the switch checked and leave
        // the reader answering ON.
        assertTrue(dataMatrix.isChecked)
        assertEquals("ON", dmcc("GET SYMBOL.DATAMATRIX"))
    }

    @Test
    fun aSubsettingToggleReachesTheReader() {
        dmcc("SET SYMBOL.C39 ON")
        // Full ASCII starts OFF, so the one press is expected to send ON.
        dmcc("SET C39.ASCII OFF")
        val options = subsettings(openSymbologies(), "Code 39")
        press(row(options, "Full ASCII").findViewById(R.id.settingSwitch))
        waitFor { dmcc("GET C39.ASCII") == "ON" }
    }

    @Test
    fun anEnumPickedInTheSelectorReachesTheReader() {
        dmcc("SET SYMBOL.UPC-EAN ON")
        val symbologies = openSymbologies()
        val options = subsettings(symbologies, "UPC/EAN")
        row(options, "Supplement").performClick()
        // The enum selector sits one manager deeper again: a child of the settings fragment, which
        // is itself a child of the symbology fragment.
        val settings = symbologies.childFragmentManager.findFragmentByTag(DynamicSettingsFragment.TAG)!!
        waitFor { settings.childFragmentManager.findFragmentByTag(DynamicSettingEnumSelectorFragment.TAG)?.view != null }
        val selector = settings.childFragmentManager.findFragmentByTag(DynamicSettingEnumSelectorFragment.TAG)!!
        // Position 2 is the third entry; the test expects it to become reader value "2" and to
        // show as "5-digit" in the row.
        selector.requireView().findViewById<ListView>(R.id.enumSelectorListView).performItemClick(null, 2, 2)
        waitFor { dmcc("GET UPC-EAN.SUPPLEMENT") == "2" }
        waitFor { row(options, "Supplement").findViewById<TextView>(R.id.txtSettingDescription).text == "5-digit" }
    }

    @Test
    fun aNumericValueReachesTheReaderAndOneOutOfRangeIsRefused() {
        dmcc("SET SYMBOL.C39 ON")
        val options = subsettings(openSymbologies(), "Code 39")
        enter(row(options, "Quiet zone size").findViewById(R.id.edtSettingValue), "30")
        waitFor { dmcc("GET C39.QZ-SIZE") == "30" }
        // 150 is expected to be out of range. The GET that follows runs with no wait, because a
        // refused value must leave the reader at 30.
        enter(row(options, "Quiet zone size").findViewById(R.id.edtSettingValue), "150")
        assertEquals(activity.getString(R.string.cmbtk_setting_range_warning), ShadowToast.getTextOfLatestToast())
        assertEquals("30", dmcc("GET C39.QZ-SIZE"))
    }

    @Test
    fun aRangeReachesTheReader() {
        dmcc("SET SYMBOL.C39 ON")
        dmcc("SET C39.CODESIZE ON 4 50")
        val options = subsettings(openSymbologies(), "Code 39")
        // Only the minimum changes, from 4 to 6, so the reader should answer with the flag and the
        // maximum kept: ON 6 50.
        enter(row(options, "Code size").findViewById(R.id.edtMinValue), "6")
        waitFor { dmcc("GET C39.CODESIZE") == "ON 6 50" }
    }

    @Test
    fun openSettingsLeaveWhenTheSystemRecreatesTheScreen() {
        val symbologies = openSymbologies()
        row(subsettings(symbologies, "UPC/EAN"), "Supplement").performClick()
        val settings = symbologies.childFragmentManager.findFragmentByTag(DynamicSettingsFragment.TAG)!!
        waitFor { settings.childFragmentManager.findFragmentByTag(DynamicSettingEnumSelectorFragment.TAG)?.view != null }
        // recreate runs the activity through a configuration-change rebuild while the enum
        // selector is open two fragment levels deep; the test expects the activity to be finishing
        // afterwards.
        host.recreate()
        assertTrue(host.get().isFinishing)
    }

    private companion object {
        /**
         * 0x7e000001 lies outside the 0x7f range used by the app's own generated resource ids, so
         * it cannot clash with them.
         */
        const val CONTAINER = 0x7e000001
        /**
         * The names as they follow SET SYMBOL.; restoreDecoder turns each of them on again.
         */
        val SYMBOLOGIES = listOf("DATAMATRIX", "QR", "AZTECCODE", "PDF417", "MICROPDF417", "MAXICODE", "DOTCODE", "C128", "C39",
            "C93", "CODABAR", "I2O5", "UPC-EAN", "DATABAR", "MSI", "C11", "POSTNET", "PLANET", "4STATE-IMB")
    }
}
