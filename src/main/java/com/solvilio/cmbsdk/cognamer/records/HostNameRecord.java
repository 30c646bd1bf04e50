/*
 * Keeps a host name as UTF-8 bytes in the payload, encoded by setHostName and decoded by
 * getHostName.
 */
package com.solvilio.cmbsdk.cognamer.records;

/**
 * CogNamer Host Name Record.
 *
 */
public class HostNameRecord extends CogNamerRecord
{
    public HostNameRecord() {
        type = RecordType.HOST_NAME;
    }
  
    public void setHostName(String hostName) {
        try {
            data = hostName.getBytes("UTF-8");
        } catch (Exception exception) {
        }
    }
  
    public HostNameRecord(String hostName) {
        this();
        setHostName(hostName);
    }
  
    /**
     * Decoding a null payload throws inside the try, so this returns null for a record with no
     * host name set.
     */
    public String getHostName() {
        try {
            return new String(data, "UTF-8");
        } catch (Exception exception) {
            return null;
        }
    }
}
