package com.solvilio.cmbsdktoolkit.readsetups.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solvilio.cmbsdktoolkit.R
import com.solvilio.cmbsdktoolkit.readsetups.model.ReadSetup

/**
 * Recycler view adapter for updating read setup options
 * @param adapterData A List of ReadSetup objects
 * @param readSetupsAdapterListener A ReadSetupsAdapterListener object
 */
class ReadSetupsAdapter(
    private val adapterData: List<ReadSetup>,
    /**
     * listener to communicate with calling class
     */
    private val readSetupsAdapterListener: ReadSetupsAdapterListener
) : RecyclerView.Adapter<ReadSetupsAdapter.ViewHolder>() {

    /**
     * interfaces to provide new selected item and item position
     */
    interface ReadSetupsAdapterListener {
        /**
         * Callback for when read setup is enabled or disabled
         * @param readSetup read setup that has been enabled or disabled
         * @param enabled read setup enable status, true if enabled
         */
        fun readSetupEnabled(readSetup: ReadSetup, enabled: Boolean)

        /**
         * Callback for when read setup is selected
         * @param readSetup read setup that is selected
         * @param index read setup position
         */
        fun readSetupSelected(readSetup: ReadSetup, index: Int)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imgSelected: ImageView = view.findViewById(R.id.imgReadSetupSelected)
        val readSetup: TextView = view.findViewById(R.id.txtReadSetup)
        val chkEnabled: CheckBox = view.findViewById(R.id.chkReadSetupEnabled)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.cmbtk_item_row_read_setup, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The list is read directly by position, so it must not shrink without a matching notify
        // call, or this index can run past the end.
        val readSetup = adapterData[position]
        // INVISIBLE rather than GONE keeps the marker's space, so text lines up across active and
        // inactive rows.
        if (readSetup.active) {
            holder.imgSelected.visibility = View.VISIBLE
        } else {
            holder.imgSelected.visibility = View.INVISIBLE
        }
        holder.readSetup.text = readSetup.toString()
        holder.chkEnabled.isChecked = readSetup.enabled
        // A recycled row keeps its old listener until here; setting isChecked above first would
        // otherwise fire the previous row's listener, which the isPressed check also guards
        // against.
        holder.chkEnabled.setOnCheckedChangeListener { view, flag ->
            // only react to changes made by the user, not by binding
            if (view.isPressed) {
                readSetupsAdapterListener.readSetupEnabled(readSetup, flag)
            }
        }
        // The bound position is captured at bind time, so it is only correct while the list is not
        // reordered without a rebind.
        holder.itemView.setOnClickListener { readSetupsAdapterListener.readSetupSelected(readSetup, position) }
    }

    override fun getItemCount(): Int = adapterData.size
}
