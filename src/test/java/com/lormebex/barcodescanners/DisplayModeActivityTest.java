/*
 * Tests the scanner screen's jobs, each started through AppStart.launch, so each begins at the
 * launcher entry and ends once the scanner screen runs. Tests seed preferences before start(),
 * hand in barcode frames through scan(), then check visible texts, dialogs, saved preferences and
 * the intents the app starts. The screen field is set by start() or by AppStart.launch and is used
 * by every helper, so start() has to come first; close() then pauses the screen and resets the
 * app's and the decoder's static state. Helpers that click or tap idle the main looper afterwards,
 * so posted work has run before the next assertion.
 */
package com.lormebex.barcodescanners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.zxing.BarcodeFormat;
import com.lormebex.barcodescanners.Objects.HistoryObject;
import com.lormebex.barcodescanners.utils.Util;
import com.solvilio.cmbsdk.enums.ConnectionState;
import com.solvilio.cmbsdk.readerdevice.PhoneCameraStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** The scanner screen's jobs, each run from the app's start (AppStart) with barcode frames ZXing draws. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneCameraStandIn.class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DisplayModeActivityTest {
    /**
     * Tests write values here before start() so the app reads them as the state of an earlier run,
     * and read it back afterwards to check what the app saved.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    /**
     * Stays null until a test starts the app, which is how close() knows whether there is anything
     * to tear down.
     */
    private DisplayModeActivity screen;

    @After
    public void close() {
        // AppStart.close pauses the screen, letting the camera go, and resets static state that
        // would otherwise leak into the next test.
        if (screen != null) {
            AppStart.close();
        }
    }

    @Test
    public void firstLaunchShowsTheWelcomeTipOnceAndReadsTheReaderDefaults() {
        start();
        // Nothing is seeded, so this is a first launch: the welcome tip is the one shown, and its
        // ID "1" is recorded as skipped so it is not shown again.
        assertTrue(AppStart.screenText().contains("Dialog:\n  Welcome\n"));
        assertEquals(Set.of("1"), prefs.getStringSet("skippedTipsIDs", null));
        assertTrue(prefs.getBoolean("encodingBackwardCompatibilityFixed", false) && prefs.getBoolean("tipsBackwardCompatibilityFixed", false));
        // The core count is stored some time after the screen is up, so the looper is run until
        // the key exists before its value is compared with the runtime's.
        AppStart.await(() -> prefs.contains("maxAvailableCpuCores"));
        assertEquals(Runtime.getRuntime().availableProcessors(), prefs.getInt("maxAvailableCpuCores", 0));

        // The welcome tip's neutral button opens a web page in WebViewActivity, with the address
        // passed in the "url" extra.
        dialogButton(DialogInterface.BUTTON_NEUTRAL);
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://www.lormebex.com/barcode-scanners", web.getStringExtra("url"));
    }

    @Test
    public void anUpdateMigratesTheEncodingAndTheTipsThenShowsTheTipAfterTheLastOne() {
        // Preferences shaped like an earlier install: an old encoding number, one boolean per
        // skipped tip and a tip counter, none of them migrated yet.
        prefs.edit().putInt("maxAvailableCpuCores", 4).putInt("readStringEncoding", 3).putBoolean("skipTipWithID111", true)
                .putBoolean("skipTipWithID444", true).putInt("showTipNumber", 2).commit();
        start();
        // Migration maps encoding 3 to 4, turns the two per-tip booleans into the set {"3", "6"}
        // and removes the old keys, as the next lines check.
        assertEquals(4, prefs.getInt("readStringEncoding", 0));
        assertEquals(Set.of("3", "6"), prefs.getStringSet("skippedTipsIDs", null));
        assertFalse(prefs.contains("skipTipWithID111") || prefs.contains("showTipNumber"));
        // the last tip shown was number 2 ("3"): "4" comes next
        assertTrue(AppStart.screenText().contains("Dialog:\n  History\n"));
    }

    @Test
    public void theTipsDialogCanSkipATip() {
        // Tips are marked as already migrated, with "1" shown last and skipped, so the next tip in
        // order, Zoom, is the one expected.
        prefs.edit().putBoolean("tipsBackwardCompatibilityFixed", true).putString("lastShownTipID", "1").putStringSet("skippedTipsIDs", Set.of("1")).commit();
        start();
        assertTrue(AppStart.screenText().contains("Dialog:\n  Zoom\n"));
        // The negative button adds the shown tip's ID to the skipped set and closes the dialog.
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Set.of("1", "2"), prefs.getStringSet("skippedTipsIDs", null));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void withEveryTipSkippedTheScannerOpensWithoutATip() {
        // With all six IDs skipped there is no tip left to show, so no dialog may appear.
        prefs.edit().putBoolean("tipsBackwardCompatibilityFixed", true).putString("lastShownTipID", "1")
                .putStringSet("skippedTipsIDs", Set.of("1", "2", "3", "4", "5", "6")).commit();
        start();
        assertFalse(AppStart.screenText().contains("Dialog:"));
    }

    @Test
    public void aScanShowsTheResultCardAndIsSavedToHistory() {
        start();
        scan(BarcodeFormat.EAN_13, "4006381333931");
        assertEquals("UPC/EAN", text(R.id.tvBarcodeType));
        assertEquals("EAN 13", text(R.id.tvBarcodeSubType));
        // The duration text is, for example, "Scanning time: 0:250 s"; the message shows the
        // actual text if the pattern fails.
        assertTrue(text(R.id.tvLastScanningDuration), text(R.id.tvLastScanningDuration).matches("Scanning time: \\d+:\\d{3} s"));
        assertTrue(screen.findViewById(R.id.tvLastScanningDuration).isShown());
        assertNotNull(((ImageView) screen.findViewById(R.id.resultImageView)).getDrawable());
        // After this single scan the first history entry is the one just read.
        HistoryObject saved = Constants.getHistoryArray().get(0);
        assertEquals("UPC/EAN EAN 13 4006381333931", saved.barcodeType + " " + saved.barcodeSubType + " " + saved.barcodeResult);
    }

    @Test
    public void rapidScanningListsTheReadsNewestFirstUntilCleared() {
        // Rapid scanning is switched on, so reads collect in a list instead of on the result card.
        prefs.edit().putInt("maxAvailableCpuCores", 4).putBoolean("useRapidScanning", true).commit();
        start();
        scan(BarcodeFormat.QR_CODE, "first read");
        scan(BarcodeFormat.CODE_128, "SECOND-READ");
        String list = text(R.id.rapidTextView);
        // Newest first: the Code 128 read heads the list and the earlier QR read follows; the
        // result card stays hidden in this mode.
        assertTrue(list, list.startsWith("Code 128: SECOND-READ\n") && list.contains("QR: first read\n"));
        assertFalse(screen.findViewById(R.id.rlResultView).isShown());
        // Clearing empties the list and hides its panel.
        click(R.id.btnClearRapid);
        assertEquals("", text(R.id.rapidTextView));
        assertFalse(screen.findViewById(R.id.rlRapidText).isShown());
    }

    @Test
    public void theFlashButtonTurnsTheTorchOnAndOff() {
        start();
        // The torch's new state shows on the button only after the looper has run, so each click
        // is followed by an await on the button's drawable.
        assertFalse(shows(R.id.flashButton, R.drawable.btn_flash_on));
        click(R.id.flashButton);
        AppStart.await(() -> shows(R.id.flashButton, R.drawable.btn_flash_on));
        assertTrue(shows(R.id.flashButton, R.drawable.btn_flash_on));
        click(R.id.flashButton);
        AppStart.await(() -> shows(R.id.flashButton, R.drawable.btn_flash));
        assertTrue(shows(R.id.flashButton, R.drawable.btn_flash));
    }

    @Test
    public void pinchTheZoomButtonAndADoubleTapChangeTheZoomLevel() {
        start();
        // Fingers are placed at x 360 and around y 640, the middle of a 720 by 1280 pixel screen
        // (360 by 640 dp at xhdpi).
        View layout = screen.findViewById(R.id.displayLayout);
        long time = SystemClock.uptimeMillis();
        float[][] pinch = {{200, 200}, {250, 250}, {375, 375}};
        // A lone first finger goes down, then the second at pointer index 1 joins, 400 pixels
        // apart; the moves widen the gap to 400, 500 and 750 pixels, 20 ms apart, a spread the
        // screen takes as zoom in.
        layout.dispatchTouchEvent(touch(time, MotionEvent.ACTION_DOWN, 0, 0));
        layout.dispatchTouchEvent(touch(time, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 200));
        for (float[] span : pinch) {
            layout.dispatchTouchEvent(touch(time += 20, MotionEvent.ACTION_MOVE, span[0], span[1]));
        }
        layout.dispatchTouchEvent(touch(time += 20, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 375, 375));
        layout.dispatchTouchEvent(touch(time += 20, MotionEvent.ACTION_UP, 375, 375));
        zoomShows(R.drawable.btn_zoom_one);

        // After the pinch the button shows level one; a click steps it on to level two.
        click(R.id.zoomButton);
        zoomShows(R.drawable.btn_zoom_two);

        // The double tap starts a second after now so it is not joined to the pinch; each event's
        // down time is the time before and its event time 60 ms later, so the four events fall 60
        // ms apart.
        time = SystemClock.uptimeMillis() + 1000;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            layout.dispatchTouchEvent(MotionEvent.obtain(time, time += 60, action, 360, 640, 0));
        }
        zoomShows(R.drawable.btn_zoom);
    }

    @Test
    public void theResultCardCopiesSharesAndContinuesScanning() {
        start();
        scan(BarcodeFormat.QR_CODE, "plain words");
        click(R.id.btnCopy);
        // Copying relabels the button to "Copied" and puts the plain read text on the clipboard.
        assertEquals("Copied", text(R.id.btnCopy));
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("plain words", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        click(R.id.btnShare);
        // Sharing starts a chooser whose wrapped intent carries the read text.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("plain words", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // Continue hides the card and restores the copy button's label, and the next scan proves
        // reading goes on.
        click(R.id.btnContinue);
        AppStart.await(() -> !screen.findViewById(R.id.rlResultView).isShown());
        assertEquals("Copy", text(R.id.btnCopy));
        scan(BarcodeFormat.CODE_128, "NEXT-ONE");
        assertEquals("Code 128", text(R.id.tvBarcodeType));
    }

    @Test
    public void scanningGoesOnAfterComingBackFromSettings() {
        start();
        scan(BarcodeFormat.QR_CODE, "before settings");
        click(R.id.btnContinue);
        click(R.id.btnSettings);
        Intent settings = shadowOf(screen).getNextStartedActivity();
        // Pausing the scanner screen lets the reader go; each state change is awaited before the
        // next screen starts.
        AppStart.screen.pause();
        readerIs(ConnectionState.Disconnected);
        // The settings screen connects the reader while it runs and disconnects it again when
        // paused.
        ActivityController<SettingsActivity> opened = Robolectric.buildActivity(SettingsActivity.class, settings).setup();
        readerIs(ConnectionState.Connected);
        opened.get().onSupportNavigateUp();
        opened.pause();
        readerIs(ConnectionState.Disconnected);
        // Resuming the scanner screen must take the reader back, or the scan below would never be
        // read.
        AppStart.screen.resume();
        scan(BarcodeFormat.CODE_128, "AFTER-SETTINGS");
        assertEquals("Code 128", text(R.id.tvBarcodeType));
    }

    @Test
    public void searchOpensTheWebSearchInTheWebViewWhichOpensItInTheBrowser() {
        start();
        // An ampersand and a hash in the text check that the search query is encoded;
        // getQueryParameter decodes it back to the read text.
        scan(BarcodeFormat.CODE_128, "fish & chips #7");
        assertEquals("Search", text(R.id.btnSearch));
        click(R.id.btnSearch);
        Activity web = Robolectric.buildActivity(WebViewActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        String url = shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
        assertEquals("fish & chips #7", Uri.parse(url).getQueryParameter("q"));
        assertNull(((Toolbar) web.findViewById(R.id.toolbar)).getTitle());
        // The web view's menu item opens the same address in a browser through ACTION_VIEW.
        shadowOf(web).clickMenuItem(R.id.openBrowser);
        Intent browser = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());
    }

    @Test
    public void aUrlIsOpenedAndAContactAdded() throws Exception {
        // The vcf extension is registered with the shadow MIME map so the app's lookup for the
        // saved contact file gives the vCard type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("vcf", "text/x-vcard");
        start();
        scan(BarcodeFormat.QR_CODE, "https://example.com/page");
        // A read that is a web address relabels the search button and opens the address in the
        // app's web view.
        assertEquals("Open URL", text(R.id.btnSearch));
        click(R.id.btnSearch);
        assertEquals("https://example.com/page", shadowOf(screen).getNextStartedActivity().getStringExtra("url"));

        click(R.id.btnContinue);
        AppStart.await(() -> !screen.findViewById(R.id.rlResultView).isShown());
        String vCard = "BEGIN:VCARD\nVERSION:3.0\nFN:Ann Example\nEND:VCARD";
        scan(BarcodeFormat.QR_CODE, vCard);
        assertEquals("Add contact", text(R.id.btnSearch));
        click(R.id.btnSearch);
        Intent contact = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, contact.getAction());
        assertEquals("text/x-vcard", contact.getType());
        // The contact is written as a file in the app's external files folder, and the intent
        // points at that file; the check takes the first file listed as that one.
        File[] saved = screen.getExternalFilesDir(null).listFiles();
        assertEquals(contact.getData().getLastPathSegment(), saved[0].getName());
        assertEquals(vCard, new String(Files.readAllBytes(saved[0].toPath())));
    }

    @Test
    public void theAppIsShared() {
        start();
        click(R.id.btnShareApp);
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Barcode Scanners", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("com.lormebex.barcodescanners"));
    }

    @Test
    public void theRateDialogShowsAfterAResultOnceUsedOnThreeDaysAndOpensTheStore() {
        // The last rate prompt was three days ago and two runs are counted; start() raises the
        // count to 3, which with the age lets the prompt show after a result.
        prefs.edit().putLong("lastRatePopup", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3))
                .putInt("rateExecutionsCount", 2).putInt("showRatePopup", 0).commit();
        start();
        assertEquals(3, prefs.getInt("rateExecutionsCount", 0));
        scan(BarcodeFormat.QR_CODE, "rate me");
        click(R.id.btnContinue);
        AppStart.await(() -> AppStart.screenText().contains("Dialog:\n  Enjoying Barcode Scanners?"));
        assertTrue(AppStart.screenText().contains("Dialog:\n  Enjoying Barcode Scanners?"));
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.lormebex.barcodescanners", shadowOf(screen).getNextStartedActivity().getDataString());
        // Choosing to rate opens the store page and sets the prompt's flag to -1.
        assertEquals(-1, prefs.getInt("showRatePopup", 0));
    }

    @Test
    public void theAboutScreenShowsTheVersionsAndOpensItsLinks() {
        start();
        click(R.id.btnAbout);
        Activity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        assertEquals("App version: 1.0", ((TextView) about.findViewById(R.id.tvAppVersion)).getText().toString());
        assertTrue(((TextView) about.findViewById(R.id.tvLibVersion)).getText().toString().startsWith("Decoder version: 1.0.0"));
        assertTrue(((TextView) about.findViewById(R.id.tvCmbSdkVersion)).getText().toString().matches("cmbSDK version: \\d.*"));
        assertTrue(((TextView) about.findViewById(R.id.tvCopyright)).getText().toString().contains("" + Calendar.getInstance().get(Calendar.YEAR)));

        String[] opened = new String[4];
        int[] buttons = {R.id.btnRate, R.id.btnLearnMore, R.id.btnLinkedIn, R.id.btnCEM};
        for (int i = 0; i < buttons.length; i++) {
            about.findViewById(buttons[i]).performClick();
            Intent intent = shadowOf(about).getNextStartedActivity();
            // Store, web and mail links carry their address as the intent's data; the learn-more
            // button opens the in-app web view, so its title and url extras are recorded instead.
            opened[i] = intent.getDataString() != null ? intent.getDataString() : intent.getStringExtra("title") + " " + intent.getStringExtra("url");
        }
        assertEquals("market://details?id=com.lormebex.barcodescanners", opened[0]);
        assertEquals("Learn more https://www.lormebex.com/barcode-scanners", opened[1]);
        assertEquals("https://www.linkedin.com/company/lormebex", opened[2]);
        assertEquals("mailto:support@lormebex.com", opened[3]);

        about.findViewById(R.id.btnPrivacyPolicy).performClick();
        Activity privacy = Robolectric.buildActivity(WebViewActivity.class, shadowOf(about).getNextStartedActivity()).setup().get();
        assertEquals("Privacy policy", ((Toolbar) privacy.findViewById(R.id.toolbar)).getTitle());
    }

    @Test
    public void theCameraIsAskedForAndOnceRefusedItsUseIsExplained() {
        // The app starts without the camera granted, so the screen asks for it instead of
        // scanning.
        screen = AppStart.launch(false);
        // The first request is kept so the one made after the explanation can be told apart from
        // it.
        Object asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // Android explains the permission after a first refusal
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        // The refusal is handed to the screen directly, with the request code the screen is
        // expected to have used.
        screen.onRequestPermissionsResult(12322, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppStart.screenText().contains("Dialog:\n  Barcode Scanners uses the camera to scan barcodes. Allow camera access?"));
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        // A new request object shows the positive button asked for the camera again rather than
        // the first request being left.
        assertNotSame(asked, shadowOf(screen).getLastRequestedPermission());
        assertEquals(Manifest.permission.CAMERA, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
    }

    private void start() {
        screen = AppStart.launch(true);
    }

    /** Hands in frames of the code until its text shows on the result card or in the rapid list. */
    private void scan(BarcodeFormat format, String text) {
        // Each tick the camera sends a frame of the code; it is done once the text shows on a
        // visible result card or as an entry in the rapid list, whose lines are "type: text".
        AppStart.await(() -> text.equals(text(R.id.tvBarcodeResult)) && screen.findViewById(R.id.rlResultView).isShown()
                || text(R.id.rapidTextView).contains(": " + text + "\n"), format, text);
        // On failure the message names the text that was never read.
        assertTrue(text, AppStart.screenText().contains(text));
    }

    /** Waits for the state, then lets the main thread run what the reader handed it on the way (a device's does so between screens). */
    private static void readerIs(ConnectionState state) {
        // The reader's connection changes arrive through the main looper, so the state is polled
        // tick by tick until it matches.
        AppStart.await(() -> Util.device.getConnectionState() == state);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        // performClick returns true only when a click listener handled it, so a button without a
        // listener fails here.
        assertTrue(screen.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void dialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean shows(int id, int drawable) {
        // Drawables loaded from the same resource share one ConstantState, so identity tells which
        // resource the image view shows.
        return ((ImageView) screen.findViewById(id)).getDrawable().getConstantState() == screen.getDrawable(drawable).getConstantState();
    }

    private void zoomShows(int drawable) {
        AppStart.await(() -> shows(R.id.zoomButton, drawable));
        assertTrue(shows(R.id.zoomButton, drawable));
    }

    /** Two fingers on the vertical line through the middle, each the given distance above and below it (the first stays put before the pinch). */
    private static MotionEvent touch(long time, int action, float dy0, float dy1) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i].x = 360;
        }
        coords[0].y = 640 - dy0;
        coords[1].y = 640 + dy1;
        // Only two-finger actions report both pointers; a lone down or up uses just the first
        // entry of each array.
        int pointers = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP ? 1 : 2;
        return MotionEvent.obtain(time, time, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
