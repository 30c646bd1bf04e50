/*
 * Drives an MX device over a USB CDC pair: the communication interface's index is used for class
 * control requests, and the data interface's bulk IN and OUT endpoints carry the byte stream.
 * openStream must run first. It finds the endpoints, opens the device, force-claims the data
 * interface, clears any halt on both bulk endpoints and raises DTR, with all of these control
 * transfers sharing one timeout budget. readStream and writeStream then use the stored connection,
 * and closeStream lowers DTR, releases the interface and closes under the inherited lock. login
 * returns true without checking credentials.
 */
package com.solvilio.cmbsdk;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

/**
 * Connector that talks directly over USB (CDC communication and data interfaces)
 * to an MX series device.
 */
class MxUsbConnector extends AbstractSystemConnector {
    private final UsbManager usbManager;
    private final UsbDevice usbDevice;
    /**
     * Interface position found by findEndpoints and passed as wIndex to the CDC class requests; it
     * stays 0 if no class 2 interface exists.
     */
    private int controlInterfaceIndex;
    private UsbInterface dataInterface;
    private UsbDeviceConnection connection;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;

    MxUsbConnector(UsbManager usbManager, UsbDevice usbDevice)
    {
        this.usbManager = usbManager;
        this.usbDevice = usbDevice;
        log("MXUsbDeviceConnection","Created");
    }

