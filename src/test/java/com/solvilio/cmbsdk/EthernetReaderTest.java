package com.solvilio.cmbsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solvilio.cmbsdk.enums.ConnectionState;
import com.solvilio.cmbsdk.enums.DataManDeviceClass;
import com.solvilio.cmbsdk.enums.ReadStringEncoding;
import com.solvilio.cmbsdk.enums.ResultType;
import com.solvilio.cmbsdk.enums.Symbology;
import com.solvilio.cmbsdk.exceptions.LoginFailedException;
import com.solvilio.cmbsdk.readerdevice.ReadResults;
import com.solvilio.cmbsdk.readerdevice.ReaderDevice;
import com.solvilio.cmbsdk.resultcollector.ComplexResult;
import com.solvilio.cmbsdk.resultcollector.ResultCollector;
import com.solvilio.cmbsdk.resultcollector.SimpleResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import standin.DmccReaderStandIn;

/** A DataMan reader over Ethernet: the stand-in listens on 127.0.0.1 at a port of its own. */
@RunWith(RobolectricTestRunner.class)
public class EthernetReaderTest {

    private final DmccReaderStandIn reader = new DmccReaderStandIn("", "DM8072", "Dock-7", "6.1.4", 80);
    /**
     * Holds the strings "connected" and "disconnected", or the error object itself, in arrival
     * order; it is copy-on-write so listeners can append from other threads while a test reads it.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private DataManSystem system;
    private int port;

    /** Runs the main looper until done; the reader tests share it. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 1500 rounds of idling plus a 10 ms sleep, roughly 15 seconds, after which the
        // final assertion fails if the condition still does not hold.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Before
    public void setUp() throws Exception {
        port = reader.serveTcp();
        attach(DataManSystem.createDataManSystemOverEthernet(InetAddress.getByName("127.0.0.1"), port));
    }

    /**
     * attach replaces this.system, so a test that attaches a second system leaves the first
     * unconnected and tearDown disconnects only the second.
     */
    private void attach(DataManSystem system) {
        this.system = system;
        system.setOnConnectedListener(s -> events.add("connected"));
        system.setOnDisconnectedListener(s -> events.add("disconnected"));
        // Errors are added as the exception object, which lets the login test check its type with
        // instanceof.
        system.setOnConnectionErrorListener((s, e) -> events.add(e));
    }

    @After
    public void tearDown() throws Exception {
        system.disconnect();
        reader.close();
    }

    private void connect() throws InterruptedException {
        system.connect();
        await(() -> events.contains("connected"));
    }

    @Test
    public void connectsAsNetworkDeviceAndDisconnects() throws Exception {
        connect();
        assertEquals(ConnectionState.Connected, system.getConnectionState());
        assertEquals(DataManDeviceClass.Network, system.getDeviceClass());

        system.disconnect();
        await(() -> events.contains("disconnected"));
        assertEquals(ConnectionState.Disconnected, system.getConnectionState());
    }

    @Test
    public void getAnswersWhatSetStored() throws Exception {
        connect();
        List<DmccResponse> answers = new CopyOnWriteArrayList<>();
        // The GET is sent from the SET's reply callback, so it goes out only after the SET has
        // been answered.
        system.sendCommand("SET DECODER.MAX-TO-READ 3",
                (s, set) -> s.sendCommand("GET DECODER.MAX-TO-READ", (s2, get) -> answers.add(get)));
        await(() -> !answers.isEmpty());
        assertEquals("3", answers.get(0).getPayLoad());
    }

    private final List<ReadResults> results = new CopyOnWriteArrayList<>();
    /**
     * Parses each complex result with no parser, automatic encoding and the Network device class.
     * A checked exception is rethrown unchecked because the listener method cannot throw one.
     */
    private final ResultCollector.ResultCollectorListener collected = new ResultCollector.ResultCollectorListener() {
        @Override
        public void onComplexResultArrived(ComplexResult complexResult) {
            try {
                results.add(ReadResults.parse(complexResult, ReaderDevice.ResultParser.NONE, ReadStringEncoding.AUTO, DataManDeviceClass.Network));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void onSimpleResultDropped(SimpleResult simpleResult) { }
    };

    @Test
    public void triggerBringsTheCodeTheReaderSees() throws Exception {
        // The same result types are given to both the system and the collector, before connecting.
        EnumSet<ResultType> types = EnumSet.of(ResultType.READ_XML, ResultType.XML_CONTENT);
        system.setResultTypes(types);
        new ResultCollector(system, types, Executors.newSingleThreadExecutor()).setResultCollectorListener(collected);
        connect();

        reader.see(Symbology.QR.getName(), "ETH-0001");
        system.sendCommand("TRIGGER ON");
        await(() -> results.size() == 1);
        reader.see(Symbology.DATAMATRIX.getName(), "ETH-0002");
        system.sendCommand("TRIGGER ON");
        await(() -> results.size() == 2);

        assertEquals("ETH-0001", results.get(0).getResultAt(0).getReadString());
        assertEquals(Symbology.QR, results.get(0).getResultAt(0).getSymbology());
        assertEquals("ETH-0002", results.get(1).getResultAt(0).getReadString());
        assertEquals(Symbology.DATAMATRIX, results.get(1).getResultAt(0).getSymbology());
    }

    @Test
    public void replyBeforeTheWriteReturnsFindsItsCommand() throws Exception {
        // each write of the host returns long after the reader has answered it
        attach(new DataManSystem(new EthernetConnector(InetAddress.getByName("127.0.0.1"), port) {
            @Override
            protected void writeStream(byte[] buffer, int offset, int length) throws IOException {
                super.writeStream(buffer, offset, length);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        }));
        system.connect();
        await(() -> !events.isEmpty());
        assertEquals("connected", events.get(0));
    }

    @Test
    public void wrongPasswordFailsWithLoginFailed() throws Exception {
        // With the wrong password the first event must be a LoginFailedException, and the system
        // must end up disconnected.
        system.connect("admin", "wrong");
        await(() -> !events.isEmpty());
        assertTrue(events.get(0) instanceof LoginFailedException);
        assertEquals(ConnectionState.Disconnected, system.getConnectionState());
    }

    @Test
    public void readerClosingTheLinkDisconnects() throws Exception {
        connect();
        // The link is closed from the reader's side, which must still produce the disconnected
        // callback and state.
        reader.close();
        await(() -> events.contains("disconnected"));
        assertEquals(ConnectionState.Disconnected, system.getConnectionState());
    }
}
