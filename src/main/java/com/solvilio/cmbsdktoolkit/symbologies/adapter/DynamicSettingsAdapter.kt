/*
 * Shows a list of DynamicSetting rows: section headers and four kinds of editable items (toggle,
 * enumeration, numeric, range). It picks a layout from each row's type code and fills it from the
 * row's command payload. The adapter never writes to a payload itself. Each user edit builds a new
 * payload and hands it to the listener along with the row position. Toggles in the "ENABLED CODES"
 * group cannot all be switched off. Numeric and range fields are checked against limits when they
 * lose focus, and their text is put back when a value is rejected.
 */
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
import com.solvilio.cmbsdktoolkit.dmcc.DmccPayload
import com.solvilio.cmbsdktoolkit.dmcc.model.EnumerationDmcc
import com.solvilio.cmbsdktoolkit.dmcc.model.NumericDmcc
import com.solvilio.cmbsdktoolkit.dmcc.model.NumericPayload
import com.solvilio.cmbsdktoolkit.dmcc.model.RangeDmcc
import com.solvilio.cmbsdktoolkit.dmcc.model.RangePayload
import com.solvilio.cmbsdktoolkit.dmcc.model.TogglePayload
import com.solvilio.cmbsdktoolkit.symbologies.model.DynamicSetting
import com.solvilio.cmbsdktoolkit.symbologies.model.DynamicSetting.Header
import com.solvilio.cmbsdktoolkit.symbologies.model.DynamicSetting.Item
import com.solvilio.cmbsdktoolkit.util.CMBTKCommonUtils
import com.solvilio.cmbsdktoolkit.util.CustomTextInputLayout
import kotlin.math.max
import kotlin.math.min

/**
 * The list is only read, never changed. hasOtherEnabledCodes and the unchanged-value checks use
 * the payloads stored in these items, so they see an edit only after the items are updated outside
 * this adapter.
 */
