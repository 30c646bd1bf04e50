/*
 * Connects to a system through a separate service app over Android Messenger IPC. openStream
 * starts and binds the service, then blocks until the service replies with a connected message or
 * the timeout passes. Binding leads to onServiceConnected, which creates the Messenger pair and
 * registers this app's package name with the service. Outgoing bytes go to the service as data
 * messages. Incoming bytes arrive on IncomingMessageHandler, are appended to receiveBuffer and
 * wake readStream, which copies them out from readOffset. terminate sets readOffset to -1 and
 * wakes both waits, so readers see the stream as ended.
 */
package com.solvilio.cmbsdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.solvilio.cmbsdk.exceptions.MXConnectException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * Handles communication through the MX Connect service. For internal use.<br>
 */
class MXConnectServiceConnector extends AbstractSystemConnector
{
    /**
     * Monitor for openStream's wait, notified by a connect reply (1001), a fail reply (1005) or
     * terminate.
     */
    private final Object connectLock = new Object();
    /**
     * Readers wait on this monitor; it is notified after incoming data is appended and by
     * terminate.
     */
    private final Object readLock = new Object();
    private Messenger serviceMessenger;
    private Messenger replyMessenger;
    private boolean serviceBound = false;
    /**
     * Volatile because the handler thread writes it while openStream and closeStream read it
     * outside any lock.
     */
    private volatile boolean connected = false;
    private Context context = null;
    /**
     * Holds bytes received but not yet read, and also guards readOffset; it starts at 65536 bytes
     * of capacity and grows as needed.
     */
    private ByteArrayOutputStream receiveBuffer = new ByteArrayOutputStream(65536);
    /**
     * Index in receiveBuffer of the next unread byte; -1 marks a terminated connection, and
     * readStream then returns -1.
     */
    private int readOffset = 0;
    /**
     * Sent with the close message as "full_disconnect".
     */
    private boolean fullDisconnect = false;

    /**
     * Instantiates a new Mx connect system connection.
     *
     * @param context the context
     * @param fullDisconnect the full disconnect // Whether to keep connection to server alive or really disconnect
     */
    MXConnectServiceConnector(Context context, boolean fullDisconnect)
    {
        this.context = context;
        this.fullDisconnect = fullDisconnect;
    }

    @Override
    protected boolean login(String userName, String password, int connectTimeout)
    {
        return true;
    }

    @Override
    protected int openStream(int connectTimeout) throws MXConnectException
    {
        long startTime = System.currentTimeMillis();
        log("MXConnectServiceConnector.connectImpl", "timeout=" + connectTimeout);
        // A timeout of 0 becomes 15000 ms, because Object.wait(0) would block with no limit.
        if (connectTimeout == 0)
            connectTimeout = 15000;

        // Clears the previous session's leftover bytes and the -1 set by terminate, so reads can
        // succeed again after a reconnect.
        synchronized (receiveBuffer)
        {
            readOffset = 0;
            receiveBuffer.reset();
        }

        ComponentName componentName = new ComponentName(MXHelper.getMXConnectApplicationId(this.context), "com.solvilio.mxconnect.service.MXConnectService");
        Intent serviceIntent = new Intent();
        serviceIntent.setComponent(componentName);
        ComponentName service;
        try
        {
            // From Android 8.0 (O) on, startForegroundService is the call for starting a service
            // from an app that may be in the background.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                service = context.startForegroundService(serviceIntent);
            }
            else
            {
                service = context.startService(serviceIntent);
            }
            // A null component name means no matching service was found to start.
            if (service == null)
            {
                throw new MXConnectException("Unable to start service, please check, whether MXConnect app is installed on your device.");
            }
            // Bind to the service
            context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            log("MXConnectServiceConnector.connectImpl", "Service bound");

            synchronized (connectLock)
            {
                // Checking the flag under the lock that the handler also uses to set it means a
                // reply that came before this point isn't missed and waited for in vain.
                if (!connected)
                {
                    // The wait can also end on a fail reply or on terminate, both of which leave
                    // connected false, so the check below decides the outcome.
                    connectLock.wait(connectTimeout);
                }
            }
            if (!connected)
            {
                String msg = "Connection has failed: The device might be busy or offline.";
                log("MXConnectServiceConnector.connectImpl", msg);
                throw new MXConnectException("The device might be busy or offline.");
            }
        }
        catch (InterruptedException e)
        {
            // An interrupt is logged and reported as a failed open; the finally block still
            // unbinds if not connected.
            log("connectImpl", "Interrupted: " + e.getMessage());
            Thread.currentThread().interrupt();
            throw new MXConnectException("Connection has been interrupted.");
        }
        catch (MXConnectException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new MXConnectException("An unknown error is occurred while connecting via MX Connect. Please make sure that you have the latest version of MX Connect installed.");
        }
        finally
        {
            // Any failed or interrupted open unbinds here, so no binding is left behind after an
            // exception.
            if (!connected)
            {
                unbindService();
            }
        }