    /**
     * Scans every interface and overwrites on each match, so the last communication or data
     * interface wins. Endpoints are taken by direction only. The method succeeds only when both an
     * IN and an OUT endpoint were found.
     */
    private boolean findEndpoints()
    {
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++)
        {
            if (usbDevice.getInterface(i).getInterfaceClass() == 2) //Communication I/F
            {
                controlInterfaceIndex = i;
            }

            if (usbDevice.getInterface(i).getInterfaceClass() == 10) //Data I/F
            {
                dataInterface = usbDevice.getInterface(i);

                for (int j = 0; j < dataInterface.getEndpointCount();j++)
                {
                   switch (dataInterface.getEndpoint(j).getDirection())
                   {
                       case UsbConstants.USB_DIR_OUT:
                           outEndpoint =  dataInterface.getEndpoint(j);
                           break;
                       case UsbConstants.USB_DIR_IN:
                           inEndpoint =  dataInterface.getEndpoint(j);
                           break;
                   }
                }
            }
        }
        return inEndpoint != null && outEndpoint != null;
    }

    @Override
    protected boolean login(String user, String password, int timeout)
    {
        return true; //Unsecured USB connection
    }

    @Override
    protected int openStream(int timeout) throws IOException
    {


        if (!findEndpoints()) {
            log("MXUsbDeviceConnection.connect", "Endpoints not found.");
            throw new IOException("Endpoints not found.");
        }


        // A null result means the device could not be opened, which is reported as a
        // SecurityException rather than an IOException.
        connection = usbManager.openDevice(usbDevice);

        if (connection == null)
        {
            throw new java.lang.SecurityException("Permission denied for the device.");
        }

        if (!connection.claimInterface(dataInterface, true)) //force claim interface
        {
            log("MXUsbDeviceConnection.connect", "Interface could not be claimed.");
            throw new IOException("Interface could not be claimed.");
        }

        // Each remaining value is the part of the timeout not yet used. For example, with a
        // timeout of 1000 and 300 ms elapsed, remaining is 700. A timeout of 0 passes 0 to
        // controlTransfer, which means no time limit.
        Date start = new Date();

        byte[] statusBuffer = new byte[2];
        int remaining;
        remaining = timeout == 0 ? 0 : timeout - (int)(new Date().getTime() - start.getTime());
        // Standard GET_STATUS (request 0) sent to an endpoint recipient (0x02). Bit 0 of the first
        // status byte is the halt flag. If the request itself fails, the halt check is skipped
        // instead of failing the open.
        if (connection.controlTransfer(UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_STANDARD | 0x02, 0, 0, outEndpoint.getEndpointNumber(), statusBuffer, 2, remaining) >= 0) //get HALT status
        {
            if ((statusBuffer[0] & 1) == 1) //HALTed
            {
                remaining = timeout == 0 ? 0 : timeout - (int) (new Date().getTime() - start.getTime());
                // CLEAR_FEATURE (request 1) with feature selector 0, ENDPOINT_HALT, addressed to
                // the OUT endpoint.
                int result = connection.controlTransfer(UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_STANDARD | 0x02, 1, 0, outEndpoint.getEndpointNumber(), null, 0, remaining); //Clear halt
                if (result < 0) {
                    log("MXUsbDeviceConnection.connect", "Output endpoint settings could not be executed.");
                    throw new IOException("Output endpoint settings could not be executed.");
                }
            }
        }

        remaining = timeout == 0 ? 0 : timeout - (int)(new Date().getTime() - start.getTime());
        // The IN endpoint address needs USB_DIR_IN ORed in, so endpoint number 1 becomes 0x81.
        if (connection.controlTransfer(UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_STANDARD | 0x02, 0, 0, UsbConstants.USB_DIR_IN | inEndpoint.getEndpointNumber(), statusBuffer, 2, remaining) >= 0) //get HALT status
        {
            if ((statusBuffer[0] & 1) == 1) //HALTed
            {
                remaining = timeout == 0 ? 0 : timeout - (int) (new Date().getTime() - start.getTime());
                int result = connection.controlTransfer(UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_STANDARD | 0x02, 1, 0, UsbConstants.USB_DIR_IN | inEndpoint.getEndpointNumber(), null, 0, remaining); //Clear halt
                if (result < 0) {
                    log("MXUsbDeviceConnection.connect", "Input endpoint settings could not be executed.");
                    throw new IOException("Input endpoint settings could not be executed.");
                }
            }
        }


        // Request 34 (0x22) is CDC SET_CONTROL_LINE_STATE sent to the communication interface.
        // Value 1 asserts DTR.
        remaining = timeout == 0 ? 0 : timeout - (int)(new Date().getTime() - start.getTime());
        //set control line state (DTR on)
        if (connection.controlTransfer(UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_CLASS | 0x01, 34, 1, controlInterfaceIndex, null, 0, remaining) < 0)
        {
            log("MXUsbDeviceConnection.connect", "Interface settings could not be executed.");
            throw new IOException("Interface settings could not be executed.");
        }
        // The result is the number of milliseconds openStream spent.
        return (int)(new Date().getTime() - start.getTime());
   }

    @Override
    protected void closeStream()
    {
        // A null connection means openStream failed before openDevice succeeded, so there is
        // nothing to undo. The result of the DTR-off request is ignored, and it uses a fixed 5000
        // ms timeout.
        synchronized (lock)
        {
            if (connection != null) {
                //set control line state (DTR off)
                connection.controlTransfer(UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_CLASS|0x01, 34, 0, controlInterfaceIndex, null, 0, 5000);
                connection.releaseInterface(dataInterface);
                connection.close();
            }
        }
    }

    @Override
    protected int readStream(byte[] buffer, int offset, int len, int timeout)
    {
        // bulkTransfer fills a temporary array from index 0, and its contents are copied to buffer
        // at offset. A negative result skips the copy loop and is returned unchanged.
        byte[] tempBuf = new byte[len];
        int bytesRead = connection.bulkTransfer(inEndpoint, tempBuf, len, timeout);
        for(int k = 0; k < bytesRead; k++) {
            buffer[offset + k] = tempBuf[k];
        }
        return bytesRead;
    }
    @Override
    protected void writeStream(byte[] buf, int off, int len) throws IOException
    {

        // The slice is copied so that the transfer starts at index 0. Any short write is treated
        // as a failure.
        byte[] tempBuf = Arrays.copyOfRange(buf, off, off + len);
        final int result = connection.bulkTransfer(outEndpoint, tempBuf, len, 5000);
        if (result != len)
        {
            throw new IOException("USB transfer has failed");
        }
    }
}
