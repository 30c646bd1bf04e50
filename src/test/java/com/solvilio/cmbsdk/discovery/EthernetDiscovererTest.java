package com.solvilio.cmbsdk.discovery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solvilio.cmbsdk.cognamer.CogNamerDevice;
import com.solvilio.cmbsdk.cognamer.CogNamerDeviceType;
import com.solvilio.cmbsdk.cognamer.packets.HelloPacket;
import com.solvilio.cmbsdk.cognamer.packets.IdentifyPacket;
import com.solvilio.cmbsdk.cognamer.records.NetworkSettingsRecord;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.cognamer.CogNamerPeer;

/** Discovery against a peer on 127.0.0.2:1069 (CogNamer sends to this machine only, see its setting). */
@RunWith(RobolectricTestRunner.class)
public class EthernetDiscovererTest {
    private static final byte[] MAC = {0x00, (byte) 0xd0, 0x24, 0x01, 0x02, 0x03};

    /**
     * Synchronized because found::add may run on a thread other than the test's.
     */
    private final List<CogNamerDevice> found = Collections.synchronizedList(new ArrayList<>());
    private CogNamerPeer peer;
    private EthernetDiscoverer discoverer;

    @After
    public void tearDown() {
        // Each is checked for null because start can throw before either is assigned.
        if (discoverer != null) discoverer.stopDeviceDiscovery();
        if (peer != null) peer.close();
    }

    private void start(int deviceType) throws Exception {
        NetworkSettingsRecord.NetworkSettings settings = new NetworkSettingsRecord.NetworkSettings();
        // Static settings with distinct values, so each getter check in reportsHelloAsDevice can
        // only pass from its own field.
        settings.setDhcpBased(false);
        settings.setSubnetMask(InetAddress.getByName("255.255.255.0"));
        settings.setGateway(InetAddress.getByName("10.1.2.1"));
        settings.setDnsServer(InetAddress.getByName("10.1.2.3"));
        settings.setDomain("plant.local");
        // 2323 is the port later expected from getPort.
        peer = new CogNamerPeer(new HelloPacket(deviceType, "DM8600", "line 4", "6.1.2", "1A2B3C",
                "reader-7", InetAddress.getByName("10.1.2.50"), MAC, settings, 2323, 80));
        // found::add receives each device the discoverer reports.
        discoverer = new EthernetDiscoverer(broadcastInterface(), null, found::add);
        discoverer.startDeviceDiscovery();
        // Proves the discoverer's request reached the peer before any report is waited for.
        assertNotNull(peer.await(IdentifyPacket.class, 3000));
    }

    /** The discoverer wants an interface with a broadcast address; its packets still go to loopback. */
    private static NetworkInterface broadcastInterface() throws Exception {
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InterfaceAddress address : ni.getInterfaceAddresses()) {
                // Loopback addresses carry no broadcast address; the first non-loopback address
                // that has one decides the interface, and with none the test fails with the
                // AssertionError below.
                if (address.getBroadcast() != null && !address.getAddress().isLoopbackAddress()) return ni;
            }
        }
        throw new AssertionError("no interface with a broadcast address");
    }

    private void waitForReports(long millis) throws InterruptedException {
        // Wall-clock loop: every 20 ms the main looper runs whatever is queued, and the full time
        // always elapses, so a late extra report would still be counted.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void reportsHelloAsDevice() throws Exception {
        start(CogNamerDeviceType.DATAMAN_8600_WIFI);
        waitForReports(500);
        // Exactly one device is expected from the single peer.
        assertEquals(1, found.size());
        CogNamerDevice device = found.get(0);
        assertEquals("reader-7", device.getName());
        assertEquals("DM8600", device.getModelNumber());
        assertEquals("1A2B3C", device.getSerialNumber());
        assertEquals("6.1.2", device.getFirmwareVersion());
        assertEquals(InetAddress.getByName("10.1.2.50"), device.getIpAddress());
        assertArrayEquals(MAC, device.getMacAddress());
        // The six MAC bytes as lower-case two-digit hex, joined by colons.
        assertEquals("00:d0:24:01:02:03", device.getMacAddressFormatted());
        assertFalse(device.isDhcpEnabled());
        assertEquals(InetAddress.getByName("255.255.255.0"), device.getSubnetMask());
        assertEquals(InetAddress.getByName("10.1.2.1"), device.getDefaultGateway());
        assertEquals(InetAddress.getByName("10.1.2.3"), device.getDnsServer());
        assertEquals("plant.local", device.getDomain());
        assertEquals(2323, device.getPort());
    }

    @Test
    public void deviceOfOtherTypeIsNotReported() throws Exception {
        start(CogNamerDeviceType.IN_SIGHT_7000_SERIES);
        waitForReports(500);
        // Only the device type differs from reportsHelloAsDevice, so the type alone keeps this
        // device out.
        assertTrue(found.isEmpty());
    }

    @Test
    public void stopEndsListening() throws Exception {
        start(CogNamerDeviceType.DATAMAN_8600_WIFI);
        waitForReports(500);
        assertEquals(1, found.size());
        discoverer.stopDeviceDiscovery();
        // The peer sends its hello again; with discovery stopped, the count has to stay at one.
        peer.announce();
        waitForReports(500);
        assertEquals(1, found.size());
    }
}
