package com.lormebex.barcodescanners;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.lormebex.BarcodeScanner;
import com.lormebex.barcodescanners.utils.Util;
import com.solvilio.cmbsdk.readerdevice.PhoneCameraStandIn;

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
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * The start: runs the app from its launcher entry as a device would, the phone camera stood in by
 * PhoneCameraStandIn, until the scanner screen is up; prints the screen's visible texts and writes a
 * screenshot to <build.dir>/app-start.png. Run it with: mvn -B -ntp test -Dtest=AppStart
 * The app's tests start it through launch().
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneCameraStandIn.class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    static ActivityController<DisplayModeActivity> screen;
    private static int[] decoder;
    private static RectF decoderTarget;

    @Test
    public void start() throws Exception {
        launch(true);
        System.out.println(screenText());
        File png = new File(System.getProperty("build.dir", "target"), "app-start.png");
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            screenshot().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        close();
    }

    /**
     * A fresh process: the launcher intent starts SplashActivity, the clock runs past its 1.5 s,
     * and the scanner screen it opens runs until it scans (or asks for the camera).
     */
    static DisplayModeActivity launch(boolean cameraGranted) {
        Constants.settings = null;
        Constants.searchURLs = null;
        Constants.initialized = true;
        Util.device = null;
        saveDecoder();
        Application app = RuntimeEnvironment.getApplication();
        if (cameraGranted) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        } else {
            // Robolectric's package manager grants its own package whatever it requests: a refused one is not requested
            PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
            info.requestedPermissions = Arrays.stream(info.requestedPermissions).filter(p -> !Manifest.permission.CAMERA.equals(p)).toArray(String[]::new);
            info.requestedPermissionsFlags = null;
            shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        }
        PhoneCameraStandIn.install();

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launcher);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        screen = Robolectric.buildActivity(DisplayModeActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        await(() -> !Constants.initialized || shadowOf(screen.get()).getLastRequestedPermission() != null);
        return screen.get();
    }

    /** The process ends: the screen pauses (and lets the camera go), the app's and the decoder's static state are reset. */
    static void close() {
        screen.pause();
        shadowOf(Looper.getMainLooper()).idle();
        Constants.settings = null;
        Util.device = null;
        restoreDecoder();
    }

    /** Runs the main looper 20 ms of clock time a tick until done, the camera sending a frame of the code each tick. */
    static void await(BooleanSupplier done, BarcodeFormat format, String text) {
        try {
            for (int tick = 0; tick < 1500 && !done.getAsBoolean(); tick++) {
                PhoneCameraStandIn.showSurfaces(screen.get().getWindow().getDecorView());
                if (format != null) {
                    PhoneCameraStandIn.deliverFrame(format, text);
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void await(BooleanSupplier done) {
        await(done, null, null);
    }

    /** The visible texts of the screen shown and, above it, of the dialog shown; image buttons by their description. */
    static String screenText() {
        StringBuilder text = new StringBuilder();
        Activity activity = screen.get();
        texts(activity.getWindow().getDecorView(), text.append("Screen: ").append(activity.getClass().getSimpleName()).append('\n'));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts(dialog.getWindow().getDecorView(), text.append("Dialog:\n"));
        }
        return text.toString();
    }

    private static void texts(View view, StringBuilder text) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append("  ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            text.append("  [").append(view.getContentDescription()).append("]\n");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** The screen drawn, dimmed under the dialog shown, drawn in its middle at the width of a dialog. */
    static Bitmap screenshot() {
        View root = screen.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            window.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth() * 9 / 10, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.AT_MOST));
            window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
            canvas.drawColor(0x99000000);
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        return bitmap;
    }

    /** The decoder stand-in keeps its settings in static fields: what the app sets is put back after each run. */
    private static void saveDecoder() {
        decoder = new int[36];
        for (int i = 0; i < 17; i++) {
            decoder[2 * i] = BarcodeScanner.MWBgetActiveSubcodes(1 << i);
            decoder[2 * i + 1] = BarcodeScanner.MWBgetFlags(1 << i);
        }
        decoder[34] = BarcodeScanner.MWBgetActiveCodes();
        decoder[35] = BarcodeScanner.MWBgetDirection();
        decoderTarget = BarcodeScanner.MWBgetTargetRect();
    }

    private static void restoreDecoder() {
        for (int i = 0; i < 17; i++) {
            BarcodeScanner.MWBsetActiveSubcodes(1 << i, decoder[2 * i]);
            BarcodeScanner.MWBdisableFlag(1 << i, ~0);
            BarcodeScanner.MWBenableFlag(1 << i, decoder[2 * i + 1]);
        }
        BarcodeScanner.MWBsetActiveCodes(decoder[34]);
        BarcodeScanner.MWBsetDirection(decoder[35]);
        BarcodeScanner.MWBsetTargetRect(decoderTarget.left, decoderTarget.top, decoderTarget.right, decoderTarget.bottom);
    }
}
