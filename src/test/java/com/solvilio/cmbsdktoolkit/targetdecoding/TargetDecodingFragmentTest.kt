/*
 * Checks the target-decoding screen end to end on a connected phone-camera reader. The fragment's
 * switch and option list call HostActivity's listener methods, which send SET commands. Each
 * answer triggers requestTargetDecodingRefresh, whose GET answers are pushed back into the
 * fragment, and the test then waits on the preview image the fragment shows. dmcc reads the
 * reader's state separately from the screen.
 */
package com.solvilio.cmbsdktoolkit.targetdecoding

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import com.solvilio.cmbsdk.enums.ConnectionState
import com.solvilio.cmbsdk.readerdevice.ReaderDevice
import com.solvilio.cmbsdktoolkit.R
import com.solvilio.cmbsdktoolkit.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/** The target-decoding screen on the phone-camera reader, hosted as a host app would. */
@RunWith(RobolectricTestRunner::class)
class TargetDecodingFragmentTest {

    /** Passes the screen's choices to the reader and shows the reader's answers. */
    class HostActivity : AppCompatActivity(), TargetDecodingFragment.TargetDecodingFragmentListener {
        /**
         * Set by the test after setup and before the fragment is added; send reads it, so it has
         * to be set before the fragment asks for a refresh.
         */
        lateinit var reader: ReaderDevice

        override fun onCreate(savedInstanceState: Bundle?) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar)
            super.onCreate(savedInstanceState)
            setContentView(FrameLayout(this).apply { id = CONTAINER })
        }

        /**
         * Looked up on each use; the cast throws if nothing is added under that TAG.
         */
        private val fragment get() = supportFragmentManager.findFragmentByTag(TargetDecodingFragment.TAG) as TargetDecodingFragment

        /**
         * Asynchronous: answered is called later with the response payload.
         */
        private fun send(command: String, answered: (String?) -> Unit) =
            reader.dataManSystem.sendCommand(command) { _, response -> answered(response.payLoad) }

        override fun requestTargetDecodingRefresh() {
            // Only "ON" counts as enabled; any other answer, null included, shows target decoding
            // as off.
            send("GET DECODER.TARGET-DECODING") { fragment.setTargetDecodingEnabled(it == "ON") }
            // The !! throws inside the callback if the reader answers with no payload.
            send("GET DECODER.CENTERING-WINDOW") { fragment.setTargetDecodingWindow(TargetDecodingWindow.createTargetDecodingWindow(it!!)) }
        }

        override fun setReaderTargetDecoding(enabled: Boolean) =
            send("SET DECODER.TARGET-DECODING " + if (enabled) "ON" else "OFF") { requestTargetDecodingRefresh() }

        override fun setReaderTargetDecodingWindow(window: TargetDecodingWindow) =
            send("SET DECODER.CENTERING-WINDOW 50 50 ${window.sizeX} ${window.sizeY}") { requestTargetDecodingRefresh() }
    }

    private lateinit var reader: ReaderDevice

    private fun dmcc(command: String): String? {
        val answer = Executors.newSingleThreadExecutor().let { it.submit(Callable { reader.dataManSystem.sendCommandSync(command, null, 5000, false)?.payLoad }).also { _ -> it.shutdown() } }
        waitFor { answer.isDone }
        return answer.get()
    }

    /**
     * Depth-first search that checks a view before its children and returns the first instance of
     * type, or null; searching from the decor view also reaches views outside the fragment.
     */
    private fun find(view: View, type: Class<*>): View? = if (type.isInstance(view)) view
        else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it), type) } }

    @Test
    fun switchesOnAndOffAndPicksSmallAndNormal() {
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        reader = ReaderDevice.getPhoneCameraDevice(activity, 0, 0, FrameLayout(activity))
        activity.reader = reader
        reader.connect { _, _ -> }
        waitFor { reader.connectionState == ConnectionState.Connected }
        dmcc("SET DECODER.TARGET-DECODING OFF")
        // Starting from OFF and a 10 by 10 window makes tg_off the first image expected.
        dmcc("SET DECODER.CENTERING-WINDOW 50 50 10 10")
        val fragment = TargetDecodingFragment.newInstance()
        activity.supportFragmentManager.beginTransaction().add(CONTAINER, fragment, TargetDecodingFragment.TAG).commitNow()
        // Rebuilds the options menu, so any items the fragment adds to it exist before find
        // searches the window.
        activity.invalidateOptionsMenu()
        val preview = fragment.requireView().findViewById<ImageView>(R.id.ivPreview)
        // Compares the resource id Robolectric's shadow records for the preview's drawable; the
        // check stays false while the drawable is null.
        fun shows(drawable: Int) = waitFor { preview.drawable?.let { shadowOf(it).createdFromResId } == drawable }
        shows(R.drawable.tg_off)

        val onOff = find(activity.window.decorView, SwitchCompat::class.java) as SwitchCompat
        onOff.performClick()
        shows(R.drawable.tg_normal)
        assertEquals("ON", dmcc("GET DECODER.TARGET-DECODING"))

        val options = fragment.requireView().findViewById<ListView>(R.id.lvOptions)
        // Position 0 is expected to pick the small window, which reaches the reader as 5 by 5, and
        // position 1 is expected to pick the normal one.
        options.performItemClick(null, 0, 0)
        shows(R.drawable.tg_small)
        assertEquals("50 50 5 5", dmcc("GET DECODER.CENTERING-WINDOW"))
        options.performItemClick(null, 1, 1)
        shows(R.drawable.tg_normal)

        // The second click turns target decoding off again; the preview, the reader and the switch
        // are all expected to follow.
        onOff.performClick()
        shows(R.drawable.tg_off)
        assertEquals("OFF", dmcc("GET DECODER.TARGET-DECODING"))
        assertTrue(!onOff.isChecked)
    }

    private companion object {
        const val CONTAINER = 0x7e000001
    }
}
