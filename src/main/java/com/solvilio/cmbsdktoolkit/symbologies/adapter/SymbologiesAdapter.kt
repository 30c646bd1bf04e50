package com.solvilio.cmbsdktoolkit.symbologies.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.solvilio.cmbsdktoolkit.R
import com.solvilio.cmbsdktoolkit.dmcc.model.DmCommand
import com.solvilio.cmbsdktoolkit.dmcc.model.TogglePayload
import com.solvilio.cmbsdktoolkit.symbologies.model.DynamicSetting

/**
 * Adapter for the list of symbology toggles.
 *
 * @param adapterData Data to show in the list.
 * @param symbologiesAdapterListener Listener for selected events.
 */
class SymbologiesAdapter(
    private val adapterData: ArrayList<DynamicSetting>,
    private val symbologiesAdapterListener: SymbologiesAdapterListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Checks if there is at least one other toggle enabled,
     * other than the one whose command is [skipSettingWithCommand].
     *
     * @param skipSettingWithCommand symbology to skip
     */
    private fun hasOtherEnabledToggle(skipSettingWithCommand: DmCommand): Boolean {
        // Headers and non-toggle items are skipped; an empty list, or one with only headers, gives
        // false.
        for (setting in adapterData) {
            if (setting is DynamicSetting.Item) {
                val command = setting.command
                // Compared with equals on DmCommand, so another entry with an equal command is
                // also skipped.
                if (skipSettingWithCommand != command) {
                    val payload = command.payload
                    if (payload is TogglePayload) {
                        if (payload.isEnabled) {
                            return true
                        }
                    }
                }
            }
        }
        return false
    }

    /**
     * RecyclerView's adapter asks for the number of items in its adapterData
     * to be able to render toggle bars for each symbology.
     */
    override fun getItemCount(): Int = adapterData.size

    /**
     * RecyclerView's adapter asks for the type of item in a certain position
     * to be able to apply a different layout depending on its type.
     */
    override fun getItemViewType(position: Int): Int =
        adapterData[position].type

    /**
     * RecyclerView's adapter wants to render the specified item in the specified position.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Assumes the holder type matches the entry type, which holds while getItemViewType and
        // onCreateViewHolder both key off the entry's type.
        val setting = adapterData[position]
        if (setting is DynamicSetting.Header) {
            val viewHolder = holder as HeaderViewHolder
            viewHolder.category.text = setting.title
        } else if (setting is DynamicSetting.Item) {
            val viewHolder = holder as RowViewHolder
            viewHolder.symbologyName.text = setting.name

            // Every Item shown in this list is taken to carry a TogglePayload; any other payload
            // type throws a ClassCastException here.
            val isEnabled = (setting.command.payload as TogglePayload).isEnabled
            // Bind ellipsis button
            viewHolder.symbologySettings.visibility =
                (if (isEnabled && setting.showSubsettings == true)
                    View.VISIBLE
                else
                    View.GONE)

            viewHolder.symbologySettings.setOnClickListener {
                symbologiesAdapterListener.symbologySubsettingsPressed(setting)
            }
            // Bind switch
            val symbologiesSwitch = viewHolder.symbologySwitch
            // Set before the new listener is attached, and the listener also checks isPressed, so
            // programmatic changes on a recycled holder never report a user change.
            symbologiesSwitch.isChecked = isEnabled
            symbologiesSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
                if (buttonView.isPressed) {
                    // Turning off the last enabled symbology is refused: the user is warned and
                    // the switch is put back on.
                    if (!isChecked && !hasOtherEnabledToggle(setting.command)) {
                        // Warning symbology settings
                        symbologiesAdapterListener.showErrorMessage(
                            R.string.cmbtk_error_dialog_title,
                            R.string.cmbtk_settings_symbology_enabled_symbologies_warning
                        )
                        // Made while the switch is no longer pressed, so the listener ignores this
                        // change and it is not reported.
                        buttonView.isChecked = true
                    } else {
                        // The position is the one captured at bind time; it stays correct only
                        // while the list is rebound after inserts or removals.
                        symbologiesAdapterListener.switchSymbologyCheckChanged(setting, position, isChecked)
                    }
                }
            }
        }
    }

    /**
     * Layout inflater asks for the appropriate view holder depending on the type
     * of element, indicated by [viewType].
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Every view type other than HEADER gets the toggle row, including enum, numeric, range
        // and text items.
        val viewHolder = if (viewType == DynamicSetting.HEADER) {
            // Header
            val rowView = LayoutInflater.from(parent.context)
                .inflate(R.layout.cmbtk_item_row_header, parent, false)
            HeaderViewHolder(rowView)
        } else {
            // Toggle
            val rowView = LayoutInflater.from(parent.context)
                .inflate(R.layout.cmbtk_item_row_toggle, parent, false)
            RowViewHolder(rowView)
        }
        return viewHolder
    }

    /**
     * RecyclerView.ViewHolder for a setting row with a name,
     * an ellipsis button for subsettings and a switch.
     */
    class RowViewHolder(row: View) : RecyclerView.ViewHolder(row) {
        val symbologyName: TextView = row.findViewById(R.id.txtSettingName)
        val symbologySwitch: SwitchCompat = row.findViewById(R.id.settingSwitch)
        val symbologySettings: ImageButton = row.findViewById(R.id.btnSubsettings)
    }

    /**
     * RecyclerView.ViewHolder that only displays the category item title.
     */
    class HeaderViewHolder(row: View) : RecyclerView.ViewHolder(row) {
        val category: TextView = row.findViewById(R.id.txtHeader)
    }

    /**
     * Callback interface to notify listeners when a switch is pressed
     * or the value of a setting changes.
     */
    interface SymbologiesAdapterListener {
        /**
         * Switch was pressed to enable/disable a symbology.
         * Receives the symbology, its position in the list, and its new state
         * (enabled/disabled).
         */
        fun switchSymbologyCheckChanged(
            symbology: DynamicSetting.Item,
            position: Int,
            isChecked: Boolean
        )

        /**
         * Ellipsis button was pressed to show a symbology's subsettings.
         * Receives the symbology to show the subsettings to.
         */
        fun symbologySubsettingsPressed(symbology: DynamicSetting.Item)

        /**
         * Shows an error to the user with a title and a detailed message.
         * For instance, when the user tries to disable the only enabled symbology.
         */
        fun showErrorMessage(@StringRes title: Int, @StringRes message: Int)
    }
}
