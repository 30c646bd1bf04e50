/*
 * Stores an InetAddress's raw bytes after passing them through NetworkUtils.swapByteArray, and
 * rebuilds the address by applying that call again.
 */
package com.solvilio.cmbsdk.cognamer.records;

import com.solvilio.cmbsdk.cognamer.NetworkUtils;

import java.net.InetAddress;

/**
 * CogNamer IP Address Record.
 *
 */
public class IpAddressRecord extends CogNamerRecord
{
    public IpAddressRecord() {
        type = RecordType.IP_ADDRESS;
    }
  
    public void setAddress(InetAddress address) {
        byte[] bytes = address.getAddress();
        NetworkUtils.swapByteArray(bytes);
        data = bytes;
    }
  
    public IpAddressRecord(InetAddress address) {
        this();
        setAddress(address);
    }
  
    /**
     * Works on a clone so the stored payload is not touched; returns null for a null payload or
     * for any length InetAddress.getByAddress rejects, that is anything but 4 or 16 bytes.
     */
    public InetAddress getAddress() {
        byte[] bytes = null;
        try {
            bytes = data.clone();
            NetworkUtils.swapByteArray(bytes);
            return InetAddress.getByAddress(bytes);
        } catch (Exception exception) {
            return null;
        }
    }
}
