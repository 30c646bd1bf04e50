/*
 * Stands for the outside "MX Connect" service app (its MXConnectService), which can't be had here.
 * It speaks the app's Messenger protocol: 100 registers the client (replyTo) and is answered 1001
 * connected when an MX device is attached, else 1005 failed; 102 carries the device's DMCC bytes
 * ("data") both ways; 103 brings the host's battery percentage; 101 disconnects. The attached MX
 * device is a DmccReaderStandIn, reached over a pair of streams.
 */
package standin;

import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

public class MxConnectServiceStandIn extends Handler {

    private final DmccReaderStandIn device;   // null: no MX device attached
    private Messenger client;
    private PipedOutputStream toDevice;
    private volatile int batteryPercentage = -1;
    private volatile Boolean fullDisconnect;

    public MxConnectServiceStandIn(DmccReaderStandIn device) {
        super(Looper.getMainLooper());
        this.device = device;
    }

    /** What binding to the service gives a client. */
    public IBinder binder() {
        return new Messenger(this).getBinder();
    }

    /** The last battery percentage a client reported, or -1. */
    public int batteryPercentage() {
        return batteryPercentage;
    }

    /** The full_disconnect flag of the last 101 message, or null if none came. */
    public Boolean fullDisconnect() {
        return fullDisconnect;
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle data = msg.getData();
        try {
            switch (msg.what) {
                case 100:
                    client = msg.replyTo;
                    if (device == null) {
                        send(1005, null);
                        return;
                    }
                    PipedInputStream in = new PipedInputStream(65536);
                    toDevice = new PipedOutputStream(in);
                    device.start(in, new ClientStream());
                    send(1001, null);
                    break;
                case 102:
                    if (toDevice != null) {
                        toDevice.write(data.getByteArray("data"));
                        toDevice.flush();
                    }
                    break;
                case 103:
                    batteryPercentage = data.getInt("battery_percentage");
                    break;
                case 101:
                    fullDisconnect = data.getBoolean("full_disconnect");
                    if (toDevice != null) toDevice.close();
                    toDevice = null;
                    client = null;
                    break;
                default:
                    super.handleMessage(msg);
            }
        } catch (IOException e) {
            // the device link broke
            toDevice = null;
            try {
                send(1002, null);
            } catch (RemoteException ignored) {
            }
        } catch (RemoteException e) {
            client = null;
        }
    }

    private void send(int what, byte[] bytes) throws RemoteException {
        Messenger to = client;
        if (to == null) return;
        Message msg = Message.obtain(null, what);
        if (bytes != null) {
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", bytes);
            msg.setData(bundle);
        }
        to.send(msg);
    }

    /** The device's bytes, sent to the client as 102 messages. */
    private class ClientStream extends OutputStream {
        @Override
        public void write(int b) throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            try {
                send(102, java.util.Arrays.copyOfRange(b, off, off + len));
            } catch (RemoteException e) {
                throw new IOException(e);
            }
        }
    }
}
