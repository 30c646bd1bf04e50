/*
 * Drives the app's settings screens under Robolectric against the phone-camera reader shadow, and
 * checks each choice both on screen and in the DMCC commands the reader receives. Setup first
 * snapshots the static fields of BarcodeScanner and clears the app's cached settings and device.
 * It then opens DisplayModeActivity and waits until the reader is connected and has saved its
 * first-run defaults. After that it taps the settings button to reach the main settings screen. A
 * logger installed on the reader's DataMan system copies outgoing commands into sent. Screen
 * changes go through open, back and reconnect, which pause the old screen, wait for the
 * disconnect, clear sent and wait for the new connection's configuration before anything is
 * asserted.
 */
package com.lormebex.barcodescanners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lormebex.BarcodeScanner;
import com.lormebex.barcodescanners.utils.Util;
import com.solvilio.cmbsdk.cameramanager.SolvilioCameraManager;
import com.solvilio.cmbsdk.enums.ConnectionState;
import com.solvilio.cmbsdk.interfaces.Logger;
import com.solvilio.cmbsdk.readerdevice.PhoneCameraStandIn;
import com.solvilio.cmbsdk.readerdevice.ReaderDevice;
import com.solvilio.cmbsdktoolkit.symbologies.SymbologySettingsFragment;
import com.solvilio.cmbsdktoolkit.targetdecoding.TargetDecodingFragment;
import com.solvilio.cmbsdktoolkit.targetdecoding.TargetDecodingWindow;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The scanner settings, opened from the app's scanner screen, on the phone-camera reader. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneCameraStandIn.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsScanTest {
    /** The DMCC commands the reader receives. */
    private final List<String> sent = Collections.synchronizedList(new ArrayList<>());
    /**
     * Snapshot of every declared field of BarcodeScanner, taken before each test; Map values are
     * copied so that later changes to the live maps do not reach the snapshot, which
     * restoreDecoder writes back.
     */
    private final Map<Field, Object> decoder = new HashMap<>();
    /**
     * The display-mode scanner screen built in setup; it stays paused while settings screens are
     * open and is resumed to build its reader again.
     */
    private ActivityController<DisplayModeActivity> scanner;
    /**
     * The main settings screen, opened from the scanner's settings button in setup.
     */
    private ActivityController<SettingsActivity> mainScreen;
    private SettingsActivity main;
    /**
     * Set only by openScannerSettings, so it stays null in tests that never open the scanner
     * settings.
     */
    private ActivityController<SettingsActivity> scanSettings;

    @Before
    public void openSettingsFromTheScanner() throws Exception {
        // The fields are read with field.get(null), as static fields.
        for (Field field : BarcodeScanner.class.getDeclaredFields()) {
            field.setAccessible(true);
            Object value = field.get(null);
            decoder.put(field, value instanceof Map ? new HashMap<>((Map<?, ?>) value) : value);
        }
        // With the cached settings and device cleared, the scanner starts as on a first run, which
        // the wait for stored defaults below depends on.
        Constants.settings = null;
        Constants.searchURLs = null;
        Util.device = null;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        // Camera 0 is registered with the default facing and an orientation of 90, so the camera
        // shadow has a camera to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        // setup() takes the activity through create, start and resume.
        scanner = Robolectric.buildActivity(DisplayModeActivity.class).setup();
        // The connection completes off the test thread, so the test polls for it.
        waitFor(() -> Util.device.getConnectionState() == ConnectionState.Connected);
        // The logger is installed only after connecting, and the wait below needs it, because
        // CONFIG.SAVE is looked for in sent.
        Util.device.getDataManSystem().setLogger(logger);
        // the first run stores the reader's defaults as their answers come
        waitFor(() -> Constants.settings.contains("targetDecodingWindow") && sent.contains("CONFIG.SAVE"));
        // open(scanner) starts the activity the button asked for, pauses the scanner, waits for
        // its reader to disconnect and then waits for the settings screen's own connection to be
        // configured.
        scanner.get().findViewById(R.id.btnSettings).performClick();
        mainScreen = open(scanner);
        main = mainScreen.get();
    }

    @After
    public void restoreDecoder() throws Exception {
        // The main looper is idled after the disconnect so that the teardown queued there runs
        // before the static fields are put back.
        Util.disconnectFromReaderDevice();
        shadowOf(Looper.getMainLooper()).idle();
        // resolutionAndFrontCameraRebuildTheReader turns this static flag on, so it is reset for
        // the next test.
        SolvilioCameraManager.USE_FRONT_CAMERA = false;
        for (Map.Entry<Field, Object> entry : decoder.entrySet()) {
            // Maps are cleared and refilled in place rather than replaced, so code holding the map
            // instance sees the restored entries. Final non-map fields cannot be set and are
            // skipped.
            if (entry.getValue() instanceof Map) {
                ((Map) entry.getKey().get(null)).clear();
                ((Map) entry.getKey().get(null)).putAll((Map) entry.getValue());
            } else if (!Modifier.isFinal(entry.getKey().getModifiers())) {
                entry.getKey().set(null, entry.getValue());
            }
        }
    }

    @Test
    public void parserSwitchAndChoiceReachTheReader() {
        SwitchCompat parser = main.findViewById(R.id.parserPluginSwitchToggle);
        // Turning the parser on from the default stores index 0 in useParser. The default, which
        // reset restores below, is the last index with the spec row hidden.
        parser.performClick();
        assertEquals(0, Constants.settings.getInt("useParser", -1));
        main.findViewById(R.id.parserSpecRowWithDescription).performClick();
        // The parser list lives in the dialog the activity keeps as parserDialog, so the ListView
        // is found by walking that dialog's decor view.
        ListView parsers = find(main.parserDialog.getWindow().getDecorView(), ListView.class);
        // The GS1 position is looked up in Constants.getParsers, so the click does not depend on
        // the order of that list.
        int gs1 = Constants.getParsers().indexOf(ReaderDevice.ResultParser.GS1);
        parsers.performItemClick(null, gs1, gs1);
        assertEquals("GS1", text(main, R.id.parserSpecRowWithDescription));
        // The device's parser is checked only after a reconnect, on which the screen configures
        // the reader again.
        reconnect(mainScreen);
        assertEquals(ReaderDevice.ResultParser.GS1, Util.device.getParser());

        parser.performClick();
        // Switching the parser off stores the last index of getParsers and hides the spec row;
        // after the reconnect the device reports ResultParser.NONE.
        assertEquals(Constants.getParsers().size() - 1, Constants.settings.getInt("useParser", -1));
        assertEquals(View.GONE, main.findViewById(R.id.parserSpecRowWithDescription).getVisibility());
        reconnect(mainScreen);
        assertEquals(ReaderDevice.ResultParser.NONE, Util.device.getParser());
    }

    @Test
    public void barcodeTypesOpenTheToolkitSymbologyScreen() {
        main.findViewById(R.id.barcodeTypesRowWithDescription).performClick();
        // The fragment transaction is posted to the main looper, so idling commits it before the
        // fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment screen = main.getSupportFragmentManager().findFragmentByTag(SymbologySettingsFragment.TAG);
        // The toolkit screen must be placed in the activity's own rlFragmentLayout container.
        assertEquals(R.id.rlFragmentLayout, ((View) screen.requireView().getParent()).getId());
        RecyclerView symbologies = screen.requireView().findViewById(com.solvilio.cmbsdktoolkit.R.id.recycler_view);
        // The symbology list fills later than the commit, so the test waits for a non-empty
        // adapter.
        waitFor(() -> symbologies.getAdapter() != null && symbologies.getAdapter().getItemCount() > 0);
        assertEquals(main.getString(com.solvilio.cmbsdktoolkit.R.string.cmbtk_settings_symbology), main.getSupportActionBar().getTitle());
    }

    @Test
    public void scansAGalleryImageAndSaysWhenItHoldsNoBarcode() throws Exception {
        // The result dialog must show the text the image was made from in its txtMessage view.
        Dialog result = pick(PhoneCameraStandIn.png("gallery 128"));
        assertEquals("gallery 128", ((TextView) result.findViewById(R.id.txtMessage)).getText().toString());
        // An image made from null must instead bring the no-barcode warning, in the dialog's
        // standard message view.
        Dialog none = pick(PhoneCameraStandIn.png(null));
        assertEquals(main.getString(R.string.warning_message_no_barcode_found),
                ((TextView) none.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void resetAsksFirstThenRestoresTheDefaults() {
        ((SwitchCompat) main.findViewById(R.id.parserPluginSwitchToggle)).performClick();
        // effortLevel is written straight into the settings without reaching the reader. The wait
        // below uses a getInt default of 2, so neither this value nor a removed key passes it;
        // only a stored 1 does.
        Constants.settings.edit().putInt("effortLevel", 2).apply();
        main.findViewById(R.id.resetDefaultSettingsRowWithSubtitle).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation title is the reset label followed by a question mark.
        assertEquals(main.getString(R.string.setting_reset_default) + "?", ((TextView) confirm.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Cancelling must leave the parser choice made above in place, useParser 0.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, Constants.settings.getInt("useParser", -1));

        main.findViewById(R.id.resetDefaultSettingsRowWithSubtitle).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Constants.getParsers().size() - 1, Constants.settings.getInt("useParser", -1));
        assertEquals(View.GONE, main.findViewById(R.id.parserSpecRowWithDescription).getVisibility());
        // sent was last cleared when this screen opened, so CONFIG.SAVE and CONFIG.DEFAULT are
        // looked for only among commands that followed.
        waitFor(() -> Constants.settings.getInt("effortLevel", 2) == 1 && sent.contains("CONFIG.SAVE"));
        assertTrue(sent.contains("CONFIG.DEFAULT"));
    }

    @Test
    public void choicesOfEffortOrientationCoresAndContinuousScanningReachTheReader() {
        SettingsActivity scan = openScannerSettings().get();
        // Dialog positions map to labels and commands as asserted below: effort position 2 is "Try
        // harder" and SET DECODER.EFFORT 3; orientation position 3 is Omnidirectional with
        // 1D-SYMBOLORIENTATION 0; cores position 1 is "2" with THREADS-USED 2.
        choose(scan, R.id.effortLevelRowWithDescription, 2);
        choose(scan, R.id.scanningOrientationRowWithSubtitle, 3);
        choose(scan, R.id.maxCPUCoresRowWithDescription, 1);
        ((SwitchCompat) scan.findViewById(R.id.continuousScanningSwitchToggle)).performClick();
        assertEquals("Try harder", text(scan, R.id.effortLevelRowWithDescription));
        assertEquals("Omnidirectional", text(scan, R.id.scanningOrientationRowWithSubtitle));
        assertEquals("2", text(scan, R.id.maxCPUCoresRowWithDescription));
        // The commands are checked after a reconnect, because reconnect clears sent and then waits
        // for the new connection's full configuration.
        reconnect(scanSettings);
        assertTrue(sent.toString(), sent.containsAll(List.of("SET DECODER.EFFORT 3", "SET DECODER.1D-SYMBOLORIENTATION 0",
                "SET DECODER.THREADS-USED 2", "SET TRIGGER.TYPE 5")));
    }

    @Test
    public void resolutionAndFrontCameraRebuildTheReader() {
        SettingsActivity scan = openScannerSettings().get();
        choose(scan, R.id.scanningResolutionRowWithDescription, 1);
        choose(scan, R.id.scannerCameraRowWithDescription, 1);
        // Resolution position 1 is Full HD, and camera position 1 is the front camera.
        assertEquals("Full HD (1920 x 1080)", text(scan, R.id.scanningResolutionRowWithDescription));
        assertEquals(main.getString(R.string.setting_scanner_camera_front), text(scan, R.id.scannerCameraRowWithDescription));
        // The old device is kept so the test can check that a new one is built.
        ReaderDevice rear = Util.device;
        // The scanner screen was only paused, never closed; pausing the settings and resuming the
        // scanner makes it build a fresh reader with the front camera.
        scanSettings.pause();
        disconnected();
        scanner.resume();
        assertTrue(Util.device != rear);
        waitFor(() -> Util.device.getConnectionState() == ConnectionState.Connected);
        assertTrue(SolvilioCameraManager.USE_FRONT_CAMERA);
    }

    @Test
    public void autofocusPeriodAndDuplicatesDelaySlidersReachTheReader() {
        openScannerSettings();
        // slide passes its value through as seconds: 5 gives FOCUSTIME 5, and 7 gives REREAD-TIME
        // 7000, in milliseconds.
        slide(R.id.autofocusPeriodRowWithDescription, 5);
        assertEquals("5 seconds", text(scanSettings.get(), R.id.autofocusPeriodRowWithDescription));
        slide(R.id.duplicatesDelayRowWithDescription, 7);
        assertEquals("7 seconds", text(scanSettings.get(), R.id.duplicatesDelayRowWithDescription));
        // No reconnect is needed here, because slide's call to back already clears sent and waits
        // for the new connection's configuration.
        assertTrue(sent.toString(), sent.containsAll(List.of("SET FOCUS.FOCUSTIME 5", "SET DECODER.REREAD-TIME 7000")));
    }

    @Test
    public void initialZoomSliderZoomsTheLivePreview() {
        SettingsActivity scan = openScannerSettings().get();
        scan.findViewById(R.id.initialZoomRowWithDescription).performClick();
        // Unlike slide, this uses open with connects true, so the zoom screen's own connection is
        // configured before the slider is touched.
        ActivityController<SettingsActivity> zoomScreen = open(scanSettings);
        SettingsActivity zoom = zoomScreen.get();
        SeekBar slider = zoom.findViewById(R.id.slider);
        // the live preview shows above the slider
        waitFor(() -> sent.contains("SET LIVEIMG.MODE 1") && slider.getMax() > 0
                && find(zoom.findViewById(R.id.rlFragmentLayout), TextureView.class) != null);
        // Progress 10 gives a zoom of 2.0. It is sent as ZOOM-PERCENT with 200 followed by 400,
        // and stored as initialZoom 2f.
        slider.setProgress(10);
        waitFor(() -> sent.contains("SET CAMERA.ZOOM-PERCENT 200 400"));
        assertEquals(2f, Constants.settings.getFloat("initialZoom", 1f), 0);
        // Leaving the zoom screen must turn the live image off again, which the test checks as
        // LIVEIMG.MODE 0.
        zoom.onSupportNavigateUp();
        waitFor(zoom::isFinishing);
        assertTrue(sent.contains("SET LIVEIMG.MODE 0"));
        // back hands the zoom screen's result to the scanner settings, whose row then shows 2.0.
        back(zoomScreen, scanSettings);
        assertEquals("2.0", text(scan, R.id.initialZoomRowWithDescription));
    }

    @Test
    public void targetDecodingScreenSwitchesAndPicksTheWindowOnTheReader() {
        SettingsActivity scan = openScannerSettings().get();
        scan.findViewById(R.id.targetDecodingRowWithDescription).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment screen = scan.getSupportFragmentManager().findFragmentByTag(TargetDecodingFragment.TAG);
        assertEquals(R.id.rlFragmentLayout, ((View) screen.requireView().getParent()).getId());
        // The on/off switch sits in the toolbar menu, which is built only after the menu is
        // invalidated and the looper idled.
        scan.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        SwitchCompat onOff = find(scan.findViewById(R.id.toolbar), SwitchCompat.class);
        onOff.performClick();
        // The setting is stored asynchronously, so the test polls rather than asserting at once.
        waitFor(() -> Constants.settings.getBoolean("targetDecoding", false));
        ((ListView) screen.requireView().findViewById(com.solvilio.cmbsdktoolkit.R.id.lvOptions)).performItemClick(null, 0, 0);
        // Option 0 of the toolkit list is expected to be SMALL_WINDOW, whose stored window string
        // ends in " 5 5".
        waitFor(() -> Constants.settings.getString("targetDecodingWindow", "").endsWith(" 5 5"));
        assertEquals(TargetDecodingWindow.SMALL_WINDOW.toString(), text(scan, R.id.targetDecodingRowWithDescription));
        onOff.performClick();
        waitFor(() -> !Constants.settings.getBoolean("targetDecoding", true));
        // The CENTERING-WINDOW command must carry exactly the window string that was stored in the
        // settings.
        assertTrue(sent.toString(), sent.containsAll(List.of("SET DECODER.TARGET-DECODING ON", "SET DECODER.TARGET-DECODING OFF",
                "SET DECODER.CENTERING-WINDOW " + Constants.settings.getString("targetDecodingWindow", ""))));
    }

    /**
     * Taps the scanner settings row and opens that screen from the main one, keeping its
     * controller in scanSettings for slide, reconnect and the assertions.
     */
    private ActivityController<SettingsActivity> openScannerSettings() {
        main.findViewById(R.id.scannerSettingsRowWithDescription).performClick();
        scanSettings = open(mainScreen);
        return scanSettings;
    }

    /** Taps the row, then the dialog's choice at the position. */
    private static void choose(Activity screen, int row, int position) {
        // The latest dialog is taken as the one this click opened.
        screen.findViewById(row).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, position);
    }

    /** Opens the row's slider screen from the scanner settings, slides to the value and comes back. */
    private void slide(int row, int value) {
        scanSettings.get().findViewById(row).performClick();
        // connects is false because back waits for the connection itself, after clearing sent once
        // more.
        ActivityController<SettingsActivity> sliderScreen = open(scanSettings, false);
        SeekBar slider = sliderScreen.get().findViewById(R.id.slider);
        slider.setProgress(value);
        // A programmatic setProgress does not fire onStopTrackingTouch, so the listener's stop
        // callback is called directly, as a lifted finger would.
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        // Navigating up finishes the slider screen with its result, which back then delivers.
        sliderScreen.get().onSupportNavigateUp();
        back(sliderScreen, scanSettings);
    }

    /** Hands the finished screen's result to its opener, which then resumes and reconnects. */
    private void back(ActivityController<SettingsActivity> finished, ActivityController<SettingsActivity> opener) {
        // The opener's pending start-for-result supplies the intent that receiveResult matches.
        Intent started = shadowOf(opener.get()).getNextStartedActivityForResult().intent;
        finished.pause();
        // The finished screen's result code and result intent are delivered to the opener, as the
        // platform would do on returning.
        shadowOf(opener.get()).receiveResult(started, shadowOf(finished.get()).getResultCode(), shadowOf(finished.get()).getResultIntent());
        // The opener resumes only after the old connection is down and sent is cleared, so
        // connected() sees only the new connection's commands.
        disconnected();
        sent.clear();
        opener.resume();
        connected();
    }

    /** Picks the image in the stand-in gallery and waits for the dialog that answers it. */
    private Dialog pick(byte[] image) {
        main.findViewById(R.id.scanImageRowWithSubtitle).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        // The URI ends in the image length, so the two images in the gallery test get different
        // URIs.
        Uri picked = Uri.parse("content://media/external/images/media/" + image.length);
        // The content resolver shadow serves the image bytes for that URI when the app opens it.
        shadowOf(main.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(image));
        // The previous latest dialog is remembered so that a newly shown one can be recognised.
        Dialog before = ShadowDialog.getLatestDialog();
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The answering dialog appears asynchronously, so the test waits until a newer AlertDialog
        // becomes the latest.
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return ShadowDialog.getLatestDialog();
    }

    /** Starts the settings screen the activity last asked for, the opener pausing as it leaves. */
    private ActivityController<SettingsActivity> open(ActivityController<? extends Activity> opener) {
        return open(opener, true);
    }

    private ActivityController<SettingsActivity> open(ActivityController<? extends Activity> opener, boolean connects) {
        // getNextStartedActivity takes the intent off the shadow's queue of started activities.
        Intent intent = shadowOf(opener.get()).getNextStartedActivity();
        // The opener is paused first, and its reader must be down before the new screen connects.
        opener.pause();
        // the old connection closes while the new screen is built, as on a phone
        disconnected();
        // Clearing sent here leaves only commands sent on the new screen's connection.
        sent.clear();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        if (connects) {
            connected();
        }
        return settings;
    }

    /** Leaves the settings screen and comes back: the reader is configured on the new connection. */
    private void reconnect(ActivityController<? extends Activity> screen) {
        // Pausing and resuming the same screen closes the reader and opens it again, which is how
        // settings reach the device in these tests.
        screen.pause();
        disconnected();
        sent.clear();
        screen.resume();
        connected();
    }

    /** Waits for the reader to close, and for the camera teardown it leaves to the main thread. */
    private static void disconnected() {
        waitFor(() -> Util.device.getConnectionState() == ConnectionState.Disconnected);
        // The idle runs the camera teardown that the disconnect posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the connection and the settings configureReaderDevice sends on it, the last being BEEP.GOOD. */
    private void connected() {
        // sent was cleared just before, so finding this command means a fresh configuration has
        // finished.
        waitFor(() -> sent.contains("SET BEEP.GOOD 0 0"));
    }

    /**
     * Only logTraffic matters. An outgoing frame starting with "||" is cut after its first ">" and
     * trimmed, so "||0:12;1>SET BEEP.GOOD 0 0\r\n" records "SET BEEP.GOOD 0 0".
     */
    private final Logger logger = new Logger() {
        public boolean isEnabled() { return true; }
        public void log(String tag, String message) { }
        public void log(String tag, String message, Throwable throwable) { }
        public int getNextUniqueSessionId() { return 1; }
        public void logTraffic(int sessionId, boolean received, byte[] buf, int off, int len) {
            // ISO-8859-1 maps each byte to one char, so any frame decodes without loss.
            String text = new String(buf, off, len, StandardCharsets.ISO_8859_1);
            if (!received && text.startsWith("||") && text.contains(">")) {
                sent.add(text.substring(text.indexOf('>') + 1).trim());
            }
        }
    };

    /**
     * Returns the text of the txtDescription view inside the given settings row.
     */
    private static String text(Activity activity, int row) {
        return ((TextView) activity.findViewById(row).findViewById(R.id.txtDescription)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search that returns the first match in pre-order, or null if nothing
        // matches.
        if (type.isInstance(view)) {
            return (T) view;
        }
        // The ViewGroup test is part of the loop condition, so a leaf view ends the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void waitFor(BooleanSupplier done) {
        // The deadline is 10 seconds of wall-clock time, counted from the first call.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round advances the main looper's clock by 20 ms and sleeps 10 ms of real time,
            // so posted tasks and background threads both make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure rather than being swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
