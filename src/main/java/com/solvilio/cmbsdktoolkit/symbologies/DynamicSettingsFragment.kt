/*
 * Screen that edits the subsettings of one setting. newInstance hands over the setting and a
 * manager. onViewCreated builds a flat list of headers and items and asks the manager to load
 * their values, and the adapter is created only in the onSettingsValuesLoaded callback. Edits from
 * the adapter or the enum selector go back through the manager's updateSetting, whose
 * onSettingChanged callback redraws one row. A DataManDisconnectedException from either callback
 * closes the screen.
 */
package com.solvilio.cmbsdktoolkit.symbologies

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

import com.solvilio.cmbsdk.DataManSystem
import com.solvilio.cmbsdktoolkit.R
import com.solvilio.cmbsdktoolkit.dmcc.DmccPayload
import com.solvilio.cmbsdktoolkit.dmcc.model.NumericPayload
import com.solvilio.cmbsdktoolkit.exceptions.DataManDisconnectedException
import com.solvilio.cmbsdktoolkit.symbologies.adapter.DynamicSettingsAdapter
import com.solvilio.cmbsdktoolkit.symbologies.model.DynamicSetting

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Basic Fragment which allows to get and set [DynamicSetting.Item]s.
 */
class DynamicSettingsFragment : DynamicSettingsBaseFragment<DynamicSettingsFragment.DynamicSettingsFragmentListener>(),
    DynamicSettingsManager.SettingsListener, DynamicSettingsAdapter.DynamicSettingsAdapterListener {

    companion object {

        /**
         * [String] Tag that can be used to find [DynamicSettingsFragment] within a [androidx.fragment.app.FragmentManager].
         */
        @JvmField
        val TAG = DynamicSettingsFragment::class.java.canonicalName ?: DynamicSettingsFragment::class.java.simpleName

        /**
         * Creates new [DynamicSettingsFragment] for given [DynamicSetting.Item]
         */
        @JvmStatic
        fun newInstance(settingToEdit: DynamicSetting.Item, dataManSystem: DataManSystem): DynamicSettingsFragment {
            // Both fields are assigned directly rather than through an arguments bundle, so a
            // fragment the system recreates has neither.
            val fragment = DynamicSettingsFragment()
            fragment.settingToEdit = settingToEdit
            fragment.dynamicSettingsManager = DynamicSettingsManager(dataManSystem)
            return fragment
        }
    }

    /**
     * Setting which is currently open for editing.
     */
    private lateinit var settingToEdit: DynamicSetting.Item

    /**
     * Adapter for [recyclerView].
     */
    private lateinit var dynamicSettingsRecyclerViewAdapter: DynamicSettingsAdapter

    /**
     * Backing data for [dynamicSettingsRecyclerViewAdapter].
     */
    private lateinit var dynamicSettingsRecyclerViewAdapterData: MutableList<DynamicSetting>

    /**
     * Manager for this [DynamicSettingsFragment].
     */
    private lateinit var dynamicSettingsManager: DynamicSettingsManager

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Runs in onAttach, so only a setting set through newInstance names the toolbar; a
        // fragment recreated by the system has none and leaves the screen in onViewCreated.
        if (::settingToEdit.isInitialized) setToolbarConfiguration(true, settingToEdit.name)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (!::settingToEdit.isInitialized) {
            // Returning here keeps buildSettingsList from reading the uninitialised settingToEdit.
            activity?.onBackPressed()
            return
        }
        // disable item animations
        recyclerView.itemAnimator = null
        // start building settings list
        buildSettingsList()
    }

    /**
     * Closes this [DynamicSettingsFragment] and navigates back.
     */
    private fun closeFragment() {
        // The activity is captured before popping, because a successful pop may detach this
        // fragment.
        val hostActivity = this.activity
        try {
            // True means an entry was popped, which already removes this screen.
            if (parentFragmentManager.popBackStackImmediate()) return
        } catch (e: IllegalStateException) {
            // do nothing if manager is destroyed
        }
        // Fallback when nothing was popped or the manager threw.
        hostActivity?.onBackPressed()
    }

    /**
     * Adds setting to the general settings lists, so it can be displayed in [DynamicSettingsFragment.recyclerView]
     */
    private fun buildSettingsList() {
        dynamicSettingsRecyclerViewAdapterData = ArrayList()
        // Sections follow a fixed order of options, code size and enabled codes, and a header is
        // added only for a non-empty section. Example: 2 options, no code sizes and 3 subtypes
        // give 7 rows: a header, 2 items, a header and 3 items. Adapter positions index this list
        // with the headers counted.
        if (settingToEdit.subSettings?.options?.isNotEmpty() == true) {
            dynamicSettingsRecyclerViewAdapterData.add(DynamicSetting.Header("OPTIONS"))
            // The !! operators rely on the non-empty check just above.
            dynamicSettingsRecyclerViewAdapterData.addAll(settingToEdit.subSettings!!.options!!)
        }
        if (settingToEdit.subSettings?.codeSize?.isNotEmpty() == true) {
            dynamicSettingsRecyclerViewAdapterData.add(DynamicSetting.Header("CODE SIZE"))
            dynamicSettingsRecyclerViewAdapterData.addAll(settingToEdit.subSettings!!.codeSize!!)
        }
        if (settingToEdit.subSettings?.subtypes?.isNotEmpty() == true) {
            dynamicSettingsRecyclerViewAdapterData.add(DynamicSetting.Header("ENABLED CODES"))
            dynamicSettingsRecyclerViewAdapterData.addAll(settingToEdit.subSettings!!.subtypes!!)
        }
        // The values arrive asynchronously in onSettingsValuesLoaded, which is where the adapter
        // is built.
        dynamicSettingsManager.loadSettingsValues(dynamicSettingsRecyclerViewAdapterData, this)
    }

    /**
     * The nested screen gets its own manager built on the same DataManSystem.
     */
    override fun showSubsettingsPressed(forSetting: DynamicSetting.Item) {
        addChildFragment(
            R.id.symbologiesSettingsParent,
            newInstance(forSetting, dynamicSettingsManager.dataManSystem),
            TAG
        )
    }

    override fun enumSettingPressed(setting: DynamicSetting.Item, position: Int) {
        // before showing dialog, clear all previous listeners
        childFragmentManager.clearFragmentResultListener("requestEnumSelection")
        // The old listener is cleared first so that a pending result cannot update a setting
        // pressed earlier.
        childFragmentManager.setFragmentResultListener(
            "requestEnumSelection",
            this
        ) { key, bundle ->
            childFragmentManager.clearFragmentResultListener(key)
            // Bundle.getInt returns 0 when the key is absent.
            val selectedEnum = bundle.getInt("selectedEnum")
            dynamicSettingsManager.updateSetting(setting, position, NumericPayload(selectedEnum), this)
        }
        addChildFragment(
            R.id.symbologiesSettingsParent,
            DynamicSettingEnumSelectorFragment.newInstance(setting),
            DynamicSettingEnumSelectorFragment.TAG
        )
    }

    /**
     * Every error message is shown, but only a disconnect closes the screen, and other errors
     * still build the list from whatever values were loaded.
     */
    override fun onSettingsValuesLoaded(error: Exception?) {
        error?.message?.apply { showToast(this, Toast.LENGTH_LONG) }
        if (error is DataManDisconnectedException) {
            closeFragment()
            return
        }
        // call data setup after old values were read
        dynamicSettingsRecyclerViewAdapter =
            DynamicSettingsAdapter(dynamicSettingsRecyclerViewAdapterData, this)
        // attach the recycler view to the adapter
        recyclerView.adapter = dynamicSettingsRecyclerViewAdapter
        // The spinner is hidden only after the adapter is attached.
        progressBar.visibility = View.GONE
    }

    override fun showErrorMessage(@StringRes title: Int, @StringRes message: Int) {
        // When the fragment is detached, no dialog is shown.
        context?.also { c ->
            AlertDialog.Builder(c).setTitle(title).setMessage(message)
                .setPositiveButton(R.string.cmbtk_dialog_ok, null).show()
        }
    }

    /**
     * The manager reports the outcome through onSettingChanged with the same position.
     */
    override fun settingValueChanged(
        setting: DynamicSetting.Item,
        position: Int, newPayload: DmccPayload
    ) {
        dynamicSettingsManager.updateSetting(setting, position, newPayload, this)
    }

    /**
     *  Listener for [DynamicSettingsFragment].
     */
    interface DynamicSettingsFragmentListener

    @SuppressLint("NotifyDataSetChanged")
    override fun onSettingChanged(position: Int, error: Exception?) {
        error?.message?.apply { showToast(this, Toast.LENGTH_LONG) }
        if (error is DataManDisconnectedException) {
            closeFragment()
        } else {
            dynamicSettingsRecyclerViewAdapter.notifyItemChanged(position)
        }
    }
}
