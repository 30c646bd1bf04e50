/*
 * Represents a reader reached over USB and reports whether such hardware is present. The
 * constructor builds an MX-specific DataManSystem and attaches it with the default result types;
 * connecting simply asks that system to connect. Availability is polled through UsbDiscoverer and
 * pushed through a broadcast receiver that forwards attach, detach and reader-available broadcasts
 * to the device listener. Once the inherited onConnected has stored the device type, MX-1500 and
 * MX-1502 units switch to a four-channel light command.
 */
package com.solvilio.cmbsdk.readerdevice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;

import com.solvilio.cmbsdk.DataManSystem;
import com.solvilio.cmbsdk.DmccResponse;
import com.solvilio.cmbsdk.discovery.UsbDiscoverer;

import java.util.HashMap;

class MxReaderDevice extends ReaderDevice {

    private Context appContext;

    /**
     * The intent's action and extras are ignored. Any of the three registered broadcasts triggers
     * the same callback, so the listener learns only that availability may have changed, not the
     * new value.
     */
    private BroadcastReceiver availabilityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (deviceListener != null) {
                deviceListener.onAvailabilityChanged(MxReaderDevice.this);
            }
        }
    };

    MxReaderDevice(Context context) {
        // The application context is kept, rather than the caller's, for the receiver registration
        // and USB lookups that happen after the constructor returns.
        appContext = context.getApplicationContext();
        DataManSystem dataManSystem = DataManSystem.createDataManSystemForMXDevice(context);
        this.attachDefaultSystem(dataManSystem);
    }

    private boolean isMxModel() {
        // deviceType stays null until the GET DEVICE.TYPE reply after connecting. Before that this
        // returns false and the base light command is used.
        return "MX-1500".equals(deviceType) || "MX-1502".equals(deviceType);
    }

    @Override
    protected void connectSystem() {
        this.system.connect();
    }

    @Override
    protected LightCommand createLightCommand() {

        // The model is checked on every call, so the light command follows the model reported by
        // the most recent connection.
        if (isMxModel()) {
            return new LightCommand() {
                @Override
                public String setAll(boolean lightsOn) {
                    StringBuilder dmcc = new StringBuilder("SET LIGHT.DIRECT ");
                    dmcc.append(lightsOn ? "ON ON ON ON" : "OFF OFF OFF OFF");

                    return dmcc.toString();
                }

                @Override
                public String set(boolean[] lightsOn) {
                    return null;
                }

                @Override
                public boolean isOn(DmccResponse response) {
                    // Only all four channels on counts as lit; a mixed payload such as "ON OFF ON
                    // ON" reads as off.
                    return "ON ON ON ON".equals(response.getPayLoad());
                }

                @Override
                public String get() {
                    return "GET LIGHT.DIRECT";
                }
            };
        } else {
            return super.createLightCommand();
        }
    }
    
    @Override
    public Availability getAvailability() {
        HashMap<String, UsbDevice> devices = UsbDiscoverer.getDataManDevices(appContext);
        UsbAccessory[] accessories = UsbDiscoverer.getDataManAccessories(appContext);
        // A null from either lookup means the state cannot be determined, giving UNKNOWN.
        // Otherwise one attached device or one accessory is enough for AVAILABLE.
        if (devices != null && accessories != null) {
            return devices.size() > 0 || accessories.length > 0 ?
                    ReaderDevice.Availability.AVAILABLE : ReaderDevice.Availability.UNAVAILABLE;
        }

        return ReaderDevice.Availability.UNKNOWN;
    }

    @Override
    public boolean startAvailabilityListening() {

        try {
            // The same receiver is registered once per action. If any registration throws, false
            // is returned and the earlier registrations stay in place.
            appContext.registerReceiver(availabilityReceiver, new IntentFilter("com.solvilio.mxconnect.action.MX_ATTACHED"));
            appContext.registerReceiver(availabilityReceiver, new IntentFilter("com.solvilio.mxconnect.action.MX_DETACHED"));
            appContext.registerReceiver(availabilityReceiver, new IntentFilter("com.solvilio.mxconnect.status.READER_AVAILABLE"));
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public void stopAvailabilityListening() {
        try {
            // One call removes the receiver for every filter it was registered with. The exception
            // thrown when it was never registered is swallowed.
            appContext.unregisterReceiver(availabilityReceiver);
        } catch (Exception ex) {
        }
    }
}