        // Returns the time the open took, in milliseconds.
        return (int) (System.currentTimeMillis() - startTime);
    }

    @Override
    protected void closeStream() throws MXConnectException
    {
        if (serviceBound)
        {
            log("MXConnectServiceConnector.disconnectImpl", "");
            // Message 101 asks the service to disconnect this package; replyTo lets the service
            // answer on this connector's handler.
            Message msgToService = Message.obtain(null, 101, 0, 0);
            msgToService.replyTo = replyMessenger;
            Bundle bundle = new Bundle();
            bundle.putString("package_name", context.getApplicationContext().getPackageName());
            bundle.putBoolean("full_disconnect", fullDisconnect);
            msgToService.setData(bundle);
            try
            {
                serviceMessenger.send(msgToService);
            }
            catch (Exception e)
            {
                throw new MXConnectException(e.getMessage());
            }
            finally
            {
                // If the service already reported a disconnect (1002), the handler has unbound and
                // cleared connected, so unbinding is skipped here.
                if (connected)
                    unbindService();
                // Marks the stream as ended and wakes any blocked reader, even if sending the
                // close message failed.
                terminate();
            }
        }
    }

    @Override
    protected int readStream(byte[] buffer, int offset, int count, int timeout)
    {
        if (count == 0)
            return 0;

        log("MXConnectServiceConnector.readImpl", "timeout=" + timeout);
        try
        {
            // The loop returns only when data is read, the connector is terminated, or the thread
            // is interrupted; a wait that times out just checks the buffer again.
            for (; ; )
            {
                synchronized (readLock)
                {
                    // Lock order is readLock, then receiveBuffer; the handler takes them one after
                    // the other, never nested, so the two can't deadlock.
                    synchronized (receiveBuffer)
                    {
                        if (readOffset == -1)
                            return -1;

                        int readLen = readBufferedData(buffer, offset, count);
                        if (readLen > 0)
                        {
                            log("MXConnectServiceConnector.readImpl", "ReadLen " + readLen);
                            return readLen;
                        }
                    }

                    // readLock is held from the buffer check until wait releases it, so the
                    // handler's notify can't fall between the two and be lost.
                    readLock.wait(timeout);
                }
            }
        }
        catch (InterruptedException e)
        {
            return -1;
        }
    }

    @Override
    protected void writeStream(byte[] buffer, int offset, int count) throws IOException, InterruptedException
    {

        Bundle bundle = new Bundle();
        int totalMessageLength = offset + count;
        // Copies only when the slice is not the whole array: for a 10-byte buffer with offset 2
        // and count 5, bytes 2 to 6 are sent, while offset 0 with count 10 sends the array itself.
        byte[] bytesToSend = (offset != 0 || totalMessageLength < buffer.length) ? Arrays.copyOfRange(buffer, offset, totalMessageLength) : buffer;
        bundle.putByteArray("data", bytesToSend);
        try
        {
            // Data goes out as message 102, the same id the handler reads incoming data from.
            sendMessage(102, bundle);
        }
        catch (Exception e)
        {
            throw new IOException("Failed to send IPC message");
        }
        // Pauses 1 ms after every write; an interrupt during the pause propagates as
        // InterruptedException.
        Thread.sleep(1);
    }

    /**
     * Sends the battery percentage to the MX Connect service.
     *
     * @param batteryPercentage integer specifying battery percentage
     */
    protected void sendBatteryPercentage(int batteryPercentage)
    {
        // Any send failure is ignored, so a missing service or an unbound connector doesn't stop
        // the caller.
        Bundle bundle = new Bundle();
        bundle.putInt("battery_percentage", batteryPercentage);
        try
        {
            sendMessage(103, bundle);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Sends a message to the connected MX Connect Server
     *
     * @param id message ID to be sent
     */
    private void sendMessage(int id, Bundle bundle) throws RemoteException
    {
        Message msg = Message.obtain(null, id);

        if (bundle != null)
            msg.setData(bundle);

        try
        {
            serviceMessenger.send(msg);
        }
        catch (RemoteException e)
        {
            log("sendMessageToServer", "Failed to send message to remote " + e.getMessage());
            throw e;
        }
    }

    private static class IncomingMessageHandler extends Handler
    { // Handler of incoming messages from service.

        /**
         * Weak, so a pending message doesn't keep the connector alive; once it is collected,
         * incoming messages are ignored.
         */
        private WeakReference connectorRef;

        public IncomingMessageHandler(MXConnectServiceConnector connector)
        {
            connectorRef = new WeakReference(connector);

        }

        @Override
        public void handleMessage(android.os.Message msg)
        {
            MXConnectServiceConnector connector = (MXConnectServiceConnector) connectorRef.get();
            if (connector == null)
            {
                return;
            }

            switch (msg.what)
            {
                // Connected reply: sets the flag and wakes openStream.
                case 1001:
                    synchronized (connector.connectLock)
                    {
                        connector.connected = true;
                        connector.connectLock.notify();
                    }
                    break;

                // Failure reply: wakes openStream with connected still false, which makes it
                // throw.
                case 1005:
                    connector.log("MXConnectServiceConnector.handleMessage", "Connection failed");
                    synchronized (connector.connectLock)
                    {
                        connector.connected = false;
                        connector.connectLock.notify();
                    }
                    break;

                // The service reported a disconnect: unbind and end the stream for readers.
                case 1002:
                    connector.log("MXConnectServiceConnector.handleMessage", "disconnected");
                    connector.unbindService();
                    connector.terminate();
                    break;

                case 102:
                    byte[] messageData = msg.getData().getByteArray("data");

                    // Appended under the buffer lock so readBufferedData never sees a half-written
                    // state; if the bundle has no data, the write fails, the failure is logged,
                    // and readers are still notified.
                    synchronized (connector.receiveBuffer)
                    {
                        try
                        {
                            connector.receiveBuffer.write(messageData);
                        }
                        catch (Exception e)
                        {
                            connector.log("MXConnectServiceConnector.handleMessage MESSAGE_ID_DATA", "Error " + e.getMessage());
                        }
                    }

                    if (messageData != null)
                        connector.log("MXConnectServiceConnector.handleMessage", "Read data len: " + messageData.length);

                    synchronized (connector.readLock)
                    {
                        connector.readLock.notify();
                    }
                    break;

                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Service connection - Establish connection with the MXConnect service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            serviceBound = true;
            serviceMessenger = new Messenger(service);
            // The reply handler has to exist before registerEventReceiver, because the
            // registration message carries it as replyTo.
            replyMessenger = new Messenger(new IncomingMessageHandler(MXConnectServiceConnector.this));
            registerEventReceiver();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceMessenger = null;
            serviceBound = false;
            // Losing the service ends the stream just as an explicit disconnect does.
            terminate();
        }
    };

    private void terminate()
    {
        log("MXConnectServiceConnector.terminate", "");
        connected = false;
        synchronized (receiveBuffer)
        {
            // Pending and later reads return -1 until openStream resets the offset.
            readOffset = -1;
        }

        synchronized (readLock)
        {
            readLock.notify();
        }

        synchronized (connectLock)
        {
            connectLock.notify();
        }
    }

    private void unbindService()
    {
        if (serviceConnection != null)
        {
            try
            {
                context.unbindService(serviceConnection);
            }
            catch (Exception e)
            {
            }
            log("unbindService", "Service unbound");
        }
        serviceBound = false;
    }

    /**
     * The caller must hold the receiveBuffer lock. Example: with 10 bytes buffered, readOffset 4
     * and count 8, toRead is 6, readOffset reaches 10, and the buffer is reset to empty with
     * offset 0. With an empty buffer it returns 0 and the caller waits.
     */
    private int readBufferedData(byte[] buffer, int offset, int count)
    {
        // toByteArray copies the whole buffer on every call, including bytes already read.
        byte[] tmpBuf = receiveBuffer.toByteArray();
        int toRead = (readOffset + count > tmpBuf.length) ? tmpBuf.length - readOffset : count;

        System.arraycopy(tmpBuf, readOffset, buffer, offset, toRead);
        readOffset += toRead;

        if (readOffset >= tmpBuf.length)
        {
            receiveBuffer.reset();
            readOffset = 0;
        }

        return toRead;
    }

    private void registerEventReceiver()
    {
        // Message 100 registers this package with the service so its replies come to
        // replyMessenger.
        Message msgToService = Message.obtain(null, 100, 0, 0);
        msgToService.replyTo = replyMessenger;
        Bundle bundle = new Bundle();
        bundle.putString("package_name", context.getApplicationContext().getPackageName());
        msgToService.setData(bundle);
        try
        {
            serviceMessenger.send(msgToService);
        }
        catch (Exception e)
        {
            log("registerEventReceiver", "Failed to send message " + e.getMessage());
        }
    }
}
