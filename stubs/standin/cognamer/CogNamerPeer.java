/*
 * Stands for a networked reader answering CogNamer on UDP 1069, which can't be had here: a plain
 * peer on this machine (127.0.0.2:1069 with address reuse, so the SDK's 0.0.0.0:1069 socket binds
 * beside it). It decodes what it receives with the SDK's own packet and record classes, answers
 * IDENTIFY with its own HELLO to the sender (on loopback), and records every packet's class with
 * the MAC, credentials, address and host name it decodes.
 */
package standin.cognamer;

import com.solvilio.cmbsdk.cognamer.packets.CogNamerPacket;
import com.solvilio.cmbsdk.cognamer.packets.HelloPacket;
import com.solvilio.cmbsdk.cognamer.packets.IdentifyPacket;
import com.solvilio.cmbsdk.cognamer.records.CogNamerRecord;
import com.solvilio.cmbsdk.cognamer.records.CredentialsRecord;
import com.solvilio.cmbsdk.cognamer.records.HostNameRecord;
import com.solvilio.cmbsdk.cognamer.records.IpAddressRecord;
import com.solvilio.cmbsdk.cognamer.records.MacAddressRecord;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class CogNamerPeer implements Closeable {

    public static final InetSocketAddress ADDRESS = new InetSocketAddress("127.0.0.2", 1069);

    /** One received packet, as decoded. */
    public static final class Received {
        public final Class<? extends CogNamerPacket> kind;
        public byte[] mac;
        public String userName, password, hostName;
        public InetAddress ipAddress;

        Received(CogNamerPacket packet) {
            kind = packet.getClass();
            for (CogNamerRecord record : packet.getRecords()) {
                if (record instanceof MacAddressRecord && record.getLength() > 0) {
                    mac = ((MacAddressRecord) record).getMacAddress();
                } else if (record instanceof CredentialsRecord) {
                    userName = ((CredentialsRecord) record).getUserName();
                    password = ((CredentialsRecord) record).getPassword();
                } else if (record instanceof HostNameRecord) {
                    hostName = ((HostNameRecord) record).getHostName();
                } else if (record instanceof IpAddressRecord) {
                    ipAddress = ((IpAddressRecord) record).getAddress();
                }
            }
        }
    }

    private final DatagramSocket socket;
    private final HelloPacket hello;
    private final LinkedBlockingQueue<Received> received = new LinkedBlockingQueue<>();
    private volatile SocketAddress lastAsker;

    /** Binds 127.0.0.2:1069 and starts answering with the given HELLO. */
    public CogNamerPeer(HelloPacket hello) throws IOException {
        this.hello = hello;
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(ADDRESS);
        Thread thread = new Thread(this::receiveLoop, "CogNamerPeer");
        thread.setDaemon(true);
        thread.start();
    }

    private void receiveLoop() {
        byte[] buffer = new byte[1024];
        while (true) {
            DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(datagram);
            } catch (IOException closed) {
                return;
            }
            CogNamerPacket packet = CogNamerPacket.fromBytes(datagram.getData(), datagram.getLength());
            if (packet == null) {
                continue;
            }
            received.add(new Received(packet));
            if (packet instanceof IdentifyPacket) {
                lastAsker = datagram.getSocketAddress();
                announce();
            }
        }
    }

    /** Sends the HELLO to whoever sent the last IDENTIFY. */
    public void announce() {
        byte[] data = hello.createPacketBuffer();
        try {
            socket.send(new DatagramPacket(data, data.length, lastAsker));
        } catch (Exception ignore) {
        }
    }

    /** The next packet of the given class received, or null after the timeout. */
    public Received await(Class<? extends CogNamerPacket> kind, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        for (long left = timeoutMillis; left > 0; left = end - System.currentTimeMillis()) {
            Received next = received.poll(left, TimeUnit.MILLISECONDS);
            if (next != null && next.kind == kind) {
                return next;
            }
        }
        return null;
    }

    @Override
    public void close() {
        socket.close();
    }
}
