/*
 * Packs a device type code into a two-byte payload, high byte first, and unpacks it.
 */
package com.solvilio.cmbsdk.cognamer.records;

/**
 * CogNamer Device Type Record.
 *
 */
public class DeviceTypeRecord extends CogNamerRecord
{
    public DeviceTypeRecord() {
        type = RecordType.DEVICE_TYPE;
    }
  
    /**
     * For 4660 this stores 18 and 52, which getDeviceType rejoins as 18 << 8 | 52; only 0 to 65535
     * round-trip.
     */
    public void setDeviceType(int deviceType) {
        data = new byte[2];
        data[0] = ((byte)(deviceType / 256));
        data[1] = ((byte)(deviceType % 256));
    }
  
    public DeviceTypeRecord(int deviceType) {
        this();
        setDeviceType(deviceType);
    }
  
    public int getDeviceType() {
        return (data[0] & 0xff) << 8 | (data[1] & 0xff);
    }
}
