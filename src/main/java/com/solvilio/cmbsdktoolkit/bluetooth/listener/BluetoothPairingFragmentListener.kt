/*
 * Declares callbacks that report a failed device connection with its error, a connected reader
 * device, or a newly paired Bluetooth device.
 */
package com.solvilio.cmbsdktoolkit.bluetooth.listener

import android.bluetooth.BluetoothDevice
import com.solvilio.cmbsdk.readerdevice.BluetoothReaderDevice

interface BluetoothPairingFragmentListener {
    fun onBluetoothDeviceConnectionFailed(error: Throwable)
    fun onBluetoothReaderDeviceConnected(readerDevice: BluetoothReaderDevice)
    fun onBluetoothDevicePaired(device: BluetoothDevice)
}
