package com.solvilio.cmbsdktoolkit.about

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.solvilio.cmbsdk.DataManSystem
import com.solvilio.cmbsdk.enums.ConnectionState
import com.solvilio.cmbsdk.enums.DataManDeviceClass
import com.solvilio.cmbsdktoolkit.BaseFragment
import com.solvilio.cmbsdktoolkit.R
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity

/**
 * The purpose of this [BaseFragment] is to show information about device connection, version of application,
 * MXConnect, CMB SDK and CMBTK.
 * The options menu opens the Open Source Libraries page ([OssLicensesMenuActivity]).
 *
 * AboutFragment can be instantiated by calling one of provided factory methods: [newInstance] or [newInstance].
 * Furthermore, use [setCopyrightText] method to set copyright information.
 */
class AboutFragment : BaseFragment<AboutFragment.AboutFragmentListener>() {

    companion object {
        @JvmField
        val TAG: String? = AboutFragment::class.java.canonicalName

        private const val DEVICE_CLASS_KEY = "device_class"
        private var copyrightText: String? = null


        /**
         * This static method creates an AboutFragment instance without any bundled data.
         * @return AboutFragment instance
         */
        @JvmStatic
        fun newInstance(): AboutFragment {
            return AboutFragment()
        }

        /**
         * This static method sets the application's copyright text that will be shown on the
         * about page.
         * @param text Copyright Information
         */
        @JvmStatic
        fun setCopyrightText(text: String) {
            copyrightText = text
        }

        /**
         * This static method creates a AboutFragment instance with provided [deviceClass]
         * to bundle the data.
         * @param deviceClass Data regarding the connected device's class
         * @return AboutFragment instance
         */
        @JvmStatic
        fun newInstance(deviceClass: DataManDeviceClass?): AboutFragment {
            val dmServerFragment = AboutFragment()
            // With a null device class no arguments are attached at all, so onCreate leaves
            // deviceClass null and isDeviceConnected returns false.
            deviceClass?.let {
                val args = Bundle()
                args.putInt(DEVICE_CLASS_KEY, it.ordinal)
                dmServerFragment.arguments = args
            }
            return dmServerFragment
        }

        /**
         * This static method creates a AboutFragment instance with provided [dataManSystem]
         * to bundle the data.
         * @param dataManSystem Data regarding the system which the device got connected to
         * @return AboutFragment instance
         */
        @JvmStatic
        fun newInstance(dataManSystem: DataManSystem?): AboutFragment {
            val dmServerFragment = AboutFragment()
            dataManSystem?.let {
                val args = Bundle()
                // Only the device class goes into the bundle. The DataManSystem itself is set
                // directly on the field below, so a fragment recreated from its arguments has the
                // class but no system.
                args.putInt(DEVICE_CLASS_KEY, dataManSystem.deviceClass.ordinal)
                dmServerFragment.arguments = args
            }
            dmServerFragment.dataManSystem = dataManSystem
            return dmServerFragment
        }
    }

    private lateinit var appIconIv: ImageView
    private lateinit var appNameTv: TextView
    private lateinit var appVersionTv: TextView
    private lateinit var copyrightInformationTv: TextView
    private lateinit var mxConnectVersionTv: TextView
    private lateinit var cmbSdkVersionTv: TextView
    private lateinit var cmbtkVersionTv: TextView
    private lateinit var connectedDeviceTitleTv: TextView
    private lateinit var deviceTypeTv: TextView
    private lateinit var deviceNameTv: TextView
    private lateinit var deviceFWVersionTv: TextView
    private lateinit var deviceBatteryTv: TextView

