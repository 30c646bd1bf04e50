/*
 * Robolectric tests that put reads into the app's history by showing codes to the phone camera
 * through the PhoneCameraStandIn shadow, then open the history screen and check its list, row
 * dialog, swipe delete, clear-all, multi-select share and CSV export. `scan` repeats camera frames
 * until `Constants.getHistoryArray()` holds the text, and clears the result card so the next scan
 * can follow. `openHistory` builds a new `HistoryActivity` from the intent the scanner's history
 * button starts, so it has to come after the scans it should list. Calling it again gives a fresh
 * screen, which is how persistence is checked.
 */
package com.lormebex.barcodescanners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.lormebex.barcodescanners.Objects.HistoryObject;
import com.solvilio.cmbsdk.readerdevice.PhoneCameraStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

/** The History screen opened from the scanner screen's history button, on reads made through the phone camera. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneCameraStandIn.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryActivityTest {
    /**
     * Set once per test by `startApp` and used both to scan and to reach the history button.
     */
    private DisplayModeActivity scanner;
    /**
     * Replaced on every `openHistory` call, so views taken from an earlier screen must not be
     * reused after reopening.
     */
    private HistoryActivity history;

    /**
     * Clears FileProvider's static root cache before the app starts, so the export test resolves
     * the provider's folders for this test's app.
     */
    @Before
    public void startApp() throws Exception {
        // FileProvider keeps its roots in a static cache: a fresh process starts without the
        // earlier tests' folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // Lets `get(null)` read the static field whatever its declared access.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // `AppStart.launch` returns the scanner screen used for every scan and for the history
        // button.
        scanner = AppStart.launch(true);
    }

    @After
    public void stop() {
        // Runs after every test, so each test begins again from `startApp`.
        AppStart.close();
    }

    /**
     * Three scans, oldest to newest, are expected in reverse order. Row 0 is the Code 128 read,
     * and EAN-13 is labelled "UPC/EAN". Both linear codes share the barcode thumbnail, while QR
     * has its own.
     */
    @Test
    public void listsTheReadsNewestFirstWithTypeTextTimeAndThumbnail() throws Exception {
        scan(BarcodeFormat.QR_CODE, "qr text");
        scan(BarcodeFormat.EAN_13, "4006381333931");
        scan(BarcodeFormat.CODE_128, "C128-42");
        openHistory();
        assertRow(0, "C128-42", "Code 128", R.drawable.table_barcode);
        assertRow(1, "4006381333931", "UPC/EAN", R.drawable.table_barcode);
        assertRow(2, "qr text", "QR", R.drawable.table_qr);
    }

    /**
     * With no scan, the empty message replaces the list, and the toolbar item (clear all) is
     * hidden because there is nothing to clear.
     */
    @Test
    public void withoutReadsTheEmptyMessageShows() {
        openHistory();
        assertEquals(View.VISIBLE, history.findViewById(R.id.tvNoHistory).getVisibility());
        assertEquals(View.GONE, history.findViewById(R.id.rvHistory).getVisibility());
        assertFalse(menuItem().isVisible());
    }

    /**
     * The text holds "&" and "#", so the search check proves the query parameter decodes back to
     * the same string. Each `tapRow` call shows a new dialog, because Continue dismissed the
     * previous one.
     */
    @Test
    public void tappingARowOpensTheResultDialogWithSearchCopyContinueShare() throws Exception {
        scan(BarcodeFormat.QR_CODE, "fish & chips #7");
        openHistory();
        Dialog dialog = tapRow(0);
        assertEquals("QR", ((TextView) dialog.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("fish & chips #7", ((TextView) dialog.findViewById(R.id.txtMessage)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.txtTimeStamp)).getText().length() > 3);
        click(dialog.findViewById(R.id.btnCopy));
        assertEquals("fish & chips #7", ((ClipboardManager) history.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        click(dialog.findViewById(R.id.btnContinue));
        assertFalse(dialog.isShowing());

        click(tapRow(0).findViewById(R.id.btnSearch));
        Intent search = shadowOf(history).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("fish & chips #7", Uri.parse(search.getStringExtra("url")).getQueryParameter("q"));

        click(tapRow(0).findViewById(R.id.btnShare));
        // The share start is a chooser, and the text is carried by the intent inside its
        // `EXTRA_INTENT`.
        Intent share = shadowOf(history).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("fish & chips #7", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Deleting the newest row by a full-width left swipe must remove the read from `Constants` as
     * well as from the list, so a reopened screen still lacks it.
     */
    @Test
    public void aSwipedRowStaysDeletedWhenTheScreenReopens() throws Exception {
        scan(BarcodeFormat.QR_CODE, "qr text");
        scan(BarcodeFormat.CODE_128, "C128-42");
        openHistory();
        RecyclerView list = history.findViewById(R.id.rvHistory);
        int count = list.getAdapter().getItemCount();
        View row = list.getLayoutManager().findViewByPosition(0);
        // The gesture starts at the centre of row 0, in list coordinates.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 10 ms apart, each a further tenth of the list width to the left. The finger
        // ends a full list width left of where it started.
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 10, MotionEvent.ACTION_MOVE, x - step * list.getWidth() / 10f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 110, MotionEvent.ACTION_UP, x - list.getWidth(), y, 0));
        // Two seconds of looper time let the swipe-out and the row removal posted after it finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(count - 1, list.getAdapter().getItemCount());
        // Row 0 was the newest read, "C128-42", so that is the one gone from the stored history.
        assertFalse(read("C128-42"));

        // A new `HistoryActivity` reads the history again, so the count and row 0 now come from
        // the stored data alone.
        openHistory();
        list = history.findViewById(R.id.rvHistory);
        assertEquals(count - 1, list.getAdapter().getItemCount());
        assertRow(0, "qr text", "QR", R.drawable.table_qr);
    }

    /**
     * The same toolbar item clears all when nothing is selected. Its confirmation's positive
     * button empties both the screen and `Constants`.
     */
    @Test
    public void clearAllAsksAndThenLeavesTheEmptyMessage() throws Exception {
        scan(BarcodeFormat.QR_CODE, "qr text");
        openHistory();
        selectMenuItem();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(View.VISIBLE, history.findViewById(R.id.tvNoHistory).getVisibility());
        assertEquals(View.GONE, history.findViewById(R.id.rvHistory).getVisibility());
        assertTrue(Constants.getHistoryArray().isEmpty());
        assertFalse(menuItem().isVisible());
    }

    /**
     * A long press selects only the pressed row and shows the export bar, and the toolbar item
     * becomes "Select all". Sharing sends one header line plus a "[type] text" line per selected
     * read, then closes the bar.
     */
    @Test
    public void longPressSelectsThenSelectAllAndShareSendsTheSelected() throws Exception {
        scan(BarcodeFormat.QR_CODE, "qr text");
        scan(BarcodeFormat.CODE_128, "C128-42");
        openHistory();
        longPressRow(0);
        assertEquals(View.VISIBLE, history.findViewById(R.id.llExportBar).getVisibility());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.btnSelect).getVisibility());
        assertEquals(View.GONE, row(1).findViewById(R.id.btnSelect).getVisibility());
        assertEquals("Select all", menuItem().getTitle().toString());
        selectMenuItem();
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.btnSelect).getVisibility());

        click(history.findViewById(R.id.ibMultiShare));
        String text = shadowOf(history).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("BarcodeScanner History, ") && text.contains("\n[Code 128] C128-42") && text.contains("\n[QR] qr text"));
        assertEquals(View.GONE, history.findViewById(R.id.llExportBar).getVisibility());
    }

    /**
     * The CSV leaves through a FileProvider content URI under the app's authority. Reading it back
     * through the content resolver checks the quoted header row and the first data row.
     */
    @Test
    public void exportWritesTheSelectedAsCsvSharedThroughTheFileProvider() throws Exception {
        scan(BarcodeFormat.QR_CODE, "qr text");
        openHistory();
        longPressRow(0);
        click(history.findViewById(R.id.btnExportCSV));
        Intent send = shadowOf(history).getNextStartedActivity();
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.lormebex.barcodescanners.provider", uri.getAuthority());
        assertEquals("text/csv", send.getType());
        String csv = new String(history.getContentResolver().openInputStream(uri).readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(csv, csv.contains("\n\"Symbology\",\"Code\",\"Timestamp\",\"Date\"\n\"QR\",\"qr text\",\""));
    }

    /**
     * Tapping the only selected row again deselects it. Export and share then each show a warning
     * dialog instead of starting anything, and the export bar stays open.
     */
    @Test
    public void exportOrShareWithNothingSelectedWarns() throws Exception {
        scan(BarcodeFormat.QR_CODE, "qr text");
        openHistory();
        longPressRow(0);
        click(row(0));
        click(history.findViewById(R.id.btnExportCSV));
        assertEquals("Select at least one barcode to export.", latestMessage());
        click(history.findViewById(R.id.ibMultiShare));
        assertEquals("Select at least one barcode to share.", latestMessage());
        assertEquals(View.VISIBLE, history.findViewById(R.id.llExportBar).getVisibility());
    }

    /**
     * `findViewByPosition` returns only rows that are laid out, which holds for the few rows these
     * tests create.
     */
    private View row(int position) {
        return ((RecyclerView) history.findViewById(R.id.rvHistory)).getLayoutManager().findViewByPosition(position);
    }

    /**
     * Returns the dialog the click showed, since `click` idles the looper before `getLatestDialog`
     * is read.
     */
    private Dialog tapRow(int position) {
        click(row(position));
        return ShadowDialog.getLatestDialog();
    }

    /** A finger held on the row past the long-press time, then lifted, as on a device. */
    private void longPressRow(int position) {
        // Touch coordinates (1, 1) are in the row's own frame, inside its bounds.
        View row = row(position);
        long down = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Idling 100 ms past the system long-press timeout lets the posted long-press check fire
        // before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        row.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idling after the click runs whatever the handler posted, so callers can assert right away.
     */
    private void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A single item id serves as both "clear history" and "Select all", depending on whether a
     * selection is active.
     */
    private MenuItem menuItem() {
        return ((Toolbar) history.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menuClearHistory);
    }

    /**
     * Triggers the item as the toolbar would, then idles so any dialog or redraw it posts has
     * happened.
     */
    private void selectMenuItem() {
        ((Toolbar) history.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menuClearHistory, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the message view of the latest AlertDialog, where the empty-selection warnings appear.
     */
    private String latestMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The timestamp is only checked for more than three characters, because its text depends on
     * the clock. The thumbnail is matched by the resource id its drawable was created from.
     */
    private void assertRow(int position, String text, String type, int thumbnail) {
        View row = row(position);
        assertEquals(text, ((TextView) row.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals(type, ((TextView) row.findViewById(R.id.txtDescription)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.txtTimeStamp)).getText().length() > 3);
        assertEquals(thumbnail, shadowOf(((ImageView) row.findViewById(R.id.imgCode)).getDrawable()).getCreatedFromResId());
    }

    /** Shows the code to the camera until the scanner screen has read it, then goes on scanning. */
    private void scan(BarcodeFormat format, String text) throws Exception {
        for (int tick = 0; tick < 1000 && !read(text); tick++) {
            PhoneCameraStandIn.showSurfaces(scanner.getWindow().getDecorView());
            // a frame every tenth tick, so that one decode ends before the next frame comes
            if (tick % 10 == 0) {
                // Ticks 0, 10, 20 and so on deliver a frame, at most 100 frames in all.
                PhoneCameraStandIn.deliverFrame(format, text);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(read(text));
        // Continue dismisses the result card, letting the scanner take the next code.
        scanner.findViewById(R.id.btnContinue).performClick();
        // Robolectric plays a view animation only the first time: the card's hide animation, used
        // again, is run to its end here as a device's drawing would
        Animation hide = scanner.findViewById(R.id.rlResultView).getAnimation();
        // The first call starts the animation at the current time. The second, 1000 ms later, puts
        // it past its end so it finishes.
        hide.getTransformation(SystemClock.uptimeMillis(), new Transformation());
        hide.getTransformation(SystemClock.uptimeMillis() + 1000, new Transformation());
        // Runs the work the finished hide posts before the next scan or screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /**
     * Matches `barcodeResult` exactly, comparing from the non-null argument so a null result in
     * the list simply fails to match.
     */
    private boolean read(String text) {
        for (HistoryObject object : Constants.getHistoryArray()) {
            if (text.equals(object.barcodeResult)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Robolectric only records the intent the history button starts. The screen is built from it
     * here, and `setup()` runs it through create, start and resume.
     */
    private void openHistory() {
        scanner.findViewById(R.id.historyButton).performClick();
        Intent intent = shadowOf(scanner).getNextStartedActivity();
        history = Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
