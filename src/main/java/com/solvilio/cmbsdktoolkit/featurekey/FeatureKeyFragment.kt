/*
 * Lets the user activate a feature key by scanning a QR code with the phone camera, and shows
 * whether the key currently registers. When the view is built, the stored key is registered again
 * to set the starting state, and the camera reader is created. onStart connects the reader and
 * onStop disconnects it, and the scan button is enabled only while the reader is connected. A good
 * read loses every fifth character, then is registered and saved through FeatureKeyUtils. Every
 * registration result goes through handleRegisterResult, which sets state, refreshes the status
 * text and, when an action was supplied, broadcasts the result code.
 */
package com.solvilio.cmbsdktoolkit.featurekey

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatButton

import com.solvilio.cmbsdk.enums.ConnectionState
import com.solvilio.cmbsdk.enums.Symbology
import com.solvilio.cmbsdk.exceptions.CameraPermissionException
import com.solvilio.cmbsdk.readerdevice.ReadResults
import com.solvilio.cmbsdk.readerdevice.ReaderDevice
import com.solvilio.cmbsdktoolkit.BaseFragment
import com.solvilio.cmbsdktoolkit.R
import com.solvilio.cmbsdktoolkit.util.CMBTKAlertDialog
import com.google.android.material.snackbar.Snackbar

/**
 * Acts as its own reader listener and connection callback, so reader events arrive in the
 * overrides below.
 */
class FeatureKeyFragment : BaseFragment<FeatureKeyFragment.FeatureKeyFragmentListener>(), ReaderDevice.ReaderDeviceListener, ReaderDevice.OnConnectionCompletedListener {

    companion object {
        @JvmField
        val TAG: String = FeatureKeyFragment::class.java.canonicalName ?: FeatureKeyFragment::class.java.simpleName
        /**
         * Extra under which the broadcast carries the raw registration code, where 0 means the key
         * registered.
         */
        const val FEATURE_KEY_STATE_BUNDLE_KEY = "featureKeyState"
        private const val ARG_ACTION_FEATURE_KEY_STATE_CHANGED = "actionFeatureKeyStateChanged"

        @JvmStatic
        fun newInstance(): FeatureKeyFragment {
            return FeatureKeyFragment()
        }

        @JvmStatic
        fun newInstance(actionFeatureKeyStateChanged: String): FeatureKeyFragment {
            val args = Bundle().apply {
                putString(ARG_ACTION_FEATURE_KEY_STATE_CHANGED, actionFeatureKeyStateChanged)
            }
            return FeatureKeyFragment().apply {
                arguments = args
            }
        }
    }

    interface FeatureKeyFragmentListener

    private lateinit var statusText: TextView
    private lateinit var scanButton: AppCompatButton
    private lateinit var scanPreview: RelativeLayout
    /**
     * Assigned by initPhoneCamera from onCreateView, which runs before onStart uses it to connect.
     */
    private lateinit var readerDevice: ReaderDevice
    /**
     * Only the camera-permission snackbar is kept here, so onStop can dismiss it; the
     * connection-error snackbar is not stored.
     */
    private var snackbar: Snackbar? = null

    private var broadcastAction: String? = null
    /**
     * Stays INACTIVE until onCreateView registers the stored key.
     */
    private var state: FeatureKeyState = FeatureKeyState.INACTIVE

