package com.solvilio.cmbsdk;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;

/**
 * Internal factory that creates connectors and DataMan systems over them.
 */
public class InternalConnectorFactory {

    /**
     * Creates a connector for a USB accessory and sets the given sender on it. The connection is
     * not opened here.
     */
    public static SystemConnector createConnectionForUsbAccessory(UsbManager accessoryManager, UsbAccessory accessory,
                                                                  ConnectorMessageSender handler) {

        MXUsbAccessoryConnector connector = new MXUsbAccessoryConnector(accessoryManager, accessory);
        connector.setConnectionHandler(handler);

        return connector;
    }

    /**
     * Creates a connector for the given USB device.
     *
     * @param device UsbDevice corresponding to active USB device requiring system connection.
     * @param handler Sender to which connector messages are passed.
     * @return Instance of SystemConnector for the USB device.
     */
    public static SystemConnector createConnectionForUsbDevice(UsbManager accessoryManager, UsbDevice device, ConnectorMessageSender handler) {

        MxUsbConnector connector = new MxUsbConnector(accessoryManager, device);
        connector.setConnectionHandler(handler);

        return connector;
    }

    public static DataManSystem createDataManSystemOverConnector(Context context, SystemConnector connection, boolean enableConfirmModification, Handler.Callback messageHandler) {

        // Casts to AbstractSystemConnector, so it throws ClassCastException for any other
        // SystemConnector. No Handler is passed; messages go to the callback.
        return new DataManSystem(context,(AbstractSystemConnector)connection, enableConfirmModification, (Handler)null, messageHandler);
    }



}
