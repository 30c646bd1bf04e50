package com.solvilio.cmbsdktoolkit.symbologies

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import com.solvilio.cmbsdktoolkit.BaseFragment
import com.solvilio.cmbsdktoolkit.R
import com.solvilio.cmbsdktoolkit.dmcc.model.EnumerationDmcc
import com.solvilio.cmbsdktoolkit.symbologies.model.DynamicSetting

/**
 * Lists the options of an enumeration setting; the picked one's value goes back to the parent as
 * the fragment result "requestEnumSelection" under "selectedEnum", and the screen closes.
 */
class DynamicSettingEnumSelectorFragment : BaseFragment<Any>() {

    companion object {
        @JvmField
        val TAG = DynamicSettingEnumSelectorFragment::class.java.canonicalName ?: DynamicSettingEnumSelectorFragment::class.java.simpleName

        @JvmStatic
        fun newInstance(setting: DynamicSetting.Item): DynamicSettingEnumSelectorFragment {
            val fragment = DynamicSettingEnumSelectorFragment()
            fragment.setting = setting
            return fragment
        }
    }

    /**
     * The enumeration setting being edited; its command is an [EnumerationDmcc].
     */
    private lateinit var setting: DynamicSetting.Item

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A fragment recreated by the system has no setting and leaves the screen in onViewCreated.
        if (::setting.isInitialized) setToolbarConfiguration(true, setting.name)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.cmbtk_fragment_dynamic_setting_enum_selector, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (!::setting.isInitialized) {
            activity?.onBackPressed()
            return
        }
        val command = setting.command as EnumerationDmcc
        val params = command.enumerationParamsRange
        view.findViewById<ListView>(R.id.enumSelectorListView).apply {
            adapter = ArrayAdapter(view.context, android.R.layout.simple_list_item_single_choice, params)
            setItemChecked(params.indexOf(command.getSelectedEnumeration()), true)
            setOnItemClickListener { _, _, position, _ ->
                parentFragmentManager.setFragmentResult("requestEnumSelection", Bundle().apply { putInt("selectedEnum", params[position].value) })
                parentFragmentManager.popBackStack()
            }
        }
    }
}
