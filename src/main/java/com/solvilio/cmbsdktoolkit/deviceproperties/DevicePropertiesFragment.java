package com.solvilio.cmbsdktoolkit.deviceproperties;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

import com.solvilio.cmbsdk.enums.ConnectionState;
import com.solvilio.cmbsdktoolkit.BaseFragment;
import com.solvilio.cmbsdktoolkit.R;

/**
 * A fragment for displaying device properties.
 *
 * <br>
 * <h2>Container Activities must implement:</h2>
 * {@link DevicePropertiesFragmentListener}
 *
 * @see DeviceProperties
 */
public class DevicePropertiesFragment extends BaseFragment<DevicePropertiesFragment.DevicePropertiesFragmentListener> {

    /**
     * The alias for this fragment for logging purposes.
     */
    public static final String TAG = DevicePropertiesFragment.class.getName();

    // Widget references
    private TextView deviceNameView;
    private ImageView connectionStateIcon;
    private ImageView deviceImage;
    private TextView connectionStateText;
    private TextView firmwareVersionLabel;
    private TextView firmwareVersionText;
    private TextView serialNumberLabel;
    private TextView serialNumberText;
    private TextView deviceTypeLabel;
    private TextView deviceTypeText;
    private TextView macAddressLabel;
    private TextView macAddressText;
    private TextView ipAddressLabel;
    private TextView ipAddressText;
    private TextView batteryStatusText;

    // Business objects
    private DeviceProperties deviceProperties;

    /**
     * Starts with an empty DeviceProperties so the field setters work even before
     * setDeviceProperties is called.
     */
    public DevicePropertiesFragment() {
        super();
        this.deviceProperties = new DeviceProperties(); // prevent NullPointerException
    }

    public static DevicePropertiesFragment newInstance() {
        return new DevicePropertiesFragment();
    }

    /**
     * Redraws every field from deviceProperties after each setter. A value set while there is no
     * view is still stored and is drawn on the next update.
     */
    private void updateViews() {
        Context context = getContext();
        // Setters can run before onCreateView or after onDestroyView, when the widget references
        // are null. This check makes those calls skip drawing.
        if (context == null || getView() == null) {  // this fragment is probably no longer active
            return;
        }

        updateConnectionState(this.deviceProperties.getConnectionState(), context);
        // The device name has no separate label, so only the value view is shown or hidden.
        updateField(deviceNameView, null, this.deviceProperties.getDeviceName());
        updateField(firmwareVersionText, firmwareVersionLabel, this.deviceProperties.getFirmwareVersion());
        updateField(serialNumberText, serialNumberLabel, this.deviceProperties.getSerialNumber());
        updateField(deviceTypeText, deviceTypeLabel, this.deviceProperties.getDeviceType());
        updateField(macAddressText, macAddressLabel, this.deviceProperties.getMacAddress());
        updateField(ipAddressText, ipAddressLabel, this.deviceProperties.getIpAddress());

        updateDeviceImage();
    }

