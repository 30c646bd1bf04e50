/*
 * Connects to a device attached as a USB accessory by opening its file descriptor through
 * UsbManager and wrapping it in blocking file streams. openStream writes a CR LF as a first probe,
 * then pauses one second before reporting the elapsed time. close queues a SESSION.CLOSE command
 * on the base class's writer executor and then calls the base close. Reads and writes go straight
 * to the streams, and a read failure comes back as -1.
 */
package com.solvilio.cmbsdk;

import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import com.solvilio.cmbsdk.enums.SystemConnectorState;
import com.solvilio.cmbsdk.exceptions.NoAccessoryDeviceException;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.RejectedExecutionException;

/**
 * This class is responsible for communication with a mobile device using a USB connection.
 */
class MXUsbAccessoryConnector extends AbstractSystemConnector
{
    private final UsbAccessory accessory;
    private final UsbManager usbManager;

    private ParcelFileDescriptor accessoryDescriptor;
    private FileInputStream inputStream;
    private FileOutputStream outputStream;

    /**
     * Instantiates a new connector to a device attached over USB to this device.
     * @param accessory The accessory representing the device.
     * @param usbManager The UsbManager that controls the connection.
     */
    MXUsbAccessoryConnector(UsbManager usbManager, UsbAccessory accessory)
    {
        this.usbManager = usbManager;
        this.accessory = accessory;
        log("MXUsbAccessoryConnection", "Created");
    }

    @Override
    protected boolean login(String userName, String password, int connectTimeout)
    {
        return true;
    }

    @Override
    protected int openStream(int connectTimeout) throws NoAccessoryDeviceException, IOException
    {
        long startTime = System.currentTimeMillis();
        // openAccessory returns null when the accessory cannot be opened, which is turned into an
        // IOException.
        accessoryDescriptor = usbManager.openAccessory(accessory);
        if (accessoryDescriptor == null)
        {
            log("MXUsbAccessoryConnection.connect", "Failed to open accessory");
            throw new IOException("Failed to open Accessory");
        }

        // checkError throws an IOException if the descriptor reports an error.
        accessoryDescriptor.checkError();
        FileDescriptor fileDescriptor = accessoryDescriptor.getFileDescriptor();

        if (!fileDescriptor.valid())
        {
            log("MXUsbAccessoryConnection.connect", "Failed to open accessory (fd invalid)");

            throw new IOException("Failed to open Accessory");
        }

        inputStream = new FileInputStream(fileDescriptor);
        outputStream = new FileOutputStream(fileDescriptor);

        try
        {
            // If this first write fails, no device is listening, and the failure is reported as
            // NoAccessoryDeviceException instead of a plain IOException.
            byte[] buf = {'\r', '\n'};
            outputStream.write(buf);
        }
        catch (IOException readException)
        {
            throw new NoAccessoryDeviceException(readException.getMessage(), readException);
        }

        try
        {
            // An interrupt ends the pause early and sets the flag again, but the open still counts
            // as successful.
            Thread.sleep(1000);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }

        return (int) (System.currentTimeMillis() - startTime);
    }


    @Override
    public void close()
    {
        // Only an open connector sends the close command; other states go nowhere, not even to the
        // base close.
        if(state != SystemConnectorState.Open) return;

        if( writerExecutor != null
                && !writerExecutor.isShutdown() )
        {
            try
            {
                // Rejection is ignored, covering an executor shut down between the check and this
                // call.
                writerExecutor.execute( new SessionCloseRunnable() );
            }
            catch ( RejectedExecutionException e )
            {
            }
        }

        super.close();
    }

    @Override
    protected void closeStream() throws IOException
    {
        try
        {
            if (outputStream != null)
                outputStream.flush();
        }
        catch (IOException e)
        {
        }

        if( outputStream != null )
            outputStream.close();

        if( inputStream != null )
            inputStream.close();

        if( accessoryDescriptor != null )
            accessoryDescriptor.close();
    }

    @Override
    protected int readStream(byte[] buffer, int offset, int count, int timeout)
    {
        if( inputStream != null )
        {
            try
            {
                // Blocks until bytes arrive; the timeout argument is not used.
                return inputStream.read(buffer, offset, count);
            }
            catch ( IOException e )
            {
                return -1;
            }
        }

        return -1;
    }

    @Override
    protected void writeStream(byte[] buffer, int offset, int count) throws IOException
    {
        if (outputStream != null)
            outputStream.write(buffer, offset, count);
    }

    private class SessionCloseRunnable implements Runnable
    {
        @Override
        public void run()
        {
            synchronized( MXUsbAccessoryConnector.this )
            {
                // The compare-and-set lets only one SESSION.CLOSE be sent; if the write fails, the
                // flag is cleared so a later close can try again.
                if ( abortRequested.compareAndSet(false, true))
                {
                    String message = "||;1>SESSION.CLOSE\r\n";
                    byte[] messageBytes = message.getBytes();
                    try
                    {
                        write(messageBytes, 0, messageBytes.length);
                    }
                    catch (Exception e)
                    {
                        abortRequested.set(false);
                        log("SessionClosingRunnable.run", "Failed to write session.close. disconnecting");
                    }
                }
            }
        }
    }
}