    private var dataManSystem: DataManSystem? = null
    /**
     * Filled only in onCreate from the bundled ordinal. Null means no class was given, and the
     * page then shows no connected-device details.
     */
    private var deviceClass: DataManDeviceClass? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        setToolbarConfiguration(true, getString(R.string.cmbtk_about))
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The menu is cleared first so that this fragment shows only the licenses action and no
        // items added before it.
        menu.clear();
        inflater.inflate(R.menu.cmbtk_about_menu, menu);
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.apply {
            if (containsKey(DEVICE_CLASS_KEY)) {
                // The bundle stores an ordinal, which is used here as an index into values(). The
                // enum's order must therefore be the same when writing and reading. The MX default
                // is never used, because containsKey has just been checked.
                deviceClass = DataManDeviceClass.values()[getInt(DEVICE_CLASS_KEY, DataManDeviceClass.MX.ordinal)]
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.cmbtk_fragment_about, container,false)
        appIconIv = view.findViewById(R.id.cmbtk_appIconIv)
        appNameTv = view.findViewById(R.id.cmbtk_appNameTv)
        appVersionTv = view.findViewById(R.id.cmbtk_appVersionTv)
        copyrightInformationTv = view.findViewById(R.id.cmbtk_copyrightInformationTv)
        mxConnectVersionTv = view.findViewById(R.id.cmbtk_mxConnectVersionTv)
        cmbSdkVersionTv = view.findViewById(R.id.cmbtk_cmbSdkVersionTv)
        cmbtkVersionTv = view.findViewById(R.id.cmbtk_cmbtkVersionTv)
        connectedDeviceTitleTv = view.findViewById(R.id.cmbtk_connectedDeviceTitleTv)
        deviceTypeTv = view.findViewById(R.id.cmbtk_deviceTypeTv)
        deviceNameTv = view.findViewById(R.id.cmbtk_deviceNameTv)
        deviceFWVersionTv = view.findViewById(R.id.cmbtk_deviceFWTv)
        deviceBatteryTv = view.findViewById(R.id.cmbtk_deviceBatteryTv)
        return view
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        activity?.apply {
            when(item.itemId) {
                android.R.id.home -> {
                    // The home (up) button acts like a back press on the host activity.
                    onBackPressed()
                }
                R.id.action_licenses -> {
                    // The title is a static setting on the licenses activity, so it must be set
                    // before startActivity launches it.
                    OssLicensesMenuActivity.setActivityTitle(getString(R.string.cmbtk_licenses_menu_title))
                    startActivity(Intent(this, OssLicensesMenuActivity::class.java))
                }
            }
        }
        // The superclass result is returned even when this method handled the item itself.
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // The info is rebuilt on every resume, so versions and connection state are read again
        // each time the page comes back into view.
        updateAboutInfo()
    }

    private fun isDeviceConnected(): Boolean {
        // Only MX and Bluetooth classes can count as connected. For them, the non-local return
        // inside apply gives the system's connection state; a null system falls through to false.
        return if (deviceClass == DataManDeviceClass.MX || deviceClass == DataManDeviceClass.Bluetooth) {
            dataManSystem?.apply { return connectionState == ConnectionState.Connected }
            false
        } else {
            false
        }
    }

    private fun updateAboutInfo() {
        val aboutInformation: AboutInformation
        if (isDeviceConnected()) {
            // The !! holds because isDeviceConnected returns true only when dataManSystem is
            // non-null. The main-looper Handler and the listener are passed in only on this
            // connected path.
            aboutInformation = AboutInformation(requireActivity().applicationContext, dataManSystem!!, android.os.Handler(
                Looper.getMainLooper()), connectedDeviceInfoListener)
        } else {
            // Without a connection, only the device class is given, so no device-info callback is
            // registered.
            aboutInformation = AboutInformation(requireActivity().applicationContext, deviceClass)
        }
        appIconIv.setImageDrawable(aboutInformation.appIconDrawable)
        appNameTv.text = aboutInformation.appName
        appVersionTv.text = getString(R.string.cmbtk_version_template, aboutInformation.appVersion)

        // Each optional version row is shown with its template text when the value is non-null and
        // hidden with GONE otherwise.
        aboutInformation.mxConnectVersion?.let {
            mxConnectVersionTv.text = getString(R.string.cmbtk_mxconnect_version_template, it)
            mxConnectVersionTv.visibility = View.VISIBLE
        } ?: run {
            mxConnectVersionTv.visibility = View.GONE
        }

        aboutInformation.cmbSdkVersion?.let {
            // This template takes two values, the SDK version and the decoder version, and both
            // are read again from aboutInformation instead of using it.
            cmbSdkVersionTv.text =
                getString(R.string.cmbtk_cmbsdk_version_template, aboutInformation.cmbSdkVersion,
                    aboutInformation.decoderVersion)
            cmbSdkVersionTv.visibility = View.VISIBLE
        } ?: run {
            cmbSdkVersionTv.visibility = View.GONE
        }

        aboutInformation.cmbtkVersion?.let {
            cmbtkVersionTv.text = getString(R.string.cmbtk_casl_version_template, aboutInformation.cmbtkVersion)
            cmbtkVersionTv.visibility = View.VISIBLE
        } ?: run {
            cmbtkVersionTv.visibility = View.GONE
        }

        copyrightText?.let {
            copyrightInformationTv.text = it
            copyrightInformationTv.visibility = View.VISIBLE
        } ?: run {
            copyrightInformationTv.visibility = View.GONE
        }
    }

