/*
 * Opens, reads, writes and closes an RFCOMM serial link to one paired Bluetooth device, serving as
 * the stream layer beneath AbstractSystemConnector. openStream creates the socket, arms a Timer
 * whose task closes the socket once the timeout passes, and retries connect under the shared lock.
 * closeStream takes the same lock and clears the timer, so a close that arrives during an open
 * stops the retry loop. Once connected, readStream and writeStream go straight to the socket's
 * streams, and getState reports Closed whenever the socket is absent or not connected.
 */
package com.solvilio.cmbsdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.solvilio.cmbsdk.enums.SystemConnectorState;
import com.solvilio.cmbsdk.exceptions.BTDeviceNotPairedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

class BluetoothConnector extends AbstractSystemConnector {

    static final private UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); // Standard SerialPortService ID
    private final BluetoothDevice device;
    private BluetoothSocket socket;

    private InputStream inputStream;
    private OutputStream outputStream;

    /**
     * Non-null only while openStream is connecting. cancelTimeoutTimer resets it to null, and the
     * connect loop treats null as the signal to stop retrying.
     */
    private Timer timeoutTimer;

    public BluetoothConnector(BluetoothDevice device) {
        this.device = device;
    }

    private void cancelTimeoutTimer() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    /**
     * Closing the socket from the timer thread makes a connect() blocked on another thread fail,
     * so the retry loop cannot run on past the timeout. The weak reference lets the socket be
     * collected if the task outlives it; in that case run does nothing.
     */
    private static class ConnectTimeoutTask extends TimerTask {
        private final WeakReference socketRef;

        ConnectTimeoutTask(BluetoothSocket socket) {
            socketRef = new WeakReference(socket);
        }

        @Override
        public void run() {
            BluetoothSocket s = (BluetoothSocket)socketRef.get();
            if (s != null) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    protected int openStream(int connectionTimeout) throws BTDeviceNotPairedException, IOException {
        final long start = System.currentTimeMillis();
        int timeout = connectionTimeout;
        // An ongoing device scan slows down RFCOMM connection attempts, so discovery is cancelled
        // before connecting.
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();

        if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
            throw new BTDeviceNotPairedException("Please make sure that bluetooth device is paired");
        }
        socket = device.createRfcommSocketToServiceRecord(SPP_UUID);

        timeoutTimer = new Timer();
        TimerTask socketTimeoutTask = new ConnectTimeoutTask(socket);
        timeoutTimer.schedule(socketTimeoutTask, timeout);

        // connect() is retried until the timeout elapses; if the socket is still not connected
        // afterwards, an IOException is thrown.
        while (System.currentTimeMillis() - start < timeout) {
            // Each attempt runs under the lock. A null timer here means closeStream has already
            // run, so the loop exits without connecting.
            synchronized (lock) {
                if (timeoutTimer == null) {
                    break;
                }
                try {
                    socket.connect();
                    break;
                } catch (IOException e) { // retry until the timeout elapses
                }
            }
        }

        // The loop can end by success, by timeout or by a close. In every case the timer is
        // stopped here, and isConnected then decides the outcome. A socket that failed to connect
        // is closed before the IOException is thrown.
        cancelTimeoutTimer();
        if (!socket.isConnected()) {
            socket.close();
            throw new IOException("Unable to connect to bluetooth device");
        }
        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();

        // The elapsed time is measured from the same start as the retry loop. For example, a
        // connect that succeeds 850 ms in returns 850.
        final long connectionTime = System.currentTimeMillis() - start;
        return (int)connectionTime;
    }

    @Override
    protected void closeStream() throws IOException {
        // Uses the same lock as the connect loop, so closing waits for any connect attempt in
        // progress. Its cancelTimeoutTimer call then ends the retry loop.
        synchronized (lock) {
            // Flush failures are swallowed so that the streams and the socket still get closed.
            // Failures while closing them propagate.
            try {
                if (outputStream != null) {
                    outputStream.flush();
                }
            } catch (IOException ignored) {
            }
            if (outputStream != null) {
                outputStream.close();
            }

            if (inputStream != null) {
                inputStream.close();
            }

            if (socket != null) {
                socket.close();
            }
            cancelTimeoutTimer();
        }
    }

    @Override
    public SystemConnectorState getState() {
        return socket != null && socket.isConnected() ? super.getState() : SystemConnectorState.Closed;
    }

    @Override
    protected int readStream(byte[] b, int off, int len, int timeout) {
        // Any IOException is reported as -1, the same value returned for end of stream and for a
        // connector with no open stream.
        if (inputStream != null) {
            try {
                return inputStream.read(b, off, len);
            } catch (IOException e) {
                return -1;
            }
        }

        return -1;
    }

    @Override
    protected void writeStream(byte[] b, int off, int len) throws IOException {
        // Writes are dropped without error when no stream is open. Write errors propagate to the
        // caller.
        if (outputStream != null) {
            outputStream.write(b, off, len);
        }
    }
}
