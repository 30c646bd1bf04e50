/*
 * Holds a MAC address as raw payload bytes and formats it for display.
 */
package com.solvilio.cmbsdk.cognamer.records;

/**
 * CogNamer MAC Address Record.
 *
 */
public class MacAddressRecord extends CogNamerRecord
{
    public MacAddressRecord() {
        this(new byte[0]);
    }
  
    /**
     * Writes each byte as two lowercase hex digits joined by colons, so {0x00, 0x1A, 0xAB} gives
     * "00:1a:ab"; a null or empty payload yields an empty string.
     */
    public String getFormattedMacAddress() {
        StringBuilder stringbuilder = new StringBuilder(18);
        if (data != null) {
            for (byte octet : data) {
                if (stringbuilder.length() > 0) {
                    stringbuilder.append(':');
                }
                stringbuilder.append(String.format("%02x", new Object[]{Byte.valueOf(octet)}));
            }
        }
        return stringbuilder.toString();
    }
  
    /**
     * The array is stored as given, and getMacAddress returns that same array.
     */
    public MacAddressRecord(byte[] macAddress) {
        type = RecordType.MAC_ADDRESS;
        data = macAddress;
    }
  
    public byte[] getMacAddress() {
        return data;
    }
  
    public void setMacAddress(byte[] address) {
        data = address;
    }
}
