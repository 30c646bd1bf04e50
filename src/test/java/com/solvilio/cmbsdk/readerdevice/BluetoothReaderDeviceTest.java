package com.solvilio.cmbsdk.readerdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.solvilio.cmbsdk.EthernetReaderTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;

import com.solvilio.cmbsdk.enums.ConnectionState;
import com.solvilio.cmbsdk.enums.DataManDeviceClass;
import com.solvilio.cmbsdk.enums.Symbology;
import com.solvilio.cmbsdk.exceptions.LoginFailedException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.DmccReaderStandIn;

/** A DataMan reader over Bluetooth: the stand-in serves the shadow RFCOMM socket of a bonded device. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothReaderDeviceTest {

    private DmccReaderStandIn reader;
    private ReaderDevice device;
    /**
     * Copy-on-write lists, because callbacks append from other threads while the test polls and
     * reads them.
     */
    private final List<Object> completions = new CopyOnWriteArrayList<>();
    private final List<ConnectionState> states = new CopyOnWriteArrayList<>();
    private final List<ReadResults> results = new CopyOnWriteArrayList<>();
    /**
     * Records "ok" or the error itself, so each test asserts on the first entry.
     */
    private final ReaderDevice.OnConnectionCompletedListener completed = (d, error) -> completions.add(error == null ? "ok" : error);

    private void connect(String readerPassword) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothDevice bt = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(bt).setBondState(BluetoothDevice.BOND_BONDED);
        ShadowBluetoothSocket socket = shadowOf(bt.createRfcommSocketToServiceRecord(UUID.randomUUID()));
        reader = new DmccReaderStandIn(readerPassword, "DM8700", "Reader-7", "6.1.4", 64);
        // the host's writes reach the reader at once (a pipe wakes its reader only on flush)
        PipedInputStream sink = new PipedInputStream();
        socket.setOutputStream(new PipedOutputStream(sink) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                super.write(b, off, len);
                flush();
            }
        });
        reader.start(sink, socket.getInputStreamFeeder());

        device = ReaderDevice.getBluetoothReaderDevice(app, bt);
        device.setReaderDeviceListener(new ReaderDevice.ReaderDeviceListener() {
            @Override
            public void onConnectionStateChanged(ReaderDevice readerDevice) {
                states.add(readerDevice.getConnectionState());
            }

            @Override
            public void onReadResultReceived(ReaderDevice readerDevice, ReadResults readResults) {
                results.add(readResults);
            }

            @Override
            public void onAvailabilityChanged(ReaderDevice readerDevice) { }
        });
        device.connect(completed);
        // Waits for the callback whether it reports success or failure, so
        // wrongPasswordFailsWithLoginFailed can inspect the error.
        await(() -> !completions.isEmpty());
    }

    @After
    public void tearDown() throws Exception {
        // The null checks cover tests that failed before connect assigned these.
        if (device != null) device.disconnect();
        if (reader != null) reader.close();
    }

    @Test
    public void connectsAsBluetoothDeviceAndDisconnects() throws Exception {
        connect("");
        assertEquals("ok", completions.get(0));
        assertEquals(ConnectionState.Connected, device.getConnectionState());
        assertEquals(DataManDeviceClass.Bluetooth, device.getDeviceClass());

        device.disconnect();
        // Waiting on the recorded states catches the Disconnected change even if it has already
        // happened.
        await(() -> states.contains(ConnectionState.Disconnected));
        assertEquals(ConnectionState.Disconnected, device.getConnectionState());
    }

    @Test
    public void getAnswersWhatSetStored() throws Exception {
        connect("");
        List<String> answers = new CopyOnWriteArrayList<>();
        device.getDataManSystem().sendCommand("SET DECODER.MAX-TO-READ 2",
                (s, set) -> s.sendCommand("GET DECODER.MAX-TO-READ", (s2, get) -> answers.add(get.getPayLoad())));
        await(() -> !answers.isEmpty());
        assertEquals("2", answers.get(0));
    }

    @Test
    public void startScanningBringsTheCodeTheReaderSees() throws Exception {
        connect("");
        reader.see(Symbology.C128.getName(), "BT-0001");
        device.startScanning();
        await(() -> results.size() == 1);
        reader.see(Symbology.QR.getName(), "BT-0002");
        device.startScanning();
        await(() -> results.size() == 2);

        assertEquals("BT-0001", results.get(0).getResultAt(0).getReadString());
        assertEquals(Symbology.C128, results.get(0).getResultAt(0).getSymbology());
        assertEquals("BT-0002", results.get(1).getResultAt(0).getReadString());
        assertEquals(Symbology.QR, results.get(1).getResultAt(0).getSymbology());
    }

    @Test
    public void setSymbologyEnabledReachesTheReader() throws Exception {
        connect("");
        List<Object> done = new CopyOnWriteArrayList<>();
        device.setSymbologyEnabled(Symbology.DATAMATRIX, true, (d, symbology, enabled, error) -> done.add(error == null ? "ok" : error));
        await(() -> !done.isEmpty());
        assertEquals("ok", done.get(0));
        assertEquals("ON", reader.param(Symbology.DATAMATRIX.getDMCC()));
    }

    @Test
    public void wrongPasswordFailsWithLoginFailed() throws Exception {
        connect("secret");
        // The completion carries the LoginFailedException, and the device ends up Disconnected.
        assertTrue(completions.get(0) instanceof LoginFailedException);
        assertEquals(ConnectionState.Disconnected, device.getConnectionState());
    }

    @Test
    public void readerClosingTheLinkDisconnects() throws Exception {
        connect("");
        reader.close();
        await(() -> states.contains(ConnectionState.Disconnected));
        assertEquals(ConnectionState.Disconnected, device.getConnectionState());
    }
}