    private val connectedDeviceInfoListener = object : AboutInformation.ConnectedDeviceInfoListener{
        override fun deviceInfoAvailable(deviceInfo: ConnectedDeviceInfo) {
            // A null context means the fragment is no longer attached. The callback is then
            // dropped, so views are not touched and no string lookup is made.
            context?.let {
                showDeviceInfo(it, deviceInfo)
            }
        }
    }

    /**
     * Sets the given text (if any) and fades the TextView in, unless it is already visible.
     */
    private fun showText(textView: TextView, newText: String? = null) {
        // The fade starts from the view's current alpha. Callers set alpha to 0 when hiding, so a
        // view that comes back fades from 0 to 1 over 200 ms.
        if(textView.visibility != View.VISIBLE) {
            newText?.let {
                textView.text = newText
            }
            textView.visibility = View.VISIBLE
            textView.animate().alpha(1f).setDuration(200).start()
        }
    }

    private fun showDeviceInfo(safeContext: Context, deviceInfo: ConnectedDeviceInfo) {
        // The title is reset to hidden and transparent on every callback. It then fades back in as
        // soon as any one device field is non-null; later showText calls on it do nothing because
        // it is already visible.
        connectedDeviceTitleTv.visibility = View.GONE
        connectedDeviceTitleTv.alpha = 0f

        deviceInfo.deviceType?.let {
            showText(deviceTypeTv, safeContext.getString(R.string.cmbtk_device_type_template, it))
            showText(connectedDeviceTitleTv, null)
        } ?: run{
            // Alpha is reset together with GONE so that a later showText for this row fades in
            // from zero.
            deviceTypeTv.alpha = 0f
            deviceTypeTv.visibility = View.GONE
        }

        deviceInfo.deviceName?.let {
            showText(deviceNameTv, safeContext.getString(R.string.cmbtk_device_name_template, it))
            showText(connectedDeviceTitleTv, null)
        } ?: run {
            deviceNameTv.alpha = 0f
            deviceNameTv.visibility = View.GONE
        }

        deviceInfo.deviceFWVersion?.let {
            showText(deviceFWVersionTv, safeContext.getString(R.string.cmbtk_device_fw_template, it))
            showText(connectedDeviceTitleTv, null)
        } ?: run {
            deviceFWVersionTv.alpha = 0f
            deviceFWVersionTv.visibility = View.GONE
        }

        deviceInfo.deviceBatteryLevel?.let {
            showText(deviceBatteryTv, safeContext.getString(R.string.cmbtk_device_battery_template, it))
            showText(connectedDeviceTitleTv, null)
        } ?: run {
            deviceBatteryTv.alpha = 0f
            deviceBatteryTv.visibility = View.GONE
        }
    }

    @Suppress("EmptyClassBlock") // Empty listener type passed to BaseFragment.
    interface AboutFragmentListener
}
