/*
 * Holds a serial number string as UTF-8 payload bytes, written by setSerialNumber and decoded by
 * getSerialNumber.
 */
package com.solvilio.cmbsdk.cognamer.records;

/**
 * CogNamer Serial Number Record.
 *
 */
public class SerialNumberRecord extends CogNamerRecord
{
    public SerialNumberRecord() {
        type = RecordType.SERIAL_NUMBER;
    }
  
    /**
     * A null serial number throws inside the try and leaves the existing payload unchanged.
     */
    public void setSerialNumber(String serialNumber) {
        try {
            data = serialNumber.getBytes("UTF-8");
        } catch (Exception exception) {
        }
    }
  
    public SerialNumberRecord(String serialNumber) {
        this();
        setSerialNumber(serialNumber);
    }
  
    public String getSerialNumber() {
        try {
            return new String(data, "UTF-8");
        } catch (Exception exception) {
            return null;
        }
    }
}
