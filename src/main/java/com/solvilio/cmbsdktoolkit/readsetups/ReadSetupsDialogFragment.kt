package com.solvilio.cmbsdktoolkit.readsetups

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solvilio.cmbsdktoolkit.BaseDialogFragment
import com.solvilio.cmbsdktoolkit.R
import com.solvilio.cmbsdktoolkit.readsetups.adapter.ReadSetupsAdapter
import com.solvilio.cmbsdktoolkit.readsetups.model.ReadSetup
import com.solvilio.cmbsdktoolkit.util.CMBTKAlertDialog

/**
 * A custom fragment dialog view to turn on or off read setups and select a read setup to be active
 */
@SuppressLint("NotifyDataSetChanged")
class ReadSetupsDialogFragment : BaseDialogFragment<ReadSetupsDialogFragment.ReadSetupFragmentListener>(),
    ReadSetupsAdapter.ReadSetupsAdapterListener, ReadSetupManager.ReadSetupsUpdatedListener {
    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var readSetupManager: ReadSetupManager

    companion object {
        /**
         * tag for the read setups dialog fragment
         */
        @JvmField
        val TAG: String = ReadSetupsDialogFragment::class.java.canonicalName
            ?: ReadSetupsDialogFragment::class.java.simpleName

        /**
         * Dialog to select or enable read setups
         * @param readSetupManager A [ReadSetupManager] object that manages read setups
         * @return A ReadSetupsDialogFragment
         */
        @JvmStatic
        fun newInstance(readSetupManager: ReadSetupManager): ReadSetupsDialogFragment {
            val readSetupDialogFragment = ReadSetupsDialogFragment()
            // The manager is kept in a plain field, not in the arguments bundle, so a fragment
            // recreated by the system has no manager and closes in onCreateDialog.
            readSetupDialogFragment.readSetupManager = readSetupManager
            return readSetupDialogFragment
        }
    }

    interface ReadSetupFragmentListener {
        /**
         * Callback when a read setup is enabled or disabled
         * @param readSetup The selected read setup that has been enabled or disabled
         * @param error exception if something goes wrong while enabling or disabling a read setup
         */
        fun readSetupEnabled(readSetup: ReadSetup, error: Throwable?)

        /**
         * Callback when a read setup is selected
         * @param readSetup The selected read setup
         * @param error exception if something goes wrong while selecting a read setup
         */
        fun readSetupActivated(readSetup: ReadSetup, error: Throwable?)
    }

    /**
     * The id of the pressed button is not needed; the single close button only dismisses.
     */
    private fun dismissDialog(dialog: DialogInterface, id: Int) {
        dialog.dismiss()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails fast on attach when the host does not implement ReadSetupFragmentListener, rather
        // than later when a callback would go nowhere.
        host ?: throw RuntimeException(host.toString() + " must implement ${ReadSetupFragmentListener::class.java}")
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        if (!::readSetupManager.isInitialized) return super.onCreateDialog(savedInstanceState).also { dismiss() }
        val inflater = requireActivity().layoutInflater

        // set up a recycler view
        val view: View = inflater.inflate(R.layout.cmbtk_fragment_recycler, null)
        progressBar = view.findViewById(R.id.progressBar)
        progressBar.visibility = View.GONE
        recyclerView = view.findViewById(R.id.recycler_view)

        // set up layout manager
        val linearLayoutManager = LinearLayoutManager(requireContext())

        // create divider line
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.addItemDecoration(
            DividerItemDecoration(
                requireContext(),
                linearLayoutManager.orientation
            )
        )
        // Rows are fixed rows in a list whose size the dialog never changes, so the list size is
        // taken as fixed.
        recyclerView.setHasFixedSize(true)
        // The listener is registered before the adapter exists, so an update arriving here only
        // refreshes an adapter if one has been set by then.
        readSetupManager.setReadSetupsUpdatedListener(this)
        // The adapter holds the manager's list itself, so a full refresh after an update redraws
        // the current data without handing over a new list.
        recyclerView.adapter = ReadSetupsAdapter(readSetupManager.getReadSetups(), this)
        return CMBTKAlertDialog.getCustomDialog(
            requireContext(),
            requireContext().getString(R.string.cmbtk_read_setups_title),
            null,
            null,
            null,
            requireContext().getString(R.string.cmbtk_dialog_close)
        ) { dialog, id ->
            dismissDialog(
                dialog,
                id
            )
        }.setView(view).create()
    }

    override fun onReadSetupsUpdated(readSetups: List<ReadSetup>) {
        recyclerView.adapter?.notifyDataSetChanged()
    }

    override fun readSetupEnabled(readSetup: ReadSetup, enabled: Boolean) {
        // The whole list is refreshed once the manager reports back, success or error, so the
        // checkbox shows the manager's state even when the change failed.
        readSetupManager.setReadSetupEnabled(readSetup, enabled) { exception ->
            recyclerView.adapter?.notifyDataSetChanged()
            host?.readSetupEnabled(readSetup, exception)
        }
    }

    override fun readSetupSelected(readSetup: ReadSetup, index: Int) {
        // Activating one setup can change the marker on another row, so every row is rebound, not
        // just the tapped one.
        readSetupManager.setActiveReadSetup(readSetup) { exception ->
            recyclerView.adapter?.notifyDataSetChanged()
            host?.readSetupActivated(readSetup, exception)
        }
    }
}
