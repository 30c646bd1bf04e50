/*
 * Lists attached USB accessories and USB host devices that belong to DataMan readers. Accessories
 * are matched by manufacturer string. Host devices are matched by vendor ID plus a product ID
 * known to DataManProductType.
 */
package com.solvilio.cmbsdk.discovery;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility for discovering and/or checking DataMan device attachment over USB.
 */
public class UsbDiscoverer {
    /**
     * Holds every constant, so contains only rejects the null that fromProductId returns for
     * unknown IDs; EnumSet.contains(null) is false.
     */
    private static final EnumSet<DataManProductType> supportedTypes = EnumSet.allOf(DataManProductType.class);
    private static String manufacturer = "Solvilio";

    /**
     * Returns an empty array, not null, when UsbManager reports no accessories.
     */
    public static UsbAccessory[] getDataManAccessories(Context context) {

        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        UsbAccessory[] accessories = usbManager.getAccessoryList();

        ArrayList<UsbAccessory> solvilioAccessories = new ArrayList<>();

        if (accessories != null) {
            for ( UsbAccessory accessory : accessories ) {
                // The constant string is on the left, so an accessory with a null manufacturer is
                // simply skipped.
                if( manufacturer.equals(accessory.getManufacturer()) ) {
                    solvilioAccessories.add(accessory);
                }
            }
        }

        return solvilioAccessories.toArray(new UsbAccessory[solvilioAccessories.size()]);
    }

    /**
     * Keeps UsbManager's own device-name keys, so the result can be used wherever the full device
     * list is used.
     */
    public static HashMap<String, UsbDevice> getDataManDevices(Context context) {
        UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> devices = usbManager.getDeviceList();

        HashMap<String, UsbDevice> solvilioDevices = new HashMap<>();
        for(Map.Entry<String, UsbDevice> entry : devices.entrySet()) {
            if (entry.getValue().getVendorId() == 0x1447 &&
                    supportedTypes.contains(DataManProductType.fromProductId(entry.getValue().getProductId()))) {
                solvilioDevices.put(entry.getKey(), entry.getValue());
            }
        }

        return solvilioDevices;
    }
}
