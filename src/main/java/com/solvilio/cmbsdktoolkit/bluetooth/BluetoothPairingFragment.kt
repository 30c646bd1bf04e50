/*
 * Runs a reader pairing screen as a state machine over BTPairingState, driven by BluetoothHelper
 * callbacks, permission callbacks, button, menu and back presses. On start it tries the remembered
 * bonded device. Failing that, it scans for a device whose Bluetooth name equals a random token
 * handed to the UI config, then bonds with it and optionally connects through ReaderDevice. Every
 * transition goes through setPairingState, which records the state, cancels pending timeouts,
 * redraws the views and then starts that state's side effect. Results reach the host listener
 * through its paired, connected and connection-failed callbacks.
 */
package com.solvilio.cmbsdktoolkit.bluetooth

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solvilio.cmbsdk.enums.ConnectionState
import com.solvilio.cmbsdk.readerdevice.BluetoothReaderDevice
import com.solvilio.cmbsdk.readerdevice.ReaderDevice
import com.solvilio.cmbsdktoolkit.BaseFragment
import com.solvilio.cmbsdktoolkit.R
import com.solvilio.cmbsdktoolkit.bluetooth.listener.BluetoothHelperListener
import com.solvilio.cmbsdktoolkit.bluetooth.listener.BluetoothPairingFragmentListener
import com.solvilio.cmbsdktoolkit.zxing.BitmapGeneratorUseCase
import java.util.UUID

/**
 * Implements three listener interfaces so the device list, BluetoothHelper and PermissionsHelper
 * all report back into the same pairingState machine; any callback may move the screen to another
 * state.
 */
