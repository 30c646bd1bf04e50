package com.solvilio.cmbsdk.cognamer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.solvilio.cmbsdk.cognamer.packets.FlashPacket;
import com.solvilio.cmbsdk.cognamer.packets.IpAssignPacket;
import com.solvilio.cmbsdk.cognamer.packets.RestartPacket;
import com.solvilio.cmbsdk.cognamer.records.NetworkSettingsRecord;

import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.cognamer.CogNamerPeer;

/** Commands by MAC reach a peer on 127.0.0.2:1069 (CogNamer sends to this machine only, see its setting). */
@RunWith(RobolectricTestRunner.class)
public class CogNamerTest {
    private static final byte[] MAC = {0x00, (byte) 0xd0, 0x24, 0x01, 0x02, 0x03};

    private CogNamerPeer peer;
    private CogNamer cogNamer;

    @Before
    public void setUp() throws Exception {
        // The peer gets no hello packet; these tests only read what it receives.
        peer = new CogNamerPeer(null);
        // Incoming packets are ignored; only the outgoing commands are checked.
        cogNamer = new CogNamer((packet, sender) -> { });
    }

    @After
    public void tearDown() {
        cogNamer.close();
        peer.close();
    }

    @Test
    public void flashReachesDevice() throws Exception {
        cogNamer.sendFlash(MAC);
        // await waits up to 3000 ms for a packet of the given class and returns the fields read
        // from it.
        assertArrayEquals(MAC, peer.await(FlashPacket.class, 3000).mac);
    }

    @Test
    public void ipAssignReachesDevice() throws Exception {
        // Default network settings; only the address, host name and credentials are checked on
        // arrival.
        cogNamer.sendIpAssign(MAC, InetAddress.getByName("10.1.2.60"), new NetworkSettingsRecord.NetworkSettings(),
                "reader-8", "admin", "s3cret");
        CogNamerPeer.Received received = peer.await(IpAssignPacket.class, 3000);
        assertArrayEquals(MAC, received.mac);
        assertEquals(InetAddress.getByName("10.1.2.60"), received.ipAddress);
        assertEquals("reader-8", received.hostName);
        assertEquals("admin", received.userName);
        assertEquals("s3cret", received.password);
    }

    @Test
    public void restartReachesDevice() throws Exception {
        cogNamer.sendReboot(MAC, "operator", "pw-1");
        CogNamerPeer.Received received = peer.await(RestartPacket.class, 3000);
        assertArrayEquals(MAC, received.mac);
        assertEquals("operator", received.userName);
        assertEquals("pw-1", received.password);
    }
}