    override fun onAttach(context: Context) {
        super.onAttach(context)
        setToolbarConfiguration(true, resources.getString(R.string.cmbtk_feature_key_title))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)
        arguments?.let {
            broadcastAction = it.getString(ARG_ACTION_FEATURE_KEY_STATE_CHANGED)
        }
    }

    private fun deactivateFeatureKey(currentContext: Context) {
        // Registers and saves an empty key with no warning dialog; the state then follows whatever
        // code the SDK returns for it.
        applyFeatureKey("", currentContext, false)
    }

    // Drops every fifth character, starting with the first one
    private fun stripSeparators(readString: String): String {
        var currentFragment = 0

        // The counter relies on filterNot visiting characters in order: for "ABCDEFGHIJK" it is 0,
        // 5 and 10 at A, F and K, leaving "BCDEGHIJ".
        return readString.filterNot { _ ->
            val i = currentFragment++
            i % 5 == 0
        }
    }

    private fun onScanButtonClicked(button: View) {
        // An active key must be confirmed away before a new one is scanned; with no active key,
        // scanning starts at once.
        if (state == FeatureKeyState.ACTIVE) {
            showDeactivateConfirmDialog(button.context, DialogInterface.OnClickListener { dialogInterface, which ->
                onDeactivateConfirmed(button, dialogInterface, which)
            })
        } else {
            readerDevice.startScanning()
        }
    }

    private fun onDeactivateConfirmed(button: View, @Suppress("UNUSED_PARAMETER") dialogInterface: DialogInterface, @Suppress("UNUSED_PARAMETER") which: Int) {
        // Clears the old key first, then scans so the user can supply a replacement.
        deactivateFeatureKey(button.context)
        readerDevice.startScanning()
    }

    private fun requestCameraPermission() {
        // The answer comes back through onCameraPermissionResult.
        permissionLauncher.launch(Manifest.permission.CAMERA)
    }

    private fun applyFeatureKey(key: String, currentContext: Context, showWarningOnInactive: Boolean) {
        val result = FeatureKeyUtils.setFeatureKey(currentContext, key)
        handleRegisterResult(result, currentContext, showWarningOnInactive)
    }

    private fun handleRegisterResult(registerKeyResult: Int, currentContext: Context, showWarningOnInactive: Boolean) {
        // Only code 0 counts as active; any other code makes the state INACTIVE.
        if (registerKeyResult == 0) {
            state = FeatureKeyState.ACTIVE
        }
        else {
            state = FeatureKeyState.INACTIVE

            // The warning appears only for scanned keys, not for the stored key checked when the
            // view is built or for deactivation.
            if (showWarningOnInactive) {
                val errorMessage = currentContext.getString(FeatureKeyUtils.getRegisterErrorMessageRes(registerKeyResult))

                CMBTKAlertDialog.showInfoDialog(
                        currentContext,
                        currentContext.getString(R.string.cmbtk_feature_key_inactive_warning_title),
                        errorMessage)
            }
        }

        updateStatusView(currentContext)

        // Broadcasts only when an action came in through newInstance; the extra holds the raw
        // code, not the enum.
        broadcastAction?.also {action ->
            val intent = Intent(action)
            intent.putExtra(FEATURE_KEY_STATE_BUNDLE_KEY, registerKeyResult)

            currentContext.sendBroadcast(intent)
        }
    }

    private fun updateStatusView(currentContext: Context) {
        // The text comes from FeatureKeyState.toString, so it shows the state's display name.
        statusText.text = state.toString()
        val color = if (state == FeatureKeyState.ACTIVE) R.color.cmbtk_feature_key_active_status else R.color.cmbtk_feature_key_inactive_status
        statusText.setTextColor(currentContext.resources.getColor(color))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val retView = inflater.inflate(R.layout.cmbtk_fragment_feature_key, container, false)

        statusText = retView.findViewById(R.id.txtStatusValue)
        scanButton = retView.findViewById(R.id.btnScanFeatureKey)
        scanPreview = retView.findViewById(R.id.rlFeatureKeyScanPreview)

        scanButton.setOnClickListener(this::onScanButtonClicked)

        // Registers the stored key again, without a warning, to learn the state shown on entry.
        val featureKey = FeatureKeyUtils.getFeatureKey(requireContext())
        val registerResult = FeatureKeyUtils.getFeatureKeyStatus(featureKey, requireContext())
        handleRegisterResult(registerResult, requireContext(), false)

        // Must run before onStart, which connects the reader this call assigns.
        initPhoneCamera(requireContext())

        return retView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Removes every item already placed in the menu, so this screen shows no options.
        menu.clear()
    }

    private fun onCameraPermissionResult(result: Boolean) {
        context?.let { currentContext ->
            if (result) {
                // Permission granted: retries the connection that failed without it.
                readerDevice.connect(this)
            } else {
                snackbar = Snackbar.make(scanButton, currentContext.getString(R.string.cmbtk_feature_key_scanning_not_available, currentContext.getString(R.string.cmbtk_feature_key_grant_camera_permission)),
                    Snackbar.LENGTH_LONG)

                // When a rationale is due, the snackbar stays until OK is pressed, and OK asks for
                // the permission again.
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    snackbar?.run {
                        duration = Snackbar.LENGTH_INDEFINITE
                        setAction(R.string.cmbtk_dialog_ok, this@FeatureKeyFragment::onPermissionRationaleAccepted)
                    }
                }

                snackbar?.show()
            }
        }
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onPermissionRationaleAccepted(view: View) {
        requestCameraPermission()
    }

    override fun onStart() {
        super.onStart()

        // Reconnects on each start, since onStop disconnects; the outcome arrives in
        // onConnectionCompleted and onConnectionStateChanged.
        readerDevice.connect(this)
    }

    override fun onStop() {
        // Dismissed before disconnecting so the permission prompt does not stay on screen after
        // stop.
        snackbar?.dismiss()
        readerDevice.disconnect()

        super.onStop()
    }

    override fun onConnectionStateChanged(reader: ReaderDevice) {
        // The reader is configured on each connection, and the button is enabled only while
        // connected.
        if (reader.connectionState == ConnectionState.Connected) {
            configureReader(reader)

            scanButton.isEnabled = true
        }else {
            scanButton.isEnabled = false
        }
    }

    override fun onAvailabilityChanged(reader: ReaderDevice) {
    }

    override fun onConnectionCompleted(reader: ReaderDevice, throwable: Throwable?) {
        if (throwable != null) {
            context?.let { currentContext ->
                if (throwable is CameraPermissionException) {
                    requestCameraPermission()
                } else {
                    Snackbar.make(scanButton, currentContext.getString(R.string.cmbtk_feature_key_scanning_not_available, throwable.message),
                        Snackbar.LENGTH_LONG).show()
                }
            }
        }
    }

    override fun onReadResultReceived(reader: ReaderDevice, readResults: ReadResults) {
        context?.let { currentContext ->
            if (readResults.count > 0 && readResults.getResultAt(0).isGoodRead) {
                val readString: String = readResults.getResultAt(0).readString

                // Warnings are on, so a rejected key shows the error dialog.
                applyFeatureKey(stripSeparators(readString), currentContext, true)
            }
        }
    }

    private fun configureReader(reader: ReaderDevice) {
        // Enables QR, the format the key is read from.
        reader.setSymbologyEnabled(Symbology.QR, true, null)

        // Sent to the reader's system as a raw command string after each connection.
        reader.dataManSystem.sendCommand("SET DECODER.EFFORT 3")
    }

    private fun showDeactivateConfirmDialog(currentContext: Context, confirmListener: DialogInterface.OnClickListener) {
        val alertDialog = CMBTKAlertDialog.getCustomDialog(
            currentContext,
            currentContext.getString(R.string.cmbtk_error_dialog_title),
            currentContext.getString(R.string.cmbtk_feature_key_warning_deactivate_feature_key),
            currentContext.getString(R.string.cmbtk_dialog_yes), confirmListener,
            currentContext.getString(R.string.cmbtk_dialog_no), null
        )

        // Not cancelable, so the user must choose yes or no; only yes runs the listener.
        alertDialog.setCancelable(false)
        alertDialog.show()
    }

    /**
     * Registered in the property initializer, during construction, because AndroidX requires
     * registration before the fragment is created.
     */
    private val permissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            onCameraPermissionResult(it)
        }

    private fun initPhoneCamera(currentContext: Context) {
        // Camera mode and preview option flags passed as raw SDK values
        val retDevice = ReaderDevice.getPhoneCameraDevice(currentContext, 0, 128, scanPreview)

        // The listener is set here so that read results and state changes reach this fragment.
        retDevice.setReaderDeviceListener(this)
        readerDevice = retDevice
    }
}
