/*
 * Carries a firmware version string as the UTF-8 payload; setFirmwareVersion encodes it and
 * getFirmwareVersion decodes it.
 */
package com.solvilio.cmbsdk.cognamer.records;

/**
 * CogNamer Firmware Version Record.
 *
 */
public class FirmwareVersionRecord extends CogNamerRecord
{
    public FirmwareVersionRecord() {
        type = RecordType.FIRMWARE_VERSION;
    }
  
    /**
     * A null argument throws inside the try and is swallowed, keeping whatever payload was there.
     */
    public void setFirmwareVersion(String firmwareVersion) {
        try {
            data = firmwareVersion.getBytes("UTF-8");
        } catch (Exception exception) {
        }
    }
  
    public FirmwareVersionRecord(String firmwareVersion) {
        this();
        setFirmwareVersion(firmwareVersion);
    }
  
    /**
     * Yields null instead of throwing when no payload has been set.
     */
    public String getFirmwareVersion() {
        try {
            return new String(data, "UTF-8");
        } catch (Exception exception) {
            return null;
        }
    }
}
