/*
 * Declares callbacks for Bluetooth being switched on or off, for each discovered device, for the
 * end of discovery, and for bond-state changes that report the previous state.
 */
package com.solvilio.cmbsdktoolkit.bluetooth.listener

import android.bluetooth.BluetoothDevice

interface BluetoothHelperListener {
    fun onEnabledBluetooth()
    fun onDisabledBluetooth()
    fun onBluetoothDeviceDiscovered(device: BluetoothDevice)
    fun onFinishDiscovery()
    fun onBondStateChanged(
        bondState: Int,
        prevBondState: Int,
        bluetoothDevice: BluetoothDevice
    )
}
