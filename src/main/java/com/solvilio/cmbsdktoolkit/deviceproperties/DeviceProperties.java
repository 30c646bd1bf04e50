package com.solvilio.cmbsdktoolkit.deviceproperties;

import com.solvilio.cmbsdk.enums.ConnectionState;

import java.util.Objects;

/**
 * A device properties class. It includes the connection state of the overall SDK and some properties of the connected device.
 *
 * <br>
 * <h2>Used by:</h2>
 * {@link DevicePropertiesFragment}
 *
 * @see com.solvilio.cmbsdktoolkit.deviceproperties.DevicePropertiesFragment
 */
public class DeviceProperties {
    /**
     * Starts as Disconnected, so a new object reads as disconnected while every other field is
     * still null.
     */
    private ConnectionState connectionState = ConnectionState.Disconnected;
    /**
     * A null field means the value is unknown; the fragment hides any field whose value is null.
     */
    private String deviceName;
    private String deviceType;
    private String serialNumber;
    private String firmwareVersion;
    private String macAddress;
    private String ipAddress;
    /**
     * Only setMountType sets this; the seven-argument constructor leaves it null.
     */
    private MountType mountType;

    public DeviceProperties() {
        // empty constructor
    }

    /**
     * Two objects are equal when the connection state and the six string fields match.
     * Objects.equals treats two nulls as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so a subclass instance is never equal to a base
        // instance.
        if (o == null || getClass() != o.getClass()) return false;
        DeviceProperties that = (DeviceProperties) o;
        return connectionState == that.connectionState &&
                Objects.equals(deviceName, that.deviceName) &&
                Objects.equals(deviceType, that.deviceType) &&
                Objects.equals(serialNumber, that.serialNumber) &&
                Objects.equals(firmwareVersion, that.firmwareVersion) &&
                Objects.equals(macAddress, that.macAddress) &&
                Objects.equals(ipAddress, that.ipAddress);
    }

    /**
     * Hashes the same fields that equals compares. Keep the two field lists in step, or equal
     * objects could get different hash codes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(connectionState, deviceName, deviceType, serialNumber, firmwareVersion, macAddress, ipAddress);
    }

    /**
     * String fields are printed inside quotes, so a null field shows as 'null'.
     */
    @Override
    public String toString() {
        return "DeviceProperties{" +
                "connectionState=" + connectionState +
                ", deviceName='" + deviceName + '\'' +
                ", deviceType='" + deviceType + '\'' +
                ", serialNumber='" + serialNumber + '\'' +
                ", firmwareVersion='" + firmwareVersion + '\'' +
                ", macAddress='" + macAddress + '\'' +
                ", ipAddress='" + ipAddress + '\'' +
                '}';
    }

    /**
     * Constructor for a device properties object.
     *
     * @param connectionState The connection state of the SDK.
     * @param deviceName      The CMBSDK device name.
     * @param deviceType      The device type of the connected device.
     * @param serialNumber    The serial number of the connected device.
     * @param firmwareVersion The firmware version of the connected device.
     * @param macAddress      The MAC address of the connected device
     * @param ipAddress       The IP address of the connected device
     */
    public DeviceProperties(ConnectionState connectionState, String deviceName, String deviceType, String serialNumber, String firmwareVersion, String macAddress, String ipAddress) {
        // Values are stored as given, without checks, and any of them may be null.
        this.connectionState = connectionState;
        this.deviceName = deviceName;
        this.deviceType = deviceType;
        this.serialNumber = serialNumber;
        this.firmwareVersion = firmwareVersion;
        this.macAddress = macAddress;
        this.ipAddress = ipAddress;
    }

    /**
     * Gets the connection state of the SDK.
     *
     * @return The connection state of the SDK.
     */
    public ConnectionState getConnectionState() {
        return connectionState;
    }

    /**
     * Gets the CMBSDK device name.
     *
     * @return The CMBSDK device name.
     */
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Gets the device type of the connected device.
     *
     * @return The device type of the connected device.
     */
    public String getDeviceType() {
        return deviceType;
    }

    /**
     * Gets the firmware version of the connected device.
     *
     * @return the firmware version of the connected device.
     */
    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    /**
     * Get the IP address of the device
     *
     * @return the IP address of the device
     */
    public String getIpAddress() {
        return ipAddress;
    }

    /**
     * Get the MAC address of the device
     *
     * @return the MAC address of the device
     */
    public String getMacAddress() {
        return macAddress;
    }

    /**
     * Get the mount type of the device
     *
     * @return the mount type of the device
     */
    public MountType getMountType() {
        return mountType;
    }

    /**
     * Gets the serial number of the connected device.
     *
     * @return The serial number of the connected device.
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Sets the connection state of the SDK.
     *
     * @param connectionState The connection state of the SDK.
     */
    public void setConnectionState(ConnectionState connectionState) {
        this.connectionState = connectionState;
    }

    /*
     * Set the CMBSDK device name.
     *
     * @param deviceName The CMBSDK device name.
     */
    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * Sets the device type of the connected device.
     *
     * @param deviceType The device type of the connected device.
     */
    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * Sets the firmware version of the connected device.
     *
     * @param firmwareVersion The firmware version of the connected device.
     */
    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    /**
     * Set the IP address of the device
     */
    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    /**
     * Set the MAC address of the device
     */
    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    /*
     * Set the mount type of the device
     */
    public void setMountType(MountType mountType) {
        this.mountType = mountType;
    }

    /**
     * Sets the serial number of the connected device.
     *
     * @param serialNumber The serial number of the connected device.
     */
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

}