class DynamicSettingsAdapter(
    private val settings: List<DynamicSetting>,
    private val listener: DynamicSettingsAdapterListener
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface DynamicSettingsAdapterListener {

        /**
         * position is the adapter position captured when the row was bound, not looked up at the
         * moment of the event.
         */
        fun settingValueChanged(setting: DynamicSetting.Item, position: Int, newPayload: DmccPayload)
        fun enumSettingPressed(setting: DynamicSetting.Item, position: Int)
        fun showSubsettingsPressed(forSetting: DynamicSetting.Item)
        fun showErrorMessage(@StringRes title: Int, @StringRes message: Int)
    }

    override fun getItemCount(): Int {
        return settings.size
    }

    override fun getItemViewType(position: Int): Int {
        // The type code must be one of 1 to 4 for an item row; onCreateViewHolder gives any other
        // value the header layout.
        return settings[position].type
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val setting = settings[position]

        when (setting) {
            is Item -> {
                (holder as SettingViewHolder).nameView.text = setting.name

                when (holder) {
                    is ToggleViewHolder -> bindToggleItem(holder, setting, position)
                    is EnumViewHolder -> bindEnumItem(holder, setting, position)
                    is NumericViewHolder -> bindNumericItem(holder, setting, position)
                    is RangeViewHolder -> bindRangeItem(holder, setting, position)
                    else -> {
                        // A holder of any other SettingViewHolder kind keeps only its name text.
                        return
                    }
                }
            }

            is Header -> (holder as HeaderViewHolder).headerView.text = setting.title
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        val context = parent.context
        val inflater = LayoutInflater.from(context)

        // The code-to-layout pairs here must match the type values the DynamicSetting rows carry.
        when (viewType) {
            1 -> {
                val view = inflater.inflate(R.layout.cmbtk_item_row_toggle, parent, false)
                holder = ToggleViewHolder(view)
            }
            2 -> {
                val view = inflater.inflate(R.layout.cmbtk_item_row_enum, parent, false)
                holder = EnumViewHolder(view)
            }
            3 -> {
                val view = inflater.inflate(R.layout.cmbtk_item_row_numeric, parent, false)
                holder = NumericViewHolder(view)
            }
            4 -> {
                val view = inflater.inflate(R.layout.cmbtk_item_row_range, parent, false)
                holder = RangeViewHolder(view)
            }
            else -> {
                // Header item
                val view = inflater.inflate(R.layout.cmbtk_item_row_header, parent, false)
                holder = HeaderViewHolder(view)
            }
        }
        return holder
    }

    private fun bindToggleItem(holder: ToggleViewHolder, dynamicSetting: Item, position: Int) {
        // Throws if a toggle row's command carries any payload other than TogglePayload.
        val payload = (dynamicSetting.command.payload as TogglePayload)
        val enabled = payload.isEnabled

        holder.subsettingsButton.apply {
            // showSubsettings is compared with == true, so a null value counts as false; the
            // button shows only while the toggle is on.
            if (enabled && dynamicSetting.showSubsettings == true) {
                visibility = View.VISIBLE
                // The click listener is set again on each bind because holders are recycled and
                // would otherwise call back with a previous row's setting.
                setOnClickListener {
                    listener.showSubsettingsPressed(dynamicSetting)
                }
            } else {
                visibility = View.GONE
            }
        }

        holder.settingSwitch.apply {
            // The listener from an earlier bind is still attached at this point; the isPressed
            // check below keeps this programmatic change from reporting a value change.
            isChecked = enabled
            isEnabled = !dynamicSetting.command.readOnly
            if (isEnabled) {
                setOnCheckedChangeListener { checkBox, isChecked ->
                    if (checkBox.isPressed) {
                        // If the user switches off the last enabled toggle in "ENABLED CODES", the
                        // error is shown and the switch is turned back on, so nothing is sent.
                        // With two codes enabled, turning one off is sent normally.
                        if (dynamicSetting.settingsGroup == "ENABLED CODES" && !isChecked && !hasOtherEnabledCodes(dynamicSetting))
                        {
                            listener.showErrorMessage(R.string.cmbtk_error_dialog_title, R.string.cmbtk_settings_enabled_codes_warning)
                            checkBox.isChecked = true
                        }
                        else
                        {
                            listener.settingValueChanged(dynamicSetting, position, TogglePayload(isChecked))
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true as soon as another item in "ENABLED CODES" has an enabled TogglePayload. Items
     * are compared with equals, and payloads of any other type are skipped by the safe cast.
     */
    private fun hasOtherEnabledCodes(skipCode: Item): Boolean {
        for (item in settings) {
            if (item is Item) {
                if (item.settingsGroup == "ENABLED CODES" && item != skipCode){
                    val payload = item.command.payload as? TogglePayload
                    if(payload?.isEnabled == true){
                        return true
                    }
                }
            }
        }
        return false
    }

    private fun bindEnumItem(holder: EnumViewHolder, dynamicSetting: Item, position: Int) {
        // Throws if the command is not an EnumerationDmcc; when nothing is selected the text is
        // set to null.
        holder.descriptionView.text = (dynamicSetting.command as EnumerationDmcc).getSelectedEnumeration()?.toString()
        holder.itemView.setOnClickListener {
            listener.enumSettingPressed(dynamicSetting, position)
        }
    }

    private fun bindNumericItem(holder: NumericViewHolder, dynamicSetting: Item, position: Int) {
        val dmcc = dynamicSetting.command as NumericDmcc
        val payload = (dynamicSetting.command.payload as NumericPayload)

        holder.valueInput.apply {
            setText(payload.GetPayloadValue())
            // The allowed range comes from the command's limits; range is nullable on the input,
            // hence the !! after it has just been set.
            range = dmcc.minimum..dmcc.maximum
            setHelperText(holder.itemView.resources.getString(R.string.cmbtk_setting_range_label, range!!.first, range!!.last))

            // The value is committed only when the field loses focus, not on each keystroke.
            onFocusChange { v, hasFocus ->
                if(!hasFocus){
                    CMBTKCommonUtils.hideKeyboard(v)
                    val selectedValue = payload.payloadValue

                    // When nothing was entered, let yields null and null != false is true, so the
                    // empty field goes on to validation. An entry equal to the stored value
                    // (stored 5, typed "5") sends nothing.
                    if(this.enteredValue?.let {selectedValue != it.toInt()} != false) {
                        // When the entry is rejected, the field text goes back to the stored
                        // payload value instead of sending anything.
                        if (this.isEnteredValueInsideRange(R.string.cmbtk_setting_range_warning)) {
                            listener.settingValueChanged(dynamicSetting, position, NumericPayload(this.enteredValue!!.toInt()))
                        } else {
                            setText(payload.GetPayloadValue())
                        }
                    }
                }
            }
        }
    }

    private fun bindRangeItem(holder: RangeViewHolder, dynamicSetting: Item, position: Int) {
        val dmcc = dynamicSetting.command as RangeDmcc
        val payload = (dynamicSetting.command.payload as RangePayload)

        // Enable switch
        holder.enableSwitch.run {
            isChecked = payload.isEnabled
            // The user-pressed guard ignores programmatic changes; when applyRangeSetting rejects
            // the current fields, the switch is flipped back.
            setOnCheckedChangeListener { buttonView, isChecked ->
                if (buttonView.isPressed && !applyRangeSetting(holder.enableSwitch, holder.minInput, holder.maxInput, dynamicSetting, position)) {
                    // Invert checkbox if range is invalid
                    buttonView.isChecked = !isChecked
                }
            }
        }

        // Start field
        holder.minInput.apply {
            setText(payload.minimum.toString())
            // The minimum's upper bound is capped by the stored maximum. Example: command limits
            // 0..100 with payload 10..40 give a min range of 0..40 and a max range of 10..100.
            // These bounds are fixed at bind time and do not follow the other field until the row
            // is rebound.
            range = dmcc.minimum..min(dmcc.maximum, payload.maximum)
            setHelperText(holder.itemView.resources.getString(R.string.cmbtk_setting_range_label, range!!.first, range!!.last))
            setSelection()
            // Both fields can be edited only while the range is switched on.
            isEnabled = payload.isEnabled
            onFocusChange { v, hasFocus ->
                if(!hasFocus) {
                    // The keyboard stays up when focus has just moved into the other range field.
                    if (!holder.maxInput.hasFocus())
                        CMBTKCommonUtils.hideKeyboard(v)
                    val selectedValue = payload.minimum

                    if(this.enteredValue?.let {selectedValue != it.toInt()} != false) {
                        // Both fields are validated and sent together; on failure only this
                        // field's text is restored.
                        if (!applyRangeSetting(holder.enableSwitch, holder.minInput, holder.maxInput, dynamicSetting, position)) {
                            setText(payload.minimum.toString())
                        }
                    }
                }
            }
        }

        // End field
        holder.maxInput.apply {
            setText(payload.maximum.toString())
            range = max(dmcc.minimum, payload.minimum)..dmcc.maximum
            setHelperText(holder.itemView.resources.getString(R.string.cmbtk_setting_range_label, range!!.first, range!!.last))
            setSelection()
            isEnabled = payload.isEnabled
            onFocusChange { v, hasFocus ->
                if (!hasFocus) {
                    if (!holder.minInput.hasFocus())
                        CMBTKCommonUtils.hideKeyboard(v)
                    val selectedValue = payload.maximum

                    if(this.enteredValue?.let {selectedValue != it.toInt()} != false){
                        if (!applyRangeSetting(holder.enableSwitch, holder.minInput, holder.maxInput, dynamicSetting, position)) {
                            setText(payload.maximum.toString())
                        }
                    }
                }
            }
        }
    }

    /**
     * Validates both fields against their current ranges, using the same warning text for each.
     * Because of &&, the maximum is not checked once the minimum fails. On success it enables the
     * fields to match the switch, sends one RangePayload built from the switch and both entries,
     * and returns true. Otherwise it returns false without notifying the listener, and the caller
     * undoes its own control.
     */
    private fun applyRangeSetting(
        enableSwitch: SwitchCompat,
        minInput: CustomTextInputLayout,
        maxInput: CustomTextInputLayout,
        dynamicSetting: Item,
        position: Int
    ): Boolean {
        if (minInput.isEnteredValueInsideRange(R.string.cmbtk_setting_min_max_range_warning)
            &&
            maxInput.isEnteredValueInsideRange(R.string.cmbtk_setting_min_max_range_warning)){

            // Keeps the field enabled state in step with the switch, since a switch change does
            // not rebind the row here.
            minInput.isEnabled = enableSwitch.isChecked
            maxInput.isEnabled = enableSwitch.isChecked

            val rangePayload = RangePayload(
                enableSwitch.isChecked,
                minInput.enteredValue!!.toInt(),
                maxInput.enteredValue!!.toInt()
            )

            listener.settingValueChanged(dynamicSetting, position, rangePayload)
            return true
        }
        return false
    }

    /**
     * nameView is filled for every item row in onBindViewHolder before the type-specific binding
     * runs.
     */
    private abstract class SettingViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameView: TextView = view.findViewById(R.id.txtSettingName)
    }

    /**
     * Header rows do not extend SettingViewHolder, so they have no name view.
     */
    private class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val headerView: TextView = view.findViewById(R.id.txtHeader)
    }

    private class ToggleViewHolder(view: View) : SettingViewHolder(view) {
        val subsettingsButton: ImageButton = view.findViewById(R.id.btnSubsettings)
        val settingSwitch: SwitchCompat = view.findViewById(R.id.settingSwitch)
    }

    private class EnumViewHolder(view: View) : SettingViewHolder(view) {
        val descriptionView: TextView = view.findViewById(R.id.txtSettingDescription)
    }

    private class NumericViewHolder(view: View) : SettingViewHolder(view) {
        val valueInput: CustomTextInputLayout = view.findViewById(R.id.edtSettingValue)
    }

    private class RangeViewHolder(view: View) : SettingViewHolder(view) {
        /**
         * Uses the same view id as the toggle switch, but it is looked up in the range layout.
         */
        val enableSwitch: SwitchCompat = view.findViewById(R.id.settingSwitch)
        val minInput: CustomTextInputLayout = view.findViewById(R.id.edtMinValue)
        val maxInput: CustomTextInputLayout = view.findViewById(R.id.edtMaxValue)
    }
}
