/*
 * Turns four Bluetooth broadcast actions into typed abstract callbacks: adapter on/off, device
 * found, bond state change and discovery finished. onReceive switches on the intent action,
 * extracts the extras and calls the matching callback; any other action is ignored. Subclasses
 * only implement the callbacks and get already-parsed devices and states.
 */
package com.solvilio.cmbsdktoolkit.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

abstract class BluetoothReceiver : BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent) {
    when (intent.action) {
      BluetoothAdapter.ACTION_STATE_CHANGED -> {
        dispatchStateChanged(intent)
      }
      BluetoothDevice.ACTION_FOUND -> {
        dispatchDeviceFound(intent)
      }
      BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
        dispatchBondStateChanged(intent)
      }
      BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
        onFinishDiscovering()
      }
    }
  }

  private fun dispatchDeviceFound(intent: Intent) {
    // Broadcasts without a device extra are dropped without a callback.
    intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)?.run {
      onActionFound(this)
    }
  }

  private fun dispatchStateChanged(intent: Intent) {
    // A missing state extra yields ERROR, which matches neither branch, so it is ignored.
    val state = intent.getIntExtra(
        BluetoothAdapter.EXTRA_STATE,
        BluetoothAdapter.ERROR
    )
    // Only the final off and on states are reported; the turning-on and turning-off transitions
    // are ignored.
    when (state) {
      BluetoothAdapter.STATE_OFF -> {
        onDisabledBluetooth()
      }
      BluetoothAdapter.STATE_ON -> {
        onEnabledBluetooth()
      }
    }
  }

  private fun dispatchBondStateChanged(intent: Intent) {
    intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)?.run {
      // Missing bond-state extras default to BOND_NONE for both current and previous state.
      val bondState = intent.getIntExtra(
          BluetoothDevice.EXTRA_BOND_STATE,
          BluetoothDevice.BOND_NONE
      )
      val prevBondState = intent.getIntExtra(
          BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE,
          BluetoothDevice.BOND_NONE
      )

      onBondStateChanged(bondState, prevBondState, this)
    }
  }

  abstract fun onActionFound(device: BluetoothDevice)
  abstract fun onBondStateChanged(bondState: Int, prevBondState: Int, bluetoothDevice: BluetoothDevice)
  abstract fun onDisabledBluetooth()
  abstract fun onEnabledBluetooth()
  abstract fun onFinishDiscovering()
}
