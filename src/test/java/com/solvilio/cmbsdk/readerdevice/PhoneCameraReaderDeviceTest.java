/*
 * Drives the phone-camera reader end to end under Robolectric. Each test starts from a reader that
 * is connected, has the camera permission and has QR and Code 128 enabled. It then feeds synthetic
 * preview frames or text commands through the DataManSystem and checks what reaches the reader
 * listener or the command callbacks. Read results collect in results and command replies in
 * responses, and scan and read look results up by their text. Nothing advances except through the
 * await loop, which gives any waiting TextureView a surface, can send a frame, and moves the main
 * looper on.
 */
package com.solvilio.cmbsdk.readerdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.solvilio.cmbsdk.DataManSystem;
import com.solvilio.cmbsdk.enums.ConnectionState;
import com.solvilio.cmbsdk.enums.Symbology;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The phone-camera reader as the app drives it, with the camera stood in by PhoneCameraStandIn. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneCameraStandIn.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneCameraReaderDeviceTest {
    /**
     * Filled by the reader listener with only the first result of each delivery; read() searches
     * it by read string.
     */
    private final List<ReadResult> results = new ArrayList<>();
    /**
     * Command replies in arrival order; tests wait on its size, so each reply callback must add
     * exactly one entry.
     */
    private final List<String> responses = new ArrayList<>();
    private FrameLayout container;
    private ReaderDevice device;
    /**
     * Starts non-null so the wait in connect() keeps looping until the completion callback stores
     * its error, which is null on success.
     */
    private Throwable connectError = new Exception("no completion");
    // held here: the device keeps its connection callback only softly
    private final ReaderDevice.OnConnectionCompletedListener connected = (readerDevice, error) -> connectError = error;

    @Before
    public void connect() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Marks CAMERA as requested and granted in the package info Robolectric keeps for the app,
        // so a permission lookup through the package manager reports it granted.
        PackageInfo app = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        app.requestedPermissions = new String[] {Manifest.permission.CAMERA};
        app.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        // the manifest key registerLicense reads (the app passes its own as custom data); the decoder refuses any
        app.applicationInfo.metaData = new Bundle();
        app.applicationInfo.metaData.putString("MX_MOBILE_LICENSE", "NOT-A-LICENCE");
        // Registers the back camera before the reader is created, so the camera the reader opens
        // exists.
        PhoneCameraStandIn.install();
        // The container is the activity's content view so the reader's preview views get attached;
        // await later walks it to find their TextureViews.
        container = new FrameLayout(activity);
        activity.setContentView(container);

        device = ReaderDevice.getPhoneCameraDevice(activity, 0, 3, container, "YOUR_CMBSDK_LICENSE_KEY");
        // Only read results are recorded; connection is checked through connectError and
        // getConnectionState instead of the state callback.
        device.setReaderDeviceListener(new ReaderDevice.ReaderDeviceListener() {
            public void onConnectionStateChanged(ReaderDevice readerDevice) { }
            public void onReadResultReceived(ReaderDevice readerDevice, ReadResults readResults) {
                results.add(readResults.getResultAt(0));
            }
            public void onAvailabilityChanged(ReaderDevice readerDevice) { }
        });
        // await(BooleanSupplier) only loops up to 1000 ticks and never fails, so a connection that
        // never completes leaves connectError non-null for the test to catch.
        device.connect(connected);
        await(() -> connectError == null);
        // Both symbologies the test frames use are enabled after connecting, with no completion
        // callback.
        device.setSymbologyEnabled(Symbology.QR, true, null);
        device.setSymbologyEnabled(Symbology.C128, true, null);
    }

    @After
    public void disconnect() {
        // Idling the main looper after disconnect runs the callbacks it posts inside this test
        // rather than in the next one.
        device.disconnect();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectsWithTheLicenceRefusedAndLogged() {
        assertNull(connectError);
        assertEquals(ConnectionState.Connected, device.getConnectionState());
        // Exactly one registration entry is expected, and its status text must lack ': OK' because
        // the decoder refuses the manifest key.
        List<ShadowLog.LogItem> registration = ShadowLog.getLogsForTag("REG_INFO");
        assertEquals(1, registration.size());
        assertTrue(registration.get(0).msg.contains("registration status"));
        assertFalse(registration.get(0).msg.contains(": OK"));
    }

    @Test
    public void scansAQrThenACode128Frame() throws Exception {
        // Two scans in a row on one connection; the second shows a change of barcode format
        // between frames still decodes.
        assertEquals(Symbology.QR, scan(BarcodeFormat.QR_CODE, "camera QR 1").getSymbology());
        assertEquals(Symbology.C128, scan(BarcodeFormat.CODE_128, "CAMERA-128").getSymbology());
    }

    @Test
    public void deliversTheFrameWithTheResultWhenImagesAreEnabled() throws Exception {
        // With images enabled the result carries the frame; a width above 1 demands more than a
        // single-pixel bitmap.
        device.enableImage(true);
        Bitmap image = scan(BarcodeFormat.QR_CODE, "camera QR 2").getImage();
        assertNotNull(image);
        assertTrue(image.getWidth() > 1);
    }

    @Test
    public void decodesAPngLoadedWithImageLoad() throws Exception {
        byte[] png = PhoneCameraStandIn.png("loaded 128");
        // IMAGE.LOAD takes the byte count as its argument and the PNG bytes as its data; no reply
        // listener is passed, so the test watches the results list instead.
        device.getDataManSystem().sendCommand("IMAGE.LOAD " + png.length, png, 5000, false, null);
        await(() -> read("loaded 128") != null);
        assertEquals(Symbology.C128, read("loaded 128").getSymbology());
    }

    @Test
    public void aSetDecoderEffortIsReadBack() {
        // SET records only its error, whose string form is "null" on success; GET records its
        // payload.
        device.getDataManSystem().sendCommand("SET DECODER.EFFORT 4", (system, response) -> responses.add("" + response.getError()));
        device.getDataManSystem().sendCommand("GET DECODER.EFFORT", (system, response) -> responses.add(response.getPayLoad()));
        // Both commands are queued before waiting, so the expected order also requires replies to
        // come back in send order.
        await(() -> responses.size() == 2);
        assertEquals(List.of("null", "4"), responses);
    }

    @Test
    public void savedSettingsWithTheReadersNameLoadAgain() {
        DataManSystem system = device.getDataManSystem();
        // The option is set to 1 and saved; loadCameraConfig then reloads the stored settings,
        // after which the option and the device name must read back unchanged.
        system.sendCommand("SET C11.CHKCHAR-OPTION 1", (sender, response) -> responses.add("" + response.getError()));
        system.sendCommand("GET DEVICE.NAME", (sender, response) -> responses.add(response.getPayLoad()));
        system.sendCommand("CONFIG.SAVE", (sender, response) -> responses.add("" + response.getError()));
        await(() -> responses.size() == 3);
        system.loadCameraConfig();
        system.sendCommand("GET C11.CHKCHAR-OPTION", (sender, response) -> responses.add(response.getPayLoad()));
        system.sendCommand("GET DEVICE.NAME", (sender, response) -> responses.add(response.getPayLoad()));
        await(() -> responses.size() == 5);
        // The name is not fixed: the test only requires the MX- prefix and the same name before
        // and after reloading.
        String name = responses.get(1);
        assertTrue(name, name.startsWith("MX-"));
        assertEquals(List.of("null", name, "null", "1", name), responses);
    }

    @Test
    public void aDisabledQrIsNotRead() throws Exception {
        // QR is disabled before scanning starts, so the QR frames that follow must yield nothing.
        device.setSymbologyEnabled(Symbology.QR, false, null);
        device.startScanning();
        // The condition never holds, so all 50 ticks run, each sending a QR frame.
        await(50, () -> false, BarcodeFormat.QR_CODE, "camera QR 3");
        // A Code 128 scan afterwards shows the camera is still decoding, so the missing QR result
        // comes from the disabled symbology.
        scan(BarcodeFormat.CODE_128, "CAMERA-128-B");
        assertNull(read("camera QR 3"));
    }

    @Test
    public void aFrameWithoutABarcodeDeliversNothing() throws Exception {
        device.startScanning();
        // A null text sends blank frames; after 50 of them one real QR is scanned, and every
        // recorded result must be that QR.
        await(50, () -> false, BarcodeFormat.QR_CODE, null);
        scan(BarcodeFormat.QR_CODE, "camera QR 4");
        assertTrue(results.stream().allMatch(result -> "camera QR 4".equals(result.getReadString())));
    }

    /** Scans until the code's text arrives: two decodes ending together may report a code twice. */
    private ReadResult scan(BarcodeFormat format, String text) throws Exception {
        // Scanning is started before frames are sent, because deliverFrame drops frames while the
        // camera is not previewing.
        device.startScanning();
        // Up to 1000 ticks, that is 20 s of looper time, each sending the barcode frame.
        await(1000, () -> read(text) != null, format, text);
        assertNotNull(read(text));
        return read(text);
    }

    private ReadResult read(String text) {
        // Returns the first result with the same read string, or null; text must not be null since
        // equals is called on it.
        return results.stream().filter(result -> text.equals(result.getReadString())).findFirst().orElse(null);
    }

    private void await(BooleanSupplier done) {
        try {
            // Sends no frames; checked exceptions from the loop become AssertionError so callers
            // need not declare them.
            await(1000, done, null, null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper 20 ms of clock time a tick until done, the camera sending a frame each tick. */
    private void await(int ticks, BooleanSupplier done, BarcodeFormat format, String text) throws Exception {
        // The condition is checked before each tick, so a condition already true runs no tick;
        // when ticks run out the loop just ends and the caller's asserts decide.
        for (int tick = 0; tick < ticks && !done.getAsBoolean(); tick++) {
            // Offered every tick so a TextureView added to the container at any time gets its
            // surface on the next tick.
            PhoneCameraStandIn.showSurfaces(container);
            if (format != null) {
                PhoneCameraStandIn.deliverFrame(format, text);
            }
            // Runs tasks due within 20 ms of looper clock; the 10 ms sleep gives work on other
            // threads real time to post back.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }
}
