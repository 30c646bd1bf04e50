/*
 * Builds IP_ASSIGN packets addressed to a device by MAC. The public constructor appends MAC, IP
 * address, network settings, host name and credentials records in that order. The package-private
 * no-argument constructor sets only the command, for use by fromBytes.
 */
package com.solvilio.cmbsdk.cognamer.packets;

import com.solvilio.cmbsdk.cognamer.records.CredentialsRecord;
import com.solvilio.cmbsdk.cognamer.records.HostNameRecord;
import com.solvilio.cmbsdk.cognamer.records.IpAddressRecord;
import com.solvilio.cmbsdk.cognamer.records.MacAddressRecord;
import com.solvilio.cmbsdk.cognamer.records.NetworkSettingsRecord;

import java.net.InetAddress;

public class IpAssignPacket extends CogNamerPacket {

    IpAssignPacket() {
        this.command = CommandType.IP_ASSIGN;
    }

    public IpAssignPacket(byte[] macAddress, InetAddress ipAddress, NetworkSettingsRecord.NetworkSettings ipMode, String hostName,
                          String username, String password) {
        this();

        MacAddressRecord macAddressRecord = new MacAddressRecord(macAddress);
        records.add(macAddressRecord);

        IpAddressRecord ipAddressRecord = new IpAddressRecord(ipAddress);
        records.add(ipAddressRecord);

        NetworkSettingsRecord ipModeRecord = new NetworkSettingsRecord(ipMode);
        records.add(ipModeRecord);

        HostNameRecord hostNameRecord = new HostNameRecord(hostName);
        records.add(hostNameRecord);

        // A null or empty username falls back to admin, and a null password becomes the empty
        // string before the credentials record is built.
        if(username == null || username.isEmpty()) username = "admin";
        if(password == null) password = "";

        CredentialsRecord credentialsRecord = new CredentialsRecord(username, password);
        records.add(credentialsRecord);
    }
}
