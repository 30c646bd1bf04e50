/*
 * Shows discovered Bluetooth devices in a RecyclerView as one section header at position 0
 * followed by one row per device, so adapter position p always maps to devices[p - 1]. Devices
 * arrive one at a time through insertNewDevice or are replaced wholesale by setDevices. A row
 * click reports its adapter position to DeviceClickListener, which turns it back into a device
 * with getItem. An empty list yields zero rows, so the header only appears together with the first
 * device.
 */
package com.solvilio.cmbsdktoolkit.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import com.solvilio.cmbsdktoolkit.R

/**
 * Reading a device's name, type and bond state needs Bluetooth permission on newer Android
 * versions; the lint check is suppressed, so callers must hold it before binding.
 */
@SuppressLint("MissingPermission")
class BluetoothDeviceListAdapter constructor(
    private val onDeviceClickListener: DeviceClickListener
): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    
    interface DeviceClickListener  {
        fun onDeviceClick(position: Int)
    }

    companion object {
        private const val VIEW_TYPE_ITEM = 1
        private const val VIEW_TYPE_SECTION = 0
    }

    private var devices = mutableListOf<BluetoothDevice>()

    /**
     * Position 0 is the header, so it is shifted down by one; passing 0 throws
     * IndexOutOfBoundsException.
     */
    fun getItem(position: Int): BluetoothDevice {
        return devices[position - 1]
    }

    /**
     * Copies the caller's list, so later changes to foundDevices do not reach the adapter.
     */
    fun setDevices(foundDevices: List<BluetoothDevice>) {
        devices = foundDevices.toMutableList()
    }

    fun clearDevices() {
        // Read before clearing because itemCount drops to 0 once the list is empty; with 3
        // devices, 4 rows (header included) are removed.
        val size = itemCount
        devices.clear()
        notifyItemRangeRemoved(0, size)
    }

    /**
     * Returns false and changes nothing when an equal device is already listed, which filters
     * repeated discovery broadcasts for the same device.
     */
    fun insertNewDevice(device: BluetoothDevice): Boolean {

        if (!devices.contains(device)) {
            devices.add(device)
            // The first device also brings in the header, so two rows are inserted at positions 0
            // and 1.
            if (devices.size == 1) {
                notifyItemRangeInserted(0, 2)
            }
            else {
                // After the add, the new device sits at index size - 1, i.e. adapter position
                // size; e.g. the third device lands at position 3.
                notifyItemInserted(devices.size)
            }
            return true
        }

        return false
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0 || position == devices.size + 1) VIEW_TYPE_SECTION else VIEW_TYPE_ITEM
    }

    /**
     * Section rows use the section layout and every other type uses the device item layout.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val inflater = LayoutInflater.from(viewGroup.context)

        return if (viewType == VIEW_TYPE_SECTION) {
            DeviceListSectionViewHolder(
                inflater.inflate(
                    R.layout.cmbtk_bluetooth_connect_selector_section,
                    viewGroup,
                    false
                )
            )
        } else {
            DeviceListItemViewHolder(
                inflater.inflate(
                    R.layout.cmbtk_bluetooth_connect_selector_item, viewGroup, false
                )
            )
        }
    }



    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {

        when (getItemViewType(position)) {
            VIEW_TYPE_ITEM -> {
                val device = devices[position - 1]
                (viewHolder as? DeviceListItemViewHolder)?.bindDevice(device)
            }
            // The section holder only sets text when its inflated root is a TextView; otherwise
            // the title stays empty.
            VIEW_TYPE_SECTION -> (viewHolder as? DeviceListSectionViewHolder)?.bindSection(R.string.cmbtk_devices)
        }
    }

    override fun getItemCount(): Int {
        // One extra row for the section header
        return if (devices.size > 0) devices.size + 1 else 0
    }

    inner class DeviceListSectionViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        fun bindSection(@StringRes sectionTitle: Int) {
            val textView = itemView as? TextView
            textView?.setText(sectionTitle)
        }
    }

    inner class DeviceListItemViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        /**
         * Registered once per holder; the position is read at click time, so it follows rows that
         * shifted after inserts.
         */
        init {
            itemView.setOnClickListener { handleItemClick(itemView) }
        }

        private fun handleItemClick(view: View) {
            // Can be RecyclerView.NO_POSITION (-1) if the row is being removed, which getItem
            // cannot map.
            onDeviceClickListener.onDeviceClick(adapterPosition)
        }

        private fun getDeviceTypeName(type: Int): String {
            return when (type) {
                BluetoothDevice.DEVICE_TYPE_CLASSIC -> "BT Classic"
                BluetoothDevice.DEVICE_TYPE_LE -> "BLE"
                BluetoothDevice.DEVICE_TYPE_DUAL -> "Dual"
                else -> "Type Unknown"
            }
        }

        private fun getBondStateName(type: Int): String {
            return when (type) {
                BluetoothDevice.BOND_BONDING -> "Pairing"
                BluetoothDevice.BOND_NONE -> "Not Paired"
                BluetoothDevice.BOND_BONDED -> "Paired"
                else -> "Pairing State Unknown"
            }
        }

        fun bindDevice(device: BluetoothDevice) {
            val text = itemView.findViewById<TextView>(R.id.deviceName)
            val descriptore = itemView.findViewById<TextView>(R.id.deviceDescriptor)

            // Devices that report no name are shown by their hardware address.
            text?.text = device.name ?: device.address

            val deviceType = getDeviceTypeName(device.type)
            val deviceBondName = getBondStateName(device.bondState)

            // Produces text such as "BLE - Paired".
            descriptore?.text = deviceType + " - " + deviceBondName
        }
    }
}
