package com.solvilio.cmbsdktoolkit.symbologies

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.solvilio.cmbsdk.DataManSystem
import com.solvilio.cmbsdk.readerdevice.ReaderDevice
import com.solvilio.cmbsdktoolkit.R
import com.solvilio.cmbsdktoolkit.dmcc.model.TogglePayload
import com.solvilio.cmbsdktoolkit.exceptions.DataManDisconnectedException
import com.solvilio.cmbsdktoolkit.symbologies.adapter.SymbologiesAdapter
import com.solvilio.cmbsdktoolkit.symbologies.model.DynamicSetting
import com.solvilio.cmbsdktoolkit.symbologies.model.SymbologyCategory

/**
 * Fragment that handles the user's interaction to change the DataMan configuration.
 * Use one of the newInstance methods to create a new [SymbologySettingsFragment]
 */
class SymbologySettingsFragment : DynamicSettingsBaseFragment<SymbologySettingsFragment.SymbologySettingsFragmentListener>(), SymbologySettingsManager.SymbologySettingsListener, SymbologiesAdapter.SymbologiesAdapterListener {

    /**
     * Optional listener interface
     */
    interface SymbologySettingsFragmentListener {}

    /**
     * Set only by newInstance; a fragment made any other way leaves the screen in onViewCreated.
     */
    private lateinit var symbologySettingsManager: SymbologySettingsManager

    /**
     * Deal with the newly connected activity and set the toolbar visible.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The toolbar title comes from resources, which need the attached context, so this runs
        // after super.onAttach.
        this.setToolbarConfiguration(isHomeAsUp = true, title = resources.getString(R.string.cmbtk_settings_symbology))
    }

    /**
     * Shows the loaded symbology tree, or goes back if the reader got disconnected.
     */
    override fun onSymbologySettingTreeLoaded(symbologyTree: List<SymbologyCategory>, error: Exception?) {
        // Any error is shown, but only a disconnection leaves the screen; other errors still show
        // the partly loaded tree.
        error?.message?.also { showToast(message = it, duration = Toast.LENGTH_LONG) }
        if (error is DataManDisconnectedException) {
            activity?.onBackPressed()
        } else {
            // Categories with no readable symbology are skipped, so no header appears without
            // items under it.
            val symbologiesList = arrayListOf<DynamicSetting>()
            for (category in symbologyTree) {
                if (category.symbologies.isNotEmpty()) {
                    symbologiesList += DynamicSetting.Header(category.name)
                    symbologiesList.addAll(category.symbologies)
                }
            }
            // Positions in this flat list, headers included, are what the adapter reports back and
            // what onSymbologySettingsChanged refreshes.
            recyclerView.adapter = SymbologiesAdapter(symbologiesList, this)
            progressBar.visibility = View.GONE
        }
    }

    /**
     * Refreshes the changed row, or goes back if the reader got disconnected.
     */
    @SuppressLint("NotifyDataSetChanged")
    override fun onSymbologySettingsChanged(position: Int, error: Exception?) {
        // The toast is shown before going back, so the reason stays visible after leaving the
        // screen.
        error?.message?.also { showToast(message = it, duration = Toast.LENGTH_LONG) }
        if (error is DataManDisconnectedException) {
            activity?.onBackPressed()
        } else {
            (recyclerView.adapter as? SymbologiesAdapter)?.notifyItemChanged(position)
        }
    }

    /**
     * Set up the RecyclerView by getting the list of the symbologies and the nested subsettings from the DataMan.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (!::symbologySettingsManager.isInitialized) {
            activity?.onBackPressed()
            return
        }
        recyclerView.setHasFixedSize(true)
        // The tree loads after the view exists, because the callback writes to recyclerView and
        // progressBar.
        symbologySettingsManager.loadSymbologySettingsTree(this, resources)
    }

    /**
     * Create an alert dialog to show any error message.
     */
    override fun showErrorMessage(@StringRes title: Int, @StringRes message: Int){
        // Without an attached context no dialog is shown and the message is dropped.
        context?.let { context ->
            AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.cmbtk_dialog_ok, null)
                .show()
        }
    }

    /**
     * Sends the new toggle state of the symbology to the reader.
     */
    override fun switchSymbologyCheckChanged(symbology: DynamicSetting.Item, position: Int, isChecked: Boolean) {
        // The switch only sends the new state; the row is redrawn once the reader answers.
        symbologySettingsManager.updateSymbologySetting(symbology, position, TogglePayload(isChecked), this)
    }

    /**
     * Navigate to the subsettings of the symbology.
     */
    override fun symbologySubsettingsPressed(symbology: DynamicSetting.Item) {
        // The subsettings screen reuses this manager's DataManSystem, so it talks to the same
        // reader.
        addChildFragment(R.id.symbologiesSettingsParent, DynamicSettingsFragment.newInstance(symbology, symbologySettingsManager.dataManSystem), DynamicSettingsFragment.TAG)
    }

    companion object {
        @JvmField
        val TAG: String = SymbologySettingsFragment::class.java.canonicalName ?: SymbologySettingsFragment::class.java.simpleName

        /**
         * Initialize the manager.
         * @param dataManSystem Your system to send DMCC Commands to the connected reader.
         * @return an instance of this fragment with the [SymbologySettingsManager] initialized.
         */
        @JvmStatic
        fun newInstance(dataManSystem: DataManSystem): SymbologySettingsFragment {
            val fragment = SymbologySettingsFragment()
            // Fragments rebuilt by the system skip newInstance, so the manager is not set on them.
            fragment.symbologySettingsManager = SymbologySettingsManager(dataManSystem)
            return fragment
        }

        @JvmStatic
        fun newInstance(readerDevice: ReaderDevice): SymbologySettingsFragment {
            val fragment = SymbologySettingsFragment()
            // Same as the DataManSystem variant, taking the system from the reader device.
            fragment.symbologySettingsManager = SymbologySettingsManager(readerDevice.dataManSystem)
            return fragment
        }
    }

}
