/*
 * Wraps a Bluetooth reader as a ReaderDevice identified by its MAC address. The constructor builds
 * a DataMan system over Bluetooth for the device, sets its timeout and attaches it for XML read
 * results only, and connectSystem asks that system to connect. Availability means the device is
 * bonded with the local adapter. Listening registers a receiver for bond-state broadcasts that
 * notifies the device listener.
 */
package com.solvilio.cmbsdk.readerdevice;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.solvilio.cmbsdk.DataManSystem;
import com.solvilio.cmbsdk.enums.ResultType;

import java.lang.ref.WeakReference;
import java.util.EnumSet;

/**
 * Provides methods for connecting to and communicating with bluetooth devices.
 */
public class BluetoothReaderDevice extends ReaderDevice {

    /**
     * Held weakly so this device does not keep the context alive; once the context is collected,
     * registering and unregistering the receiver are skipped.
     */
    private final WeakReference<Context> contextRef;
    private final String deviceAddress;

    // Broadcast receiver for monitoring the device availability (over bluetooth).
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are not filtered by device address, so a bond change of any device
            // notifies the listener. Nothing happens while no listener is set.
            if (deviceListener != null) {
                if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                    deviceListener.onAvailabilityChanged(BluetoothReaderDevice.this);
                }
            }
        }
    };

    // package
    BluetoothReaderDevice(Context context, BluetoothDevice device) {
        super();
        this.contextRef = new WeakReference<>(context);
        this.deviceAddress = device.getAddress();
        DataManSystem system = DataManSystem.createDataManSystemOverBluetooth(device);
        system.setTimeout(30000);
        attachSystemWithTypes(system, EnumSet.of(ResultType.READ_XML));
    }

    /**
     * @see ReaderDevice#connectSystem()
     */
    @Override
    protected void connectSystem() {
        system.connect();
    }

    /**
     * Reflects the device availability (i.e. availability over a bluetooth connection).
     */
    @Override
    @SuppressLint("MissingPermission")
    public Availability getAvailability() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // If the bluetooth adapter is not present.
        if (adapter == null) {
            return Availability.UNAVAILABLE;
        }
        try {
            // If the stored address is invalid, getRemoteDevice throws, and that is reported as
            // UNAVAILABLE like any other failure. Only the bond state is checked, so a bonded
            // reader that is out of range still reports AVAILABLE.
            BluetoothDevice device = adapter.getRemoteDevice(this.deviceAddress);
            int bondState = device.getBondState();
            return bondState == BluetoothDevice.BOND_BONDED ? Availability.AVAILABLE : Availability.UNAVAILABLE;
        } catch (Exception ex) {
            return Availability.UNAVAILABLE;
        }
    }

    /**
     * @see ReaderDevice#startAvailabilityListening()
     */
    @Override
    public boolean startAvailabilityListening() {
        try {
            Context context = contextRef.get();
            if (context != null) {
                context.registerReceiver(receiver, new IntentFilter(
                        BluetoothDevice.ACTION_BOND_STATE_CHANGED));
            }

            // Returns true even when the context was already collected and nothing was registered.
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * @see ReaderDevice#stopAvailabilityListening()
     */
    @Override
    public void stopAvailabilityListening() {
        try {
            Context context = contextRef.get();
            if (context != null) {
                // Unregistering a receiver that was never registered throws; that exception is
                // swallowed, so a stop without a matching start has no effect.
                context.unregisterReceiver(receiver);
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * @return the device's Bluetooth MAC address.
     */
    public String getBluetoothDeviceAddress() {
        return this.deviceAddress;
    }

}
