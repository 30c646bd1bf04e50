/*
 * Wraps the default BluetoothAdapter for a pairing screen: it starts and stops discovery after
 * checking location services and the adapter's enabled state, and forwards Bluetooth broadcasts to
 * a BluetoothHelperListener through an internal receiver. registerBluetoothStateChanged must run
 * before startDiscovery for found devices and discovery-finished events to reach the listener, and
 * unregisterBluetoothStateChanged must later be called with the same context. The
 * restartDiscoveryPending flag is shared between startDiscovery and the receiver so a running
 * discovery is cancelled and restarted instead of reported as finished. The companion stores and
 * looks up the last paired device address in SharedPreferences.
 */
package com.solvilio.cmbsdktoolkit.bluetooth

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.fragment.app.Fragment
import com.solvilio.cmbsdktoolkit.R
import com.solvilio.cmbsdktoolkit.bluetooth.listener.BluetoothHelperListener

@SuppressLint("MissingPermission")
class BluetoothHelper constructor(private val listener: BluetoothHelperListener?) {

  companion object {
    /**
     * Request code passed to startActivityForResult, so the fragment can recognise the
     * enable-Bluetooth result.
     */
    const val REQUEST_ENABLE_BT = 1002

    private val TAG: String = BluetoothHelper::class.java.name
    /**
     * Returns null when no context is given, which makes every preference helper below a no-op or
     * null result.
     */
    private fun getPreferences(context: Context?): SharedPreferences? {
      return context?.getSharedPreferences("cmbsdktoolkit_prefs", Context.MODE_PRIVATE)
    }

    @JvmStatic
    fun getLastPairedBluetoothDeviceAddress(context: Context?): String? {
      val preferences = getPreferences(context)

      return preferences?.getString("last_paired_kite", "")
    }

    @JvmStatic
    fun setLastPairedBluetoothDevice(context: Context?, lastPairedMac: String): Unit? {
      // apply() writes asynchronously; the result is null when context is null.
      return getPreferences(context)?.edit()?.putString("last_paired_kite", lastPairedMac)?.apply()
    }

    internal fun unpairLastPairedBluetoothDevice(context: Context?) {
      try {
        // Invokes removeBond by reflection; any exception is swallowed, so a failed or unsupported
        // unpair is silent, and nothing happens when the device is no longer bonded.
        getLastPairedBTDeviceIfStillPaired(context)?.let { device -> device.javaClass.getMethod("removeBond").invoke(device) }
      } catch (e: Exception) {}

    }

    @JvmStatic
    fun getLastPairedBTDeviceIfStillPaired(context: Context?): BluetoothDevice? {

      if (context != null) {
        // On Android 12 and later, listing bonded devices needs BLUETOOTH_CONNECT, so the lookup
        // gives up early without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) return null;

        val lastPairedBluetoothDeviceAddress = getLastPairedBluetoothDeviceAddress(context)

        // Returns null when the device has no Bluetooth adapter; otherwise a device matches only
        // if its address equals the stored one exactly.
        for (device in BluetoothAdapter.getDefaultAdapter()?.bondedDevices ?: return null) {
          if (device.address == lastPairedBluetoothDeviceAddress) {
            return device
          }
        }
      }
      return null
    }

    const val KITE_UUID_PREFIX = "~abc40001:"
  }

  /**
   * Null on hardware without Bluetooth, which is why every use is null-safe.
   */
  private val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
  /**
   * Set when startDiscovery finds a discovery already running and cancels it; consumed by the next
   * discovery-finished broadcast.
   */
  private var restartDiscoveryPending = false
  /**
   * Relays each broadcast callback to the listener; with a null listener they are dropped.
   */
  private val mBluetoothReceiver = object : BluetoothReceiver() {
    override fun onActionFound(device: BluetoothDevice) {
      listener?.onBluetoothDeviceDiscovered(device)
    }

    override fun onBondStateChanged(bondState: Int, prevBondState: Int, bluetoothDevice: BluetoothDevice) {
      listener?.onBondStateChanged(bondState, prevBondState, bluetoothDevice)
    }

    override fun onDisabledBluetooth() {
      listener?.onDisabledBluetooth()
    }

    override fun onEnabledBluetooth() {
      listener?.onEnabledBluetooth()
    }

    override fun onFinishDiscovering() {
      // Discovery was cancelled while running; start it again
      if (restartDiscoveryPending) {
        // Cleared before restarting so the finish of the restarted discovery is reported to the
        // listener.
        restartDiscoveryPending = false
        bluetoothAdapter?.startDiscovery()
      } else {
        listener?.onFinishDiscovery()
      }
    }
  }

  private fun requestEnableBluetooth(fragment: Fragment?) {

    // Only prompts when an adapter exists and is off; a null fragment does nothing.
    if (bluetoothAdapter != null &&
        !bluetoothAdapter!!.isEnabled) {

      fragment?.run {
        val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT)
      }
    }
  }

  private fun showLocationOffWarning(context: Context) {
    AlertDialog.Builder(context)
        .setMessage(R.string.cmbtk_location_off_warning)
        .setPositiveButton(R.string.cmbtk_go_to_settings) { dialog, which -> openLocationSettings(context, dialog, which) }
        .setNegativeButton(R.string.cmbtk_dialog_close, null)
        .show()
  }

  private fun openLocationSettings(context: Context, dialog: DialogInterface, which: Int) {
    context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
  }

  private fun isLocationEnabled(context: Context): Boolean {
    val lm = ContextCompat.getSystemService(
        context,
        LocationManager::class.java
    ) ?: return false
    return LocationManagerCompat.isLocationEnabled(lm)
  }

  fun getBondedDevices(): Set<BluetoothDevice>? {
    return bluetoothAdapter?.bondedDevices
  }

  fun registerBluetoothStateChanged(context: Context) {
    val filter = IntentFilter()

    // Actions are only added when a listener exists; with a null listener the receiver is
    // registered with an empty filter and receives nothing.
    listener?.run {
      filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
      filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
      filter.addAction(BluetoothDevice.ACTION_FOUND)
      filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
    }
    context.registerReceiver(mBluetoothReceiver, filter)
  }

  fun startDiscovery(fragment: Fragment, arePermissionsGranted: Boolean) {

    if (!arePermissionsGranted) return

    bluetoothAdapter?.apply {

      // Below Android 12, discovery results need location services on, so the user is warned and
      // discovery is not started.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
        val locationIsEnabled = isLocationEnabled(fragment.requireContext())

        if (!locationIsEnabled) {
          showLocationOffWarning(fragment.requireContext())
          return
        }
      }

      when {
        // Inside apply these calls resolve to the adapter, so the bare startDiscovery() below is
        // BluetoothAdapter's, not this method.
        !isEnabled -> requestEnableBluetooth(fragment)
        isDiscovering -> {
          cancelDiscovery()
          restartDiscoveryPending = true
        }
        else -> startDiscovery()
      }
    }
  }

  fun stopDiscovery(arePermissionsGranted: Boolean) {
    // Does nothing without permissions, mirroring startDiscovery.
    if (arePermissionsGranted) bluetoothAdapter?.cancelDiscovery()
  }

  fun unregisterBluetoothStateChanged(context: Context?) {
    // Must pair with an earlier registerBluetoothStateChanged on the same context; unregistering a
    // receiver that is not registered throws IllegalArgumentException.
    context?.unregisterReceiver(mBluetoothReceiver)
  }
}
