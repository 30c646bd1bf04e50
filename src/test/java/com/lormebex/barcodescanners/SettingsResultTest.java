/*
 * Robolectric tests that change result settings through the real settings screens, then return to
 * the scanner and check the effect on the next scan: vibration and tone, where searches and URLs
 * open, search engines, string encoding, and automatic open, search and copy. Tones are caught by
 * an AudioTrack listener into `played`, and AsyncTasks run inline so tone generation finishes
 * within the call. Settings screens are built by hand into the `screens` stack: `open` pauses and
 * stops the screen below, and `backToScanner` unwinds the stack in reverse. Both wait through
 * `settle` and `connected` until the reader's connection state has stopped changing.
 */
package com.lormebex.barcodescanners;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.google.zxing.BarcodeFormat;
import com.lormebex.barcodescanners.utils.Util;
import com.solvilio.cmbsdk.enums.ConnectionState;
import com.solvilio.cmbsdk.readerdevice.PhoneCameraStandIn;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Result settings from the app's start (splash, scanner, settings), each choice seen where it acts:
 * on the next scan on the scanner screen, in the tone played, or in the screen that opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneCameraStandIn.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsResultTest {
    /**
     * Each byte array written to any AudioTrack, in order. The tone assertions compare these
     * against `Util.generateToneBuffer()`.
     */
    private final List<byte[]> played = new ArrayList<>();
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> played.add(data);
    /**
     * Settings screens opened so far, top of stack last. Empty means the scanner is on top.
     */
    private final List<ActivityController<SettingsActivity>> screens = new ArrayList<>();
    /**
     * Controller of the scanner screen, so the tests can pause, stop, restart and resume it like
     * the settings screens.
     */
    private ActivityController<DisplayModeActivity> scanner;

    /**
     * The listener and the inline AsyncTask executor are installed before launch, so no tone or
     * task started during start-up is missed.
     */
    @Before
    public void startTheApp() {
        ShadowAudioTrack.addAudioDataListener(speaker);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppStart.launch(true);
        // `AppStart.screen` is the controller behind the activity `launch` started.
        scanner = AppStart.screen;
        // the first connection writes the app's defaults, then the reader saves the toolkit's symbologies
        AppStart.await(() -> Constants.settings.contains("maxAvailableCpuCores") && RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.solvilio.cmbsdk_config", Context.MODE_PRIVATE).contains("SYMBOL.PDF417"));
    }

    /**
     * Undoes each global change made in `startTheApp`. The static tone buffer is cleared so the
     * next test starts without one built here.
     */
    @After
    public void closeTheApp() {
        ShadowAudioTrack.removeAudioDataListener(speaker);
        ShadowPausedAsyncTask.overrideExecutor(null);
        Util.ToneBuffer = null;
        AppStart.close();
    }

    /**
     * Row 0 of the sound screen is the vibrate switch. With it off, the scan leaves the vibrator
     * at 0 ms but still plays exactly one tone, equal to a fresh `generateToneBuffer()` result.
     */
    @Test
    public void vibrateSwitchedOffTheNextScanBeepsWithoutVibrating() throws Exception {
        SettingsActivity sound = tap(resultSettings(), R.id.vibrationAndSoundRowWithDescription);
        switchIn(sound, 0).performClick();
        assertFalse(Constants.settings.getBoolean("notificationVibrateEnabled", true));
        backToScanner();
        scan(BarcodeFormat.QR_CODE, "quiet hands");
        assertEquals(0, shadowOf((Vibrator) scanner.get().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals(1, played.size());
        assertArrayEquals(Util.generateToneBuffer(), played.get(0));
    }

    /**
     * Row 1 is the sound switch. With it off, the scan vibrates for 200 ms and plays nothing.
     */
    @Test
    public void soundSwitchedOffTheNextScanVibratesWithoutBeeping() throws Exception {
        SettingsActivity sound = tap(resultSettings(), R.id.vibrationAndSoundRowWithDescription);
        switchIn(sound, 1).performClick();
        assertFalse(Constants.settings.getBoolean("notificationSoundEnabled", true));
        backToScanner();
        scan(BarcodeFormat.QR_CODE, "silent scan");
        assertEquals(200, shadowOf((Vibrator) scanner.get().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals(0, played.size());
    }

    /**
     * The four sliders sit at rows 3 to 6 of the sound screen. Progress maps to the stored value
     * as 50 to 50, 100 to 200 ms, 300 to 600 Hz and 5 to 5, with the modulation title showing 0.2.
     * Each stop of a slider plays one tone, so `played` grows by one per pass.
     */
    @Test
    public void eachSoundSliderShowsStoresAndPlaysItsValue() throws Exception {
        LinearLayout rows = tap(resultSettings(), R.id.vibrationAndSoundRowWithDescription).findViewById(R.id.settingsContainer);
        String[] keys = {"notificationSoundVolumeValue", "notificationSoundLengthValue", "notificationSoundFrequencyValue", "notificationSoundModulationValue"};
        String[] titles = {"Volume: 50", "Length: 200 ms", "Frequency: 600 Hz", "Modulation: 0.2"};
        int[] values = {50, 200, 600, 5};
        int[] progress = {50, 100, 300, 5};
        for (int i = 0; i < keys.length; i++) {
            SeekBar slider = rows.getChildAt(3 + i).findViewById(R.id.slider);
            slider.setProgress(progress[i]);
            // `setProgress` does not call `onStopTrackingTouch`, where the value is stored and the
            // tone played, so the test calls it as a finished drag would.
            shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(titles[i], ((TextView) rows.getChildAt(3 + i).findViewById(R.id.txtTitle)).getText().toString());
            assertEquals(values[i], Constants.settings.getInt(keys[i], -1));
            assertEquals(i + 1, played.size());
            assertArrayEquals(Util.generateToneBuffer(), played.get(i));
        }
        // 200 ms at 44.1 kHz: 8820 samples of two bytes after the 44-byte header
        assertEquals(44 + 8820 * 2, played.get(3).length);
        // a whole WAV header, its data chunk's size in bytes 40 to 43
        assertEquals("WAVEfmt ", new String(played.get(3), 8, 8, StandardCharsets.US_ASCII));
        // Bytes 40 to 43 hold 17640, which is 8820 samples times two bytes, read little-endian as
        // WAV requires.
        assertEquals(8820 * 2, ByteBuffer.wrap(played.get(3), 40, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
    }

    /**
     * Choice 1 of the open-in list sends searches out of the app. A URL result's search button
     * then starts a chooser around an ACTION_VIEW of that URL instead of the in-app web view.
     */
    @Test
    public void searchAndUrlOpenInAnotherAppWhenChosen() throws Exception {
        SettingsActivity result = resultSettings();
        result.findViewById(R.id.searchAndUrlRowWithDescription).performClick();
        pick(1);
        assertEquals(1, Constants.settings.getInt("openSearchIn", 0));
        assertEquals(Constants.openModes[1], description(result, R.id.searchAndUrlRowWithDescription));
        backToScanner();
        scan(BarcodeFormat.QR_CODE, "https://example.org/page");
        scanner.get().findViewById(R.id.btnSearch).performClick();
        Intent chooser = shadowOf(scanner.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/page", view.getDataString());
    }

    /**
     * Choice 2 is eBay. Its search URL is the engine's prefix with the scanned text appended,
     * shown in `WebViewActivity`.
     */
    @Test
    public void theChosenSearchEngineSearchesTheNextResultInTheWebView() throws Exception {
        SettingsActivity result = resultSettings();
        result.findViewById(R.id.searchUsingRowWithDescription).performClick();
        pick(2);
        assertEquals(2, Constants.settings.getInt("searchEngine", 0));
        assertEquals("eBay", description(result, R.id.searchUsingRowWithDescription));
        backToScanner();
        scan(BarcodeFormat.QR_CODE, "lamp");
        scanner.get().findViewById(R.id.btnSearch).performClick();
        Intent web = shadowOf(scanner.get()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://www.ebay.com/sch/i.html?_nkw=lamp", web.getStringExtra("url"));
    }

    /**
     * With an empty name, Save leaves the add dialog open with the required-field error on the
     * first field and stores nothing. With a name, the engine is stored as a JSON array entry, and
     * being the first custom engine it is selected as index 4.
     */
    @Test
    public void aCustomEngineIsAddedAndChosenButNotWithoutAName() throws Exception {
        SettingsActivity result = resultSettings();
        AlertDialog add = addEngine(result, "", "https://find.example.org/?q=");
        assertTrue(add.isShowing());
        assertEquals(result.getString(R.string.error_required_field), fields(add.getWindow().getDecorView(), new ArrayList<>()).get(0).getError().toString());
        assertFalse(Constants.settings.contains("alternativeSearchEngines"));
        add.dismiss();

        assertFalse(addEngine(result, "Finder", "https://find.example.org/?q=").isShowing());
        JSONArray engines = new JSONArray(Constants.settings.getString("alternativeSearchEngines", "[]"));
        assertEquals("Finder", engines.getJSONObject(0).getString("name"));
        assertEquals("https://find.example.org/?q=", engines.getJSONObject(0).getString("url"));
        assertEquals(4, Constants.settings.getInt("searchEngine", 0));
        assertEquals("Finder", description(result, R.id.searchUsingRowWithDescription));
    }

    /**
     * The neutral button leads to an edit screen listing both custom engines. Each row click
     * followed by the negative button removes that engine. After removing the first, the selection
     * is index 4, the one remaining custom engine.
     */
    @Test
    public void customEnginesAreEditedAwayOneByOne() throws Exception {
        SettingsActivity result = resultSettings();
        addEngine(result, "First", "https://first.example.org/?q=");
        addEngine(result, "Second", "https://second.example.org/?q=");
        result.findViewById(R.id.searchUsingRowWithDescription).performClick();
        press(DialogInterface.BUTTON_NEUTRAL);
        SettingsActivity edit = open(result);
        LinearLayout rows = edit.findViewById(R.id.settingsContainer);
        assertEquals(2, rows.getChildCount());

        rows.getChildAt(0).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        JSONArray engines = new JSONArray(Constants.settings.getString("alternativeSearchEngines", "[]"));
        assertEquals(1, engines.length());
        assertEquals("Second", engines.getJSONObject(0).getString("name"));
        assertEquals(4, Constants.settings.getInt("searchEngine", 0));
        assertEquals(1, rows.getChildCount());

        rows.getChildAt(0).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        // With no custom engine left, the list is stored as "[]", the selection falls back to 0
        // and the edit screen finishes.
        assertEquals("[]", Constants.settings.getString("alternativeSearchEngines", null));
        assertEquals(0, Constants.settings.getInt("searchEngine", -1));
        assertTrue(edit.isFinishing());
        // The finished screen's result is handed to the result screen by hand, since nothing here
        // delivers it, and this refreshes the description to Google.
        shadowOf(result).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals("Google", description(result, R.id.searchUsingRowWithDescription));
    }

    /**
     * Choice 8 shows non-printable characters as hex, so the control byte 0x1D between A and B
     * appears as "<0x1D>" in the result view.
     */
    @Test
    public void theChosenReadStringEncodingShapesTheNextResult() throws Exception {
        SettingsActivity result = resultSettings();
        result.findViewById(R.id.encodingRowWithDescription).performClick();
        pick(8);
        assertEquals(8, Constants.settings.getInt("readStringEncoding", 0));
        assertEquals("US-ASCII (show non-printable as hex)", description(result, R.id.encodingRowWithDescription));
        backToScanner();
        scan(BarcodeFormat.QR_CODE, "A\u001DB");
        assertEquals("A<0x1D>B", ((TextView) scanner.get().findViewById(R.id.tvBarcodeResult)).getText().toString());
    }

    @Test
    public void aScannedUrlOpensAutomatically() throws Exception {
        SettingsActivity result = resultSettings();
        result.findViewById(R.id.openUrlAutomaticallySwitchToggle).performClick();
        assertTrue(Constants.settings.getBoolean("openUrlAutomatically", false));
        backToScanner();
        scan(BarcodeFormat.QR_CODE, "example.org/open");
        assertEquals("http://example.org/open", shadowOf(scanner.get()).getNextStartedActivity().getStringExtra("url"));
        assertEquals(View.GONE, scanner.get().findViewById(R.id.rlResultView).getVisibility());
    }

    /**
     * The scanned text is searched at once. Its "&" and "#" come back intact from the `q`
     * parameter.
     */
    @Test
    public void aScannedTextIsSearchedAutomatically() throws Exception {
        SettingsActivity result = resultSettings();
        result.findViewById(R.id.searchBarcodeAutomaticallySwitchToggle).performClick();
        assertTrue(Constants.settings.getBoolean("openSearchAutomatically", false));
        backToScanner();
        scan(BarcodeFormat.CODE_128, "fish & chips #7");
        assertEquals("fish & chips #7", Uri.parse(shadowOf(scanner.get()).getNextStartedActivity().getStringExtra("url")).getQueryParameter("q"));
    }

    /**
     * The result is on the clipboard straight after the scan, and the copy button is hidden
     * because there is nothing left to copy.
     */
    @Test
    public void theNextResultIsCopiedAutomatically() throws Exception {
        SettingsActivity result = resultSettings();
        result.findViewById(R.id.autoCopySwitchToggle).performClick();
        assertTrue(Constants.settings.getBoolean("autoCopyToClipboard", false));
        backToScanner();
        scan(BarcodeFormat.QR_CODE, "copy me");
        ClipboardManager clipboard = (ClipboardManager) scanner.get().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copy me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(View.GONE, scanner.get().findViewById(R.id.btnCopy).getVisibility());
    }

    /** The scanner's settings button, then the main screen's result settings row. */
    private SettingsActivity resultSettings() {
        // Pushes two screens, the main settings screen and then the result settings screen.
        scanner.get().findViewById(R.id.btnSettings).performClick();
        return tap(open(scanner.get()), R.id.resultSettingsRowWithDescription);
    }

    /**
     * Clicks a row that starts a screen and returns that new screen, now on top of `screens`.
     */
    private SettingsActivity tap(SettingsActivity screen, int row) {
        screen.findViewById(row).performClick();
        return open(screen);
    }

    /** Opens the screen the given one started; the one below pauses and stops as on a phone. */
    private SettingsActivity open(Activity from) {
        // The started intent is taken before building, because Robolectric only records it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        ActivityController<?> below = screens.isEmpty() ? scanner : screens.get(screens.size() - 1);
        below.pause();
        settle();
        screens.add(Robolectric.buildActivity(SettingsActivity.class, intent).setup());
        // Only the first settings screen, the main one, connects to the reader. Deeper screens
        // just settle.
        connected(screens.size() == 1);
        below.stop();
        settle();
        return screens.get(screens.size() - 1).get();
    }

    /** Back through every settings screen to the scanner, which connects again and scans. */
    private void backToScanner() {
        // Pops from the top. The screen beneath is restarted and resumed before the popped one is
        // stopped and destroyed, the order Android uses when going back.
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).pause();
            settle();
            (i > 0 ? screens.get(i - 1) : scanner).restart().resume();
            // `i` of 1 or 0 means the screen coming back is the main settings screen or the
            // scanner, the two that connect.
            connected(i <= 1);
            screens.get(i).stop().destroy();
        }
        screens.clear();
    }

    /** The scanner and the main settings screen connect to the reader as they come up. */
    private static void connected(boolean connecting) {
        if (connecting) {
            // Used only when a connection is expected, so the wait does not end on an earlier
            // Disconnected state.
            AppStart.await(() -> Util.device.getConnectionState() == ConnectionState.Connected);
        }
        settle();
    }

    /** Waits for a connection or disconnection to end, then runs the camera teardown it posts. */
    private static void settle() {
        // Returns on either end state, so it also serves while a screen is leaving and the reader
        // disconnects.
        AppStart.await(() -> Util.device.getConnectionState() == ConnectionState.Connected
                || Util.device.getConnectionState() == ConnectionState.Disconnected);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A button of the dialog shown last; the dialog hands the click on through the main looper. */
    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks list item `item` with the same id and no view, and does not idle. Callers read the
     * result straight away.
     */
    private static void pick(int item) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
    }

    /**
     * `row` is the child index in the screen's settings container, and the switch is found inside
     * that row.
     */
    private static SwitchCompat switchIn(SettingsActivity screen, int row) {
        return ((LinearLayout) screen.findViewById(R.id.settingsContainer)).getChildAt(row).findViewById(R.id.switchToggle);
    }

    /**
     * Reads the description line of a settings row, which shows the current choice.
     */
    private static String description(Activity screen, int row) {
        return ((TextView) screen.findViewById(row).findViewById(R.id.txtDescription)).getText().toString();
    }

    /** The chooser's New button, the two fields filled in, then Save; returns the add dialog. */
    private static AlertDialog addEngine(SettingsActivity result, String name, String url) {
        // The positive button of the engine chooser opens the add dialog, whose first two text
        // fields are the name and the URL. The dialog is returned so callers can check whether
        // Save closed it.
        result.findViewById(R.id.searchUsingRowWithDescription).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> fields = fields(add.getWindow().getDecorView(), new ArrayList<>());
        fields.get(0).setText(name);
        fields.get(1).setText(url);
        press(DialogInterface.BUTTON_POSITIVE);
        return add;
    }

    /**
     * Depth-first in child order, so fields come back in layout order. `found` is filled in place
     * and also returned.
     */
    private static List<EditText> fields(View view, List<EditText> found) {
        if (view instanceof EditText) {
            found.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                fields(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /** Holds the code before the camera until the scanner screen has taken the result. */
    private static void scan(BarcodeFormat format, String text) {
        // Ends once the history holds more reads than before. The format and text are passed to
        // `AppStart.await` together with that condition.
        int before = Constants.getHistoryArray().size();
        AppStart.await(() -> Constants.getHistoryArray().size() > before, format, text);
    }
}
