package com.solvilio.cmbsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static com.solvilio.cmbsdk.EthernetReaderTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import com.solvilio.cmbsdk.discovery.UsbDiscoverer;
import com.solvilio.cmbsdk.enums.ConnectionState;
import com.solvilio.cmbsdk.enums.SystemConnectorState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.concurrent.atomic.AtomicReference;

import standin.DmccReaderStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MxUsbTest.UsbDeviceLink.class, MxUsbTest.UsbAccessoryLink.class})
public class MxUsbTest {

    private Application app;
    private UsbManager usb;
    private DmccReaderStandIn reader;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The manager's shadow is UsbAccessoryLink, which keeps ShadowUsbManager's registry of
        // devices and accessories, so what shadowOf(usb) registers is what discovery later lists.
        usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        reader = new DmccReaderStandIn(null, "MX-1502", "mx", "1.0", 77);
    }

    @Test
    public void discovererListsDataManDeviceAndAccessoryOnly() {
        // The two devices differ only in vendor id, and the assertions expect only the 0x1447 one
        // to be listed, keyed by its device name; the true flag grants permission for each.
        UsbDevice dataMan = usbDevice("/dev/bus/usb/001/002", 0x1447);
        shadowOf(usb).addOrUpdateUsbDevice(dataMan, true);
        shadowOf(usb).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/003", 0x1234), true);
        UsbAccessory accessory = new UsbAccessory("Solvilio", "MX-1502", "", "1.0", "", "1");
        shadowOf(usb).setAttachedUsbAccessory(accessory);

        assertEquals(1, UsbDiscoverer.getDataManDevices(app).size());
        assertEquals(dataMan, UsbDiscoverer.getDataManDevices(app).get(dataMan.getDeviceName()));
        // Accessories come back as an array holding exactly the attached one.
        assertArrayEquals(new UsbAccessory[] {accessory}, UsbDiscoverer.getDataManAccessories(app));
    }

    @Test
    public void usbDeviceConnectorCarriesDmcc() throws Exception {
        UsbDevice device = usbDevice("/dev/bus/usb/001/002", 0x1447);
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        UsbDeviceLink.device = reader;
        carriesDmcc(InternalConnectorFactory.createConnectionForUsbDevice(usb, device, null));
    }

    @Test
    public void usbAccessoryConnectorCarriesDmcc() throws Exception {
        UsbAccessory accessory = new UsbAccessory("Solvilio", "MX-1502", "", "1.0", "", "1");
        shadowOf(usb).setAttachedUsbAccessory(accessory);
        UsbAccessoryLink.accessoryFd = socketFd(reader);
        carriesDmcc(InternalConnectorFactory.createConnectionForUsbAccessory(usb, accessory, null));
    }

    private void carriesDmcc(SystemConnector connector) throws Exception {
        DataManSystem system = InternalConnectorFactory.createDataManSystemOverConnector(app, connector, true, null);
        system.connect();
        // The state is polled rather than asserted straight after connect, so an asynchronous
        // connect still passes.
        await(() -> system.getConnectionState() == ConnectionState.Connected);

        AtomicReference<DmccResponse> response = new AtomicReference<>();
        // The callback gets the system and the response; only the response is kept, and the await
        // below turns the asynchronous reply into a value to assert on.
        system.sendCommand("GET DEVICE.TYPE", (s, r) -> response.set(r));
        await(() -> response.get() != null);
        assertEquals("MX-1502", response.get().getPayLoad());

        system.disconnect();
        // The disconnect has to carry through to the connector itself, closing the USB or socket
        // link.
        await(() -> connector.getState() == SystemConnectorState.Closed);
    }

    /** A DataMan-like USB device: a CDC communication interface and a data interface with bulk IN and OUT. */
    private static UsbDevice usbDevice(String name, int vendorId) {
        // Arguments are id, alternate setting, name, class, subclass and protocol; class 2,
        // subclass 2, protocol 1 is a CDC ACM control interface, given one interrupt IN endpoint
        // 0x83 (attributes 3).
        UsbInterface control = new UsbInterface(0, 0, "control", 2, 2, 1);
        control.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x83, 3, 16, 10)});
        UsbInterface data = new UsbInterface(1, 0, "data", 10, 0, 0);
        // Bit 7 of an endpoint address gives its direction, so 0x81 is bulk IN (attributes 2 mean
        // bulk) and 0x02 is bulk OUT, each with 64-byte packets; UsbDeviceLink.bulkTransfer picks
        // a pipe by that direction.
        data.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x02, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "cdc", 0, 0);
        configuration.setInterfaces(new UsbInterface[] {control, data});
        return new UsbDevice.Builder(name, vendorId, 0x8060, 2, 0, 0, "Maker", "Reader", "1.0",
                new UsbConfiguration[] {configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    // Answers "1" for any package, the same serial string the builder was given.
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    /**
     * An accessory's descriptor is one file descriptor read and written both ways: here the fd of
     * a loopback socket whose other end the reader stand-in serves.
     */
    private static ParcelFileDescriptor socketFd(DmccReaderStandIn device) throws Exception {
        SocketChannel channel;
        // Port 0 picks a free port, and a backlog of 1 is enough for the single connection;
        // closing the server socket at the end of the try leaves both connected ends open.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The blocking connect completes into the backlog, so the same thread can accept it on
            // the next line.
            channel = SocketChannel.open(server.getLocalSocketAddress());
            Socket link = server.accept();
            device.start(link.getInputStream(), link.getOutputStream());
        }
        // The channel's own descriptor, read without opening java.base to reflection.
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        // The offset is looked up on the channel's concrete class, so this follows that class's
        // field layout at run time.
        long offset = (Long) unsafe.getClass().getMethod("objectFieldOffset", Field.class)
                .invoke(unsafe, channel.getClass().getDeclaredField("fd"));
        FileDescriptor fd = (FileDescriptor) unsafe.getClass().getMethod("getObject", Object.class, long.class)
                .invoke(unsafe, channel, offset);
        // Only getFileDescriptor and close are overridden, so the code under test does its I/O on
        // the channel's socket through this descriptor, and closing the descriptor closes the
        // channel.
        return new ParcelFileDescriptor((ParcelFileDescriptor) null) {
            @Override
            public FileDescriptor getFileDescriptor() {
                return fd;
            }

            @Override
            public void close() throws IOException {
                channel.close();
            }
        };
    }

    /**
     * Robolectric's USB connection writes every bulk transfer, IN ones too, to one pipe whose
     * reader wakes once a second; this one links the OUT endpoint to the device and reads the IN
     * endpoint from it.
     */
    @Implements(UsbDeviceConnection.class)
    public static class UsbDeviceLink extends ShadowUsbDeviceConnection {
        /**
         * Static so a test can set it before Robolectric creates this shadow for a connection.
         */
        static DmccReaderStandIn device;
        private PipedOutputStream toDevice;
        private PipedInputStream fromDevice;

        @Implementation
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            try {
                PipedInputStream deviceIn = new PipedInputStream(65536);
                toDevice = new PipedOutputStream(deviceIn);
                fromDevice = new PipedInputStream(65536);
                device.start(deviceIn, new PipedOutputStream(fromDevice));
            } catch (IOException e) {
                // If the pipes cannot be set up, the claim is reported as failed and the shadow
                // records no claim.
                return false;
            }
            // The superclass keeps the shadow's own record of the claim.
            return super.claimInterface(intf, force);
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            try {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    return fromDevice.read(buffer, 0, length);
                }
                toDevice.write(buffer, 0, length);
                // Flushing wakes a reader waiting on the pipe at once instead of after its timed
                // wait.
                toDevice.flush();
                return length;
            } catch (IOException e) {
                // -1 is the value bulkTransfer uses for a failed transfer.
                return -1;
            }
        }
    }

    /** Opening the accessory gives the descriptor the test set up. */
    @Implements(UsbManager.class)
    public static class UsbAccessoryLink extends ShadowUsbManager {
        /**
         * Static for the same reason as UsbDeviceLink.device; openAccessory returns it whatever
         * accessory is asked for.
         */
        static ParcelFileDescriptor accessoryFd;

        @Implementation
        protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
            return accessoryFd;
        }
    }
}