@SuppressLint("MissingPermission")
class BluetoothPairingFragment :
    BaseFragment<BluetoothPairingFragmentListener>(),
    BluetoothDeviceListAdapter.DeviceClickListener,
    BluetoothHelperListener,
    PermissionsHelper.PermissionsHelperListener {

    companion object {
        @JvmField
        val TAG: String = BluetoothPairingFragment::class.java.simpleName

        @JvmStatic
        fun newInstance(): BluetoothPairingFragment = BluetoothPairingFragment()

        /**
         * Creates a new instance of a BluetoothPairingFragment with arguments.
         * If connectAfterPairing is false, only pairing will be performed after finding the correct device.
         * awaitUserApprovalOnConnect may be used to add additional user confirmation after the connection is established.
         * The connected reader can be obtained after the onBluetoothReaderDeviceConnected callback.
         */
        @JvmStatic
        fun newInstance(connectAfterPairing: Boolean, awaitUserApprovalOnConnect: Boolean): BluetoothPairingFragment {
            // Keys written here are the same ones read back in onCreate; when they are absent, as
            // with the no-argument newInstance, both flags default to true.
            val bundle = Bundle()
            val fragment = BluetoothPairingFragment()
            bundle.putBoolean("connect_after_pairing", connectAfterPairing)
            bundle.putBoolean("await_user_approval", awaitUserApprovalOnConnect)

            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * When false, a successful bond ends in PS_SUCCESS_WITH_CHOICE without connecting, and a
     * reconnected previous device is disconnected again.
     */
    private var connectAfterPairing: Boolean = true
    /**
     * When true, the connected reader is passed to the host only after the next button is pressed,
     * not as soon as the connection succeeds.
     */
    private var awaitUserApproval: Boolean = true

    /**
     * Set in onViewCreated from saved state or PS_INITIAL; every other assignment goes through
     * setPairingState.
     */
    private lateinit var pairingState: BTPairingState
    private lateinit var bluetoothHelper: BluetoothHelper

    /**
     * A UUID string's first 23 characters are 8-4-4-4 hex groups with three hyphens, so removing
     * the hyphens leaves 20 hex characters. Discovery matches a device whose name equals this
     * value exactly.
     */
    private val pairingNameToken = UUID.randomUUID().toString().substring(0, 23).replace("-", "")

    /**
     * Only holds the pairing and discovery timeouts, which lets cancelPendingTimeout clear every
     * pending message on it without touching other work.
     */
    private var handler: Handler? = null

    // View References
    private var topTextView: TextView? = null
    private var dataMatrixImage: ImageView? = null
    /**
     * Shown with a text whenever the current state's config supplies progress text, otherwise
     * hidden.
     */
    private var progressBar: CMBTKProgressBar? = null
    private var belowTextView: TextView? = null
    private var bottomButton: Button? = null
    private var advancedInstructionsLayout: ConstraintLayout? = null
    private var nextButtonContainer: ConstraintLayout? = null
    private var nextButton: Button? = null
    private var deviceListContainer: ConstraintLayout? = null
    private var deviceListInfoView: TextView? = null
    private var deviceRecyclerView: RecyclerView? = null
    private var deviceListProgressBar: ProgressBar? = null

    /**
     * Created in onCreateView, so every use must come after the view exists.
     */
    private lateinit var listAdapter: BluetoothDeviceListAdapter
    private lateinit var permissionsHelper: PermissionsHelper

    /**
     * Assigned as soon as a connection attempt starts, so forgetting or going back can disconnect
     * a reader that is still connecting; cleared again on a connection error.
     */
    private var connectedDevice: BluetoothReaderDevice? = null

    /**
     * Hides the list spinner, then bonds with the tapped device; pairWithDevice ignores a device
     * that is already bonding.
     */
    override fun onDeviceClick(position: Int) {
        deviceListProgressBar?.visibility = View.GONE
        pairWithDevice(listAdapter.getItem(position))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Timeouts run on the looper of the thread calling onCreate; with no looper the handler
        // stays null and no timeout is ever posted.
        handler = Looper.myLooper()?.let { Handler(it) }

        arguments?.let {
            connectAfterPairing = it.getBoolean("connect_after_pairing", true)
            awaitUserApproval = it.getBoolean("await_user_approval", true)
        }

        // Keeps this instance, with its helpers, handler and connectedDevice, across configuration
        // changes instead of recreating them.
        retainInstance = true
        bluetoothHelper = BluetoothHelper(this)
        permissionsHelper = PermissionsHelper(this, this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.cmbtk_fragment_bluetooth_pairing, container, false)
        topTextView = rootView.findViewById(R.id.tvTopText)
        dataMatrixImage = rootView.findViewById(R.id.ivDataMatrix)
        progressBar = rootView.findViewById(R.id.cmbtk_progressBar)
        belowTextView = rootView.findViewById(R.id.tvBelowText)
        bottomButton = rootView.findViewById(R.id.btnBottom)
        nextButton = rootView.findViewById(R.id.btnNext)
        advancedInstructionsLayout = rootView.findViewById(R.id.advancedInstructionsLayout)
        deviceRecyclerView = rootView.findViewById(R.id.rvBTDevices)
        deviceListInfoView = rootView.findViewById(R.id.tvDeviceListInfo)
        nextButtonContainer = rootView.findViewById(R.id.btnNextContainer)
        deviceListContainer = rootView.findViewById(R.id.deviceListContainer)
        deviceListProgressBar = rootView.findViewById(R.id.pbDeviceList)

        bottomButton!!.setOnClickListener { handleBottomButtonClicked() }
        nextButton!!.setOnClickListener { handleNextButtonClicked() }

        deviceRecyclerView?.layoutManager = LinearLayoutManager(context)
        deviceRecyclerView?.addItemDecoration(
            DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        )

        listAdapter = BluetoothDeviceListAdapter(this)
        deviceRecyclerView?.adapter = listAdapter

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A restored state is re-entered only once permissions are granted, because
        // onPermissionsGranted calls setPairingState with the current value.
        val pairingState = (savedInstanceState?.getSerializable("current_state") as? BTPairingState)
        this.pairingState = pairingState ?: BTPairingState.PS_INITIAL

        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                // When this screen does not consume the press, the callback disables itself before
                // asking the activity again, so the dispatcher skips it and ordinary back handling
                // runs instead of looping back here.
                override fun handleOnBackPressed() {
                    if (!handleBackPressed() && isEnabled) {
                        isEnabled = false
                        requireActivity().onBackPressed()
                    }
                }
            }
        )

        // Run permission check on UI thread
        Handler(Looper.getMainLooper()).post {
            // The post may run after the fragment is detached, so the permission request is
            // skipped unless the fragment is still added.
            if (isAdded) {
                permissionsHelper.requestNecessaryPermissions()
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        setToolbarConfiguration(true, getString(R.string.cmbtk_bluetooth_pairing_title))
    }

    override fun onStart() {
        super.onStart()
        // Bluetooth on/off broadcasts are received only while started; they move the screen to
        // PS_INITIAL or PS_FAIL.
        bluetoothHelper.registerBluetoothStateChanged(requireContext())
    }

    override fun onStop() {
        super.onStop()
        bluetoothHelper.unregisterBluetoothStateChanged(requireContext())
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears any pending pairing or discovery timeout so neither fires against a destroyed
        // fragment, then stops scanning.
        cancelPendingTimeout()
        bluetoothHelper.stopDiscovery(permissionsHelper.arePermissionsGranted())
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clears any existing items before inflating so the connect menu is the only menu shown
        // while this fragment is active.
        menu.clear()
        inflater.inflate(R.menu.cmbtk_bluetooth_connect_menu, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        menu.findItem(R.id.menu_refresh)?.let {
            // applyUiState invalidates the options menu on every state change, so refresh
            // visibility is recomputed for each new state.
            it.isVisible = PairingUIStateConfigCreator.shouldShowRefresh(pairingState)
        }

        super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when {
            item.itemId == R.id.menu_refresh -> handleRefreshClicked()
            // Home goes through the activity's back handling, which reaches the callback
            // registered in onViewCreated and therefore handleBackPressed.
            item.itemId == android.R.id.home -> activity?.onBackPressed()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()

        // Minus one hands brightness back to the system setting, undoing the full brightness
        // applyUiState sets when a bitmap is shown.
        setScreenBrightness(-1f)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable("current_state", pairingState)
        super.onSaveInstanceState(outState)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Results for request code 1001 go to PermissionsHelper; any other code follows the
        // default path.
        if (requestCode == 1001) {
            permissionsHelper.onRequestPermissionResult(permissions, grantResults)
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1002) {
            when {
                // Any result other than RESULT_OK fails with the Bluetooth-disabled message;
                // because that message id is set, showConnectionFailure also reports it to the
                // host.
                resultCode != Activity.RESULT_OK -> setPairingState(BTPairingState.PS_FAIL, R.string.cmbtk_bt_disabled_err_message)
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onBluetoothDeviceDiscovered(device: BluetoothDevice) {

        // Only peripheral or uncategorized major classes are considered, and what happens to them
        // depends on the state: they are listed in PS_DEVICE_LIST, name-matched in PS_SCANNING,
        // and ignored in any other state.
        if (device.bluetoothClass.majorDeviceClass == BluetoothClass.Device.Major.PERIPHERAL
            || device.bluetoothClass.majorDeviceClass == BluetoothClass.Device.Major.UNCATEGORIZED
        ) {
            when {
                pairingState == BTPairingState.PS_DEVICE_LIST -> addDiscoveredDevice(device)
                pairingState == BTPairingState.PS_SCANNING -> onNamedDeviceFound(device)
            }
        }

    }

    override fun onFinishDiscovery() {
        when {
            pairingState == BTPairingState.PS_DEVICE_LIST -> {
                deviceListInfoView?.text = getString(R.string.cmbtk_no_bt_found)
                deviceListProgressBar?.visibility = View.GONE
            }
            // While scanning for the token device, a finished discovery round starts another one,
            // so scanning continues until a match or the 30-second timeout.
            pairingState == BTPairingState.PS_SCANNING -> bluetoothHelper.startDiscovery(this, permissionsHelper.arePermissionsGranted())
        }
    }

    override fun onDisabledBluetooth() {
        setPairingState(BTPairingState.PS_FAIL, R.string.cmbtk_bt_disabled_err_message)
    }

    override fun onEnabledBluetooth() {
        setPairingState(BTPairingState.PS_INITIAL)
    }

    /**
     * Only BOND_BONDED while in PS_PAIRING acts. Other bond states, including BOND_NONE, change
     * nothing and leave the 20-second pairing timeout to end the attempt.
     */
    override fun onBondStateChanged(bondState: Int, prevBondState: Int, bluetoothDevice: BluetoothDevice) {
        when {
            // Do nothing if the app is currently not looking for the bonded device
            pairingState != BTPairingState.PS_PAIRING -> return
            bondState == BluetoothDevice.BOND_BONDED -> {
                // The address is stored first so that the next PS_INITIAL finds this device in
                // connectToPreviousDevice.
                BluetoothHelper.setLastPairedBluetoothDevice(context, bluetoothDevice.address)
                host?.onBluetoothDevicePaired(bluetoothDevice)

                when {
                    connectAfterPairing -> {
                        // PS_CONNECTING must be set before connectToDevice, whose callback drops
                        // results unless the state is still one of the two connecting states.
                        setPairingState(BTPairingState.PS_CONNECTING)
                        connectToDevice(bluetoothDevice)
                    }
                    else -> setPairingState(BTPairingState.PS_SUCCESS_WITH_CHOICE)
                }
            }
        }
    }

    override fun showRationaleBluetooth() {
        showRationaleDialog(R.string.cmbtk_rationale_message_bluetooth)
    }

    override fun showDeniedDialogBluetooth() {
        showPermissionDeniedDialog(R.string.cmbtk_permissions_required_bluetooth)
    }

    override fun onPermissionsGranted() {
        // Re-applies the current state so its UI and side effect start now that discovery and
        // bonding are allowed.
        setPairingState(pairingState)
    }

    override fun showRationaleLocation() {
        showRationaleDialog(R.string.cmbtk_rationale_message_location)
    }

    override fun showDeniedDialogLocation() {
        showPermissionDeniedDialog(R.string.cmbtk_permissions_required_location)
    }

    private fun pairWithDevice(device: BluetoothDevice) {
        when {
            // Skips a device that is already bonding, so a repeated tap or a repeated discovery
            // report does not start a second bond.
            device.bondState != BluetoothDevice.BOND_BONDING -> {
                // Enters PS_PAIRING before createBond so that discovery is stopped, the timeout is
                // posted and onBondStateChanged accepts the result.
                setPairingState(BTPairingState.PS_PAIRING)
                device.createBond()
            }
        }
    }

    private fun handleBottomButtonClicked() {
        // The bottom button's meaning depends on the state: it forgets a paired or failed previous
        // device, leaves scanning for the advanced instructions, or retries after a failure.
        when (pairingState) {
            BTPairingState.PS_SUCCESS_WITH_CHOICE -> forgetPairedDevice()
            BTPairingState.PS_CONNECTING_PREVIOUS_FAIL -> forgetPairedDevice()
            BTPairingState.PS_SCANNING -> setPairingState(BTPairingState.PS_ADVANCED)
            BTPairingState.PS_TIMEOUT -> setPairingState(BTPairingState.PS_ADVANCED)
            BTPairingState.PS_FAIL -> setPairingState(BTPairingState.PS_INITIAL)
            // Lets the user abandon a slow reconnection; the state change also makes the
            // still-running connect callback discard its result.
            BTPairingState.PS_CONNECTING_TO_PREVIOUS -> setPairingState(BTPairingState.PS_CONNECTING_PREVIOUS_FAIL)
            else -> {
                // Do nothing
            }
        }
    }

    /**
     * errMessage is a string resource id with minus one meaning none. Order matters: any pending
     * timeout is cancelled before the new state's action can post its own, and the UI is applied
     * before the action, so a nested transition (PS_INITIAL choosing PS_SCANNING) repaints last.
     */
    private fun setPairingState(state: BTPairingState, errMessage: Int = -1) {

        pairingState = state

        cancelPendingTimeout()
        applyUiState(state, errMessage)

        when (state) {
            BTPairingState.PS_INITIAL -> {
                connectToPreviousDevice()
            }
            BTPairingState.PS_SCANNING -> {
                startDiscoveryWithTimeout()
            }
            BTPairingState.PS_PAIRING -> {
                waitForPairing()
            }
            BTPairingState.PS_DEVICE_LIST -> {
                startScan()
            }
            BTPairingState.PS_FAIL -> {
                showConnectionFailure(errMessage)
            }
            else -> {
                // All other states, including both connecting states, success, timeout and the
                // advanced screens, stop any running discovery.
                bluetoothHelper.stopDiscovery(permissionsHelper.arePermissionsGranted())
            }
        }
    }

    private fun waitForPairing() {
        bluetoothHelper.stopDiscovery(permissionsHelper.arePermissionsGranted())
        // If no BOND_BONDED arrives within 20 seconds, the state becomes PS_FAIL with the
        // pairing-failed message; any state change before then cancels this.
        handler?.postDelayed({ onPairingTimedOut() }, 20000L)
    }

    private fun showConnectionFailure(errMessage: Int) {
        bluetoothHelper.stopDiscovery(permissionsHelper.arePermissionsGranted())

        // Without a message the host is not notified here; for example the connection error path
        // passes none and reports the real error itself.
        if (errMessage != -1) {
            host?.onBluetoothDeviceConnectionFailed(Throwable(getString(errMessage)))
        }
    }

    private fun connectToDevice(device: BluetoothDevice) {
        val context = context

        if (context != null) {
            // Captured before connecting so the callback knows which flow started it, even if the
            // state has since changed.
            val connectingToPreviousDevice = pairingState == BTPairingState.PS_CONNECTING_TO_PREVIOUS

            val reader =
                ReaderDevice.getBluetoothReaderDevice(context, device) as BluetoothReaderDevice

            // Sets the timeout value on the reader's dataManSystem before connect is called.
            reader.dataManSystem.timeout = 60000

            reader.connect { connectedDevice, error ->
                when {
                    // Results arriving after the fragment has lost its context, or after the user
                    // moved away from both connecting states, are dropped without touching state
                    // or the host.
                    this@BluetoothPairingFragment.context == null -> return@connect
                    pairingState != BTPairingState.PS_CONNECTING_TO_PREVIOUS
                        && pairingState != BTPairingState.PS_CONNECTING -> return@connect
                }

                var processed = false

                if (error != null) {
                    this@BluetoothPairingFragment.connectedDevice = null

                    when {
                        // A failed reconnection goes to PS_CONNECTING_PREVIOUS_FAIL, from which
                        // refresh retries PS_INITIAL and the bottom button forgets the device and
                        // rescans.
                        connectingToPreviousDevice -> {
                            setPairingState(BTPairingState.PS_CONNECTING_PREVIOUS_FAIL)
                            processed = true
                        }
                        else -> {
                            setPairingState(BTPairingState.PS_FAIL)
                            host?.onBluetoothDeviceConnectionFailed(error)
                            processed = true
                        }
                    }
                }

                if (processed) return@connect

                val bluetoothDevice = connectedDevice as BluetoothReaderDevice

                when {
                    connectingToPreviousDevice -> {
                        // With pairing-only mode the reconnected reader is dropped right away; the
                        // device still counts as paired and the address is refreshed.
                        if (!connectAfterPairing) {
                            connectedDevice.disconnect()
                        }

                        BluetoothHelper.setLastPairedBluetoothDevice(
                            this@BluetoothPairingFragment.context,
                            bluetoothDevice.bluetoothDeviceAddress
                        )
                        host?.onBluetoothDevicePaired(device)
                        if (connectAfterPairing && !awaitUserApproval) {
                            host?.onBluetoothReaderDeviceConnected(bluetoothDevice)
                        }
                    }
                    else -> {
                        // With approval required, the host gets the reader later from
                        // handleNextButtonClicked when the user presses next.
                        if (!awaitUserApproval) {
                            host?.onBluetoothReaderDeviceConnected(bluetoothDevice)
                        }
                    }
                }

                setPairingState(BTPairingState.PS_SUCCESS_WITH_CHOICE)
                this@BluetoothPairingFragment.connectedDevice = bluetoothDevice
            }

            // Set right after connect is called, before its callback runs, so the reader can be
            // disconnected while still connecting.
            this.connectedDevice = reader
        }
    }

    /**
     * Disconnects and unpairs the remembered device, clears its stored address so PS_INITIAL will
     * not pick it again, and restarts the token scan.
     */
    private fun forgetPairedDevice() {
        connectedDevice?.disconnect()
        connectedDevice = null
        BluetoothHelper.unpairLastPairedBluetoothDevice(context)
        BluetoothHelper.setLastPairedBluetoothDevice(context, "")
        setPairingState(BTPairingState.PS_SCANNING)
    }

    private fun onPairingTimedOut() {
        setPairingState(BTPairingState.PS_FAIL, R.string.cmbtk_pairing_failed)
    }

    private fun onDiscoveryTimedOut() {
        setPairingState(BTPairingState.PS_TIMEOUT)
    }

    private fun connectToPreviousDevice() {
        // Only a bonded device whose address equals the stored one is reused. When
        // getBondedDevices returns null or nothing matches, the loop falls through to PS_SCANNING.
        val bondedDevices = bluetoothHelper.getBondedDevices()

        if (bondedDevices != null) {
            val lastPairedBluetoothDeviceAddress: String? = BluetoothHelper.getLastPairedBluetoothDeviceAddress(context)

            for (device in bondedDevices) {
                when {
                    device.address != lastPairedBluetoothDeviceAddress -> continue
                    else -> {
                        // The state is set before connecting because the connect callback checks
                        // for PS_CONNECTING_TO_PREVIOUS, and connectToDevice reads it to choose
                        // the reconnection flow.
                        setPairingState(BTPairingState.PS_CONNECTING_TO_PREVIOUS)
                        connectToDevice(device)
                        return
                    }

                }
            }
        }

        setPairingState(BTPairingState.PS_SCANNING)
    }

    private fun startDiscoveryWithTimeout() {
        bluetoothHelper.startDiscovery(this, permissionsHelper.arePermissionsGranted())
        // Scanning that finds no token device within 30 seconds ends in PS_TIMEOUT, from which
        // refresh or the bottom button continue.
        handler?.postDelayed({ onDiscoveryTimedOut() }, 30000L)
    }

    private fun startScan() {
        deviceListProgressBar?.visibility = View.VISIBLE
        // The list is emptied before each scan so a refresh shows only devices found in this
        // round.
        listAdapter.clearDevices()
        bluetoothHelper.startDiscovery(this, permissionsHelper.arePermissionsGranted())
        deviceListInfoView?.text = getString(R.string.cmbtk_scanning)
    }

    private fun handleNextButtonClicked() {
        when (pairingState) {
            BTPairingState.PS_SUCCESS_WITH_CHOICE -> {
                // A reader still connected is handed to the host. A null, disconnected or
                // pairing-only reader, or a missing host, just leaves the screen via back.
                connectedDevice?.let {
                    BluetoothHelper.setLastPairedBluetoothDevice(context, it.bluetoothDeviceAddress)

                    when {
                        it.connectionState == ConnectionState.Connected && host != null -> {
                            host?.onBluetoothReaderDeviceConnected(it)
                            return
                        }
                        else -> {
                            activity?.onBackPressed()
                            return
                        }
                    }
                }

                activity?.onBackPressed()
            }
            // Next walks forward through the advanced screens, and handleBackPressed walks the
            // same steps in reverse.
            BTPairingState.PS_ADVANCED -> setPairingState(BTPairingState.PS_CHECK_DEVICE_NAME)
            BTPairingState.PS_CHECK_DEVICE_NAME -> setPairingState(BTPairingState.PS_DEVICE_LIST)
            else -> {
                // Do nothing
            }
        }
    }

    private fun handleRefreshClicked() {
        when (pairingState) {
            BTPairingState.PS_DEVICE_LIST -> startScan()
            BTPairingState.PS_TIMEOUT -> setPairingState(BTPairingState.PS_SCANNING)
            BTPairingState.PS_CONNECTING_PREVIOUS_FAIL -> setPairingState(BTPairingState.PS_INITIAL)
            else -> {
                // do nothing
            }
        }
    }

    private fun handleBackPressed(): Boolean {
        when {
            // Returning false hands the press to normal back handling, so without permissions back
            // always leaves the screen.
            !permissionsHelper.arePermissionsGranted() -> return false
        }

        when (pairingState) {
            BTPairingState.PS_DEVICE_LIST -> setPairingState(BTPairingState.PS_CHECK_DEVICE_NAME)
            BTPairingState.PS_CHECK_DEVICE_NAME -> setPairingState(BTPairingState.PS_ADVANCED)
            BTPairingState.PS_ADVANCED -> setPairingState(BTPairingState.PS_SCANNING)
            BTPairingState.PS_SUCCESS_WITH_CHOICE -> {
                // Leaving from the success screen disconnects the reader the user did not accept,
                // then lets the back press continue.
                this@BluetoothPairingFragment.connectedDevice?.disconnect()
                return false
            }
            else -> return false
        }

        return true
    }

    private fun cancelPendingTimeout() {
        // A null token removes every callback and message on the handler, so both the 20-second
        // and the 30-second timeouts are cleared together.
        handler?.removeCallbacksAndMessages(null)
    }

    private fun addDiscoveredDevice(device: BluetoothDevice) {
        // The info text is updated only when the adapter reports an insert, and it is visible only
        // while the list still has zero items.
        if (listAdapter.insertNewDevice(device)) {
            deviceListInfoView?.visibility = if (listAdapter.itemCount == 0) View.VISIBLE else View.GONE
        }
    }

    private fun onNamedDeviceFound(device: BluetoothDevice) {
        // Exact name equality with the random token picks the one reader meant for this session
        // out of all peripherals found.
        if (device.name == pairingNameToken) {
            pairWithDevice(device)
        }
    }

    private fun applyUiState(pairingState: BTPairingState, errorMessage: Int) {
        val configCreator = PairingUIStateConfigCreator(BitmapGeneratorUseCase())
        // The config creator receives the state, the error resource id and a string that embeds
        // the session token; the config's minus-one fields mean that element is absent.
        val config = configCreator.getConfigForState(pairingState, errorMessage, "~abc40001:$pairingNameToken")

        activity?.invalidateOptionsMenu()

        if (config.topText != -1) {
            topTextView?.visibility = View.VISIBLE
            topTextView?.setText(config.topText)
        } else {
            topTextView?.visibility = View.GONE
        }

        // Brightness goes to full only when the config supplies a bitmap; every other state
        // returns it to the system setting.
        val darkenScreen = config.ivDMBitmap == null
        setScreenBrightness(if (darkenScreen) -1f else 1f)

        // A resource image takes priority over the generated bitmap; with neither, the image view
        // is hidden.
        if (config.ivDMResID != -1) {
            dataMatrixImage?.visibility = View.VISIBLE
            dataMatrixImage?.setImageResource(config.ivDMResID)
        } else if (!darkenScreen) {
            dataMatrixImage?.visibility = View.VISIBLE
            dataMatrixImage?.setImageBitmap(config.ivDMBitmap)
        } else {
            dataMatrixImage?.visibility = View.GONE
        }

        if (config.belowText != -1) {
            belowTextView?.visibility = View.VISIBLE
            belowTextView?.setText(config.belowText)
        } else {
            belowTextView?.visibility = View.GONE
        }

        // The bottom button stays hidden until permissions are granted, even when the config
        // provides a label.
        if (config.btnBottomText != -1 && permissionsHelper.arePermissionsGranted()) {
            bottomButton?.visibility = View.VISIBLE
            bottomButton?.setText(config.btnBottomText)
        } else {
            bottomButton?.visibility = View.GONE
        }

        if (config.progressBarText != -1) {
            progressBar?.setVisibleWithText(config.progressBarText)
        } else {
            progressBar?.visibility = View.GONE
        }

        // States without their own next-button title fall back to the plain next label.
        nextButton?.setText(if (config.btnNextTitle != -1) config.btnNextTitle else R.string.cmbtk_next)
        nextButtonContainer?.visibility = if (config.isBtnNextVisible) View.VISIBLE else View.GONE
        advancedInstructionsLayout?.visibility = if (config.isAdvancedScreenVisible) View.VISIBLE else View.GONE

        val showDevices = if (config.isDeviceListVisible) View.VISIBLE else View.GONE
        deviceListInfoView?.visibility = showDevices
        deviceListContainer?.visibility = showDevices
    }

    private fun setScreenBrightness(brightnessVal: Float) {
        val window = activity?.window
        val layoutParams = window?.attributes

        // Window attributes take effect only when assigned back to the window, so the modified
        // params are written back.
        layoutParams?.screenBrightness = brightnessVal
        activity?.window?.attributes = layoutParams
    }

    private fun showPermissionDeniedDialog(messageId: Int) {
        // The dialog cannot be dismissed without a choice: go to settings opens this app's details
        // page, and cancel fails with the same message id, which showConnectionFailure also
        // reports to the host.
        context?.let { context ->
            AlertDialog.Builder(context)
                .setMessage(messageId)
                .setPositiveButton(R.string.cmbtk_go_to_settings) { _, _ ->
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    intent.data = Uri.fromParts("package", context.packageName, null)
                    context.startActivity(intent)
                }
                .setNegativeButton(R.string.cmbtk_dialog_cancel) { _, _ ->
                    setPairingState(BTPairingState.PS_FAIL, messageId)
                }
                .setCancelable(false)
                .show()
        }
    }
    /**
     * Grant re-requests the permissions through PermissionsHelper; cancel fails with the rationale
     * message, which is reported to the host as well.
     */
    private fun showRationaleDialog(messageId: Int) {
        AlertDialog.Builder(requireContext())
            .setMessage(messageId)
            .setPositiveButton(R.string.cmbtk_grant) { _, _ ->
                permissionsHelper.performRequestPermissions()
            }
            .setNegativeButton(R.string.cmbtk_dialog_cancel) { _, _ ->
                setPairingState(BTPairingState.PS_FAIL, messageId)
            }
            .setCancelable(false)
            .show()
    }
}
