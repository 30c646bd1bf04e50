package com.solvilio.cmbsdk.readerdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.solvilio.cmbsdk.EthernetReaderTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.solvilio.cmbsdk.DmccResponse;
import com.solvilio.cmbsdk.MXHelper;
import com.solvilio.cmbsdk.enums.ConnectionState;
import com.solvilio.cmbsdk.exceptions.MXConnectException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import standin.DmccReaderStandIn;
import standin.MxConnectServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class MxReaderDeviceTest {

    private Application app;
    private DmccReaderStandIn reader;
    private MxConnectServiceStandIn service;
    /**
     * Holds the last read result, while availabilityChanges counts availability callbacks; both
     * are filled by listener().
     */
    private final AtomicReference<ReadResults> results = new AtomicReference<>();
    private final AtomicInteger availabilityChanges = new AtomicInteger();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The component that bindService resolves to; serviceAnsweringFailedFailsConnect rebinds
        // the same name.
        ComponentName component = new ComponentName("com.solvilio.mxconnect", "com.solvilio.mxconnect.service.MXConnectService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
        reader = new DmccReaderStandIn(null, "MX-1502", "mx", "1.0", 77);
        service = new MxConnectServiceStandIn(reader);
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.binder());
    }

    @Test
    public void availabilityFollowsUsbAccessoryAndDevice() {
        ReaderDevice device = ReaderDevice.getMXDevice(app);
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // With no accessory and no device attached, the reader is unavailable.
        assertEquals(ReaderDevice.Availability.UNAVAILABLE, device.getAvailability());

        shadowOf(usb).setAttachedUsbAccessory(new UsbAccessory("Solvilio", "MX-1502", "", "1.0", "", "1"));
        assertEquals(ReaderDevice.Availability.AVAILABLE, device.getAvailability());

        // The accessory is removed first, so the AVAILABLE below comes from the device alone.
        shadowOf(usb).setAttachedUsbAccessory(null);
        shadowOf(usb).addOrUpdateUsbDevice(dataManDevice(), true);
        assertEquals(ReaderDevice.Availability.AVAILABLE, device.getAvailability());
    }

    @Test
    public void attachAndDetachBroadcastsReachListener() {
        ReaderDevice device = ReaderDevice.getMXDevice(app);
        device.setReaderDeviceListener(listener());
        // true means the receiver for the broadcasts was registered.
        assertTrue(device.startAvailabilityListening());

        app.sendBroadcast(new Intent(MXHelper.ACTION_MX_ATTACHED));
        app.sendBroadcast(new Intent(MXHelper.ACTION_MX_DETACHED));
        // Broadcast receivers run on the main looper; idling it delivers both broadcasts, one
        // callback each.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, availabilityChanges.get());

        device.stopAvailabilityListening();
        app.sendBroadcast(new Intent(MXHelper.ACTION_MX_ATTACHED));
        shadowOf(Looper.getMainLooper()).idle();
        // After stopAvailabilityListening the broadcast gives no callback, so the count stays at
        // 2.
        assertEquals(2, availabilityChanges.get());
    }

    @Test
    public void connectsThroughService() throws Exception {
        ReaderDevice device = connect();
        assertEquals(ConnectionState.Connected, device.getConnectionState());
        assertEquals("MX-1502", device.deviceType);
    }

    @Test
    public void dmccSetThenGetRoundTrips() throws Exception {
        ReaderDevice device = connect();
        assertNull(command(device, "SET DECODER.ROI 1 2 3 4").getError());
        assertEquals("1 2 3 4", reader.param("DECODER.ROI"));
        assertEquals("1 2 3 4", command(device, "GET DECODER.ROI").getPayLoad());
    }

    @Test
    public void triggerBringsReadResults() throws Exception {
        ReaderDevice device = connect();
        reader.see("QR", "HELLO MX");
        device.startScanning();
        await(() -> results.get() != null);
        assertEquals(1, results.get().getCount());
        assertEquals("HELLO MX", results.get().getResultAt(0).getReadString());
    }

    @Test
    public void batteryChargeReachesServiceEveryMinute() throws Exception {
        ReaderDevice device = connect();
        await(() -> service.batteryPercentage() == 77);

        command(device, "SET BATTERY.CHARGE 55");
        // Moving the main looper clock on by 60 s runs the timed battery report, which now carries
        // the 55 set on the reader.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        await(() -> service.batteryPercentage() == 55);
    }

    @Test
    public void disconnectSendsServiceDisconnect() throws Exception {
        ReaderDevice device = connect();
        device.disconnect();
        await(() -> service.fullDisconnect() != null);
        // The disconnect the service received has its full-disconnect flag set to false.
        assertEquals(Boolean.FALSE, service.fullDisconnect());
        await(() -> device.getConnectionState() == ConnectionState.Disconnected);
    }

    @Test
    public void serviceAnsweringFailedFailsConnect() throws Exception {
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.solvilio.mxconnect", "com.solvilio.mxconnect.service.MXConnectService"),
                new MxConnectServiceStandIn(null).binder());
        ReaderDevice device = ReaderDevice.getMXDevice(app);
        // Longer than the wait below: only the service's answer can end the connect in time.
        device.getDataManSystem().setTimeout(60000);
        AtomicReference<Throwable> error = new AtomicReference<>();
        // A successful connect stores an AssertionError, so the wait still ends and the instanceof
        // check fails with "connected" in its message.
        device.connect((d, e) -> error.set(e == null ? new AssertionError("connected") : e));
        await(() -> error.get() != null);
        assertTrue(error.get().toString(), error.get() instanceof MXConnectException);
        assertEquals(ConnectionState.Disconnected, device.getConnectionState());
    }

    private ReaderDevice connect() throws Exception {
        ReaderDevice device = ReaderDevice.getMXDevice(app);
        device.setReaderDeviceListener(listener());
        AtomicReference<Object> done = new AtomicReference<>();
        device.connect((d, e) -> done.set(e == null ? "ok" : e));
        await(() -> done.get() != null);
        // The helper fails unless the completion arrived without an error.
        assertEquals("ok", done.get());
        return device;
    }

    /**
     * Sends one command and blocks until its response arrives.
     */
    private static DmccResponse command(ReaderDevice device, String command) throws Exception {
        AtomicReference<DmccResponse> response = new AtomicReference<>();
        device.getDataManSystem().sendCommand(command, (system, r) -> response.set(r));
        await(() -> response.get() != null);
        return response.get();
    }

    /**
     * Records read results and counts availability changes; connection state changes are ignored.
     */
    private ReaderDevice.ReaderDeviceListener listener() {
        return new ReaderDevice.ReaderDeviceListener() {
            @Override
            public void onConnectionStateChanged(ReaderDevice readerDevice) {
            }

            @Override
            public void onReadResultReceived(ReaderDevice readerDevice, ReadResults readResults) {
                results.set(readResults);
            }

            @Override
            public void onAvailabilityChanged(ReaderDevice readerDevice) {
                availabilityChanges.incrementAndGet();
            }
        };
    }

    private static UsbDevice dataManDevice() {
        // Vendor id 0x1447, as for the device UsbDiscoverer lists in MxUsbTest; one configuration
        // without interfaces is enough for the availability check.
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1447, 0x8060, 2, 0, 0, "Maker", "Reader", "1.0",
                new UsbConfiguration[] {new UsbConfiguration(1, "c", 0, 0)}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }
}