    /**
     * Any state other than Connected, including null, shows the disconnected text and icon.
     */
    private void updateConnectionState(ConnectionState connectionState, Context context) {
        if (connectionState == ConnectionState.Connected) {
            this.connectionStateText.setText(R.string.cmbtk_connected);
            this.connectionStateIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.cmbtk_reader_on, null));
        } else {
            this.connectionStateText.setText(R.string.cmbtk_disconnected);
            this.connectionStateIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.cmbtk_reader_off, null));
        }
    }

    /**
     * Mount type is checked before device type, so a fixed-mount device always gets the fixed
     * image. The literal is on the left of equals, so a null type falls through to the default
     * image.
     */
    private void updateDeviceImage() {
        int imageResourceId;
        if (this.deviceProperties.getMountType() == MountType.FIXMOUNT) {
            imageResourceId = R.drawable.ic_fixed_mount;
        } else if ("DM8700DX".equals(this.deviceProperties.getDeviceType())) {
            imageResourceId = R.drawable.ic_handheld;
        } else {
            imageResourceId = R.drawable.mx_with_keyboard;
        }
        this.deviceImage.setImageResource(imageResourceId);
    }

    /**
     * A null value hides both the value and its label, while an empty string is still shown.
     * labelView may be null.
     */
    private void updateField(TextView valueView, TextView labelView, String displayValue) {
        if (displayValue != null) {
            valueView.setText(displayValue);
            if (labelView != null) labelView.setVisibility(View.VISIBLE);
            valueView.setVisibility(View.VISIBLE);
        } else {  // hide when empty
            if (labelView != null) labelView.setVisibility(View.GONE);
            valueView.setVisibility(View.GONE);
        }
    }

    // region LifeCycle

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Fails at attach time, so the later casts of host to the listener type cannot fail.
        if (!(this.host instanceof DevicePropertiesFragmentListener)) {
            throw new RuntimeException(this.host + " must implement " + DevicePropertiesFragmentListener.class);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.cmbtk_fragment_device_properties, container, false);

        // find referenced views
        this.deviceNameView = rootView.findViewById(R.id.cmbtk_deviceNameTv);
        this.connectionStateIcon = rootView.findViewById(R.id.cmbtk_connectionStateIv);
        this.connectionStateText = rootView.findViewById(R.id.cmbtk_connectionStateTv);
        this.firmwareVersionLabel = rootView.findViewById(R.id.cmbtk_fwVersionLabelTv);
        this.firmwareVersionText = rootView.findViewById(R.id.cmbtk_fwVersionTv);
        this.serialNumberLabel = rootView.findViewById(R.id.cmbtk_serialNumberLabelTv);
        this.serialNumberText = rootView.findViewById(R.id.cmbtk_serialNumberTv);
        this.deviceTypeLabel = rootView.findViewById(R.id.cmbtk_deviceTypeLabelTv);
        this.deviceTypeText = rootView.findViewById(R.id.cmbtk_deviceTypeTv);
        this.macAddressLabel = rootView.findViewById(R.id.cmbtk_macAddressLabelTv);
        this.macAddressText = rootView.findViewById(R.id.cmbtk_macAddressTv);
        this.ipAddressLabel = rootView.findViewById(R.id.cmbtk_ipAddressLabelTv);
        this.ipAddressText = rootView.findViewById(R.id.cmbtk_ipAddressTv);
        this.deviceImage = rootView.findViewById(R.id.cmbtk_solvilioDeviceIv);
        this.batteryStatusText = rootView.findViewById(R.id.cmbtk_batteryStatusTv);

        return rootView;
    }

    /**
     * Once the views are cleared, updateViews returns early because getView is null.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // remove references to avoid possible memory leaks
        this.deviceNameView = null;
        this.connectionStateIcon = null;
        this.deviceImage = null;
        this.connectionStateText = null;
        this.firmwareVersionLabel = null;
        this.firmwareVersionText = null;
        this.serialNumberLabel = null;
        this.serialNumberText = null;
        this.deviceTypeLabel = null;
        this.deviceTypeText = null;
        this.macAddressLabel = null;
        this.macAddressText = null;
        this.ipAddressLabel = null;
        this.ipAddressText = null;
        this.batteryStatusText = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume asks the host to push current values, since the fragment keeps nothing
        // across view recreation.
        if (this.host != null) {
            ((DevicePropertiesFragmentListener) this.host).requestDevicePropertiesRefresh();
        }
    }

    // endregion

    public void setBatteryStatus(String val) {
        // Calls made while there is no view are dropped. The battery status is not stored in
        // deviceProperties, so it is not redrawn later.
        if (this.batteryStatusText != null) {
            if (val != null) {
                this.batteryStatusText.setText(val);
                this.batteryStatusText.setVisibility(View.VISIBLE);
            } else {
                this.batteryStatusText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the connection state of the SDK.
     *
     * @param val The connection state of the SDK.
     */
    public void setConnectionState(ConnectionState val) {
        this.deviceProperties.setConnectionState(val);
        this.updateViews();
    }

    /**
     * Sets the device mount type.
     *
     * @param val The mount type.
     */
    public void setDeviceMountType(MountType val) {
        this.deviceProperties.setMountType(val);
        this.updateViews();
    }

    /**
     * Sets the CMBSDK device name.
     *
     * @param val The CMBSDK device name.
     */
    public void setDeviceName(String val) {
        this.deviceProperties.setDeviceName(val);
        this.updateViews();
    }

    /**
     * Sets the {@link DeviceProperties} object to use.
     *
     * @param val The {@link DeviceProperties} object to use.
     */
    public void setDeviceProperties(DeviceProperties val) {
        // The fragment keeps this reference, so later field setters change the caller's object.
        this.deviceProperties = val;
        this.updateViews();
    }

    /**
     * Sets the device type of the connected device.
     *
     * @param val The device type of the connected device.
     */
    public void setDeviceType(String val) {
        this.deviceProperties.setDeviceType(val);
        this.updateViews();
    }

    /**
     * Set the firmware version.
     *
     * @param val The firmware version.
     */
    public void setFirmwareVersion(String val) {
        this.deviceProperties.setFirmwareVersion(val);
        this.updateViews();
    }

    /**
     * Set the IP address of the device.
     *
     * @param val The IP address of the device.
     */
    public void setIpAddress(String val) {
        this.deviceProperties.setIpAddress(val);
        this.updateViews();
    }

    /**
     * Set the MAC address of the device.
     *
     * @param val The MAC address of the device.
     */
    public void setMacAddress(String val) {
        this.deviceProperties.setMacAddress(val);
        this.updateViews();
    }

    /**
     * Set the serial number.
     *
     * @param val The serial number.
     */
    public void setSerialNumber(String val) {
        this.deviceProperties.setSerialNumber(val);
        this.updateViews();
    }

    /**
     * Defines the interface (callback) that must be implemented by the activity that hosts this fragment in order to receive events from it.
     */
    public interface DevicePropertiesFragmentListener {
        void requestDevicePropertiesRefresh();
    }
}
