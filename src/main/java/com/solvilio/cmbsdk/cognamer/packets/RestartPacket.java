/*
 * Builds RESTART packets that name the target device by MAC address and then carry credentials, in
 * that record order.
 */
package com.solvilio.cmbsdk.cognamer.packets;

import com.solvilio.cmbsdk.cognamer.records.CredentialsRecord;
import com.solvilio.cmbsdk.cognamer.records.MacAddressRecord;

public class RestartPacket extends CogNamerPacket {

    public RestartPacket() {
        this.command = CommandType.RESTART;
    }

    public RestartPacket(byte[] macAddress, String username, String password) {
        this();

        MacAddressRecord macAddressRecord = new MacAddressRecord(macAddress);
        records.add(macAddressRecord);

        // A missing or empty username is replaced by admin, and a null password by an empty
        // string.
        if(username == null || username.isEmpty()) username = "admin";
        if(password == null) password = "";

        CredentialsRecord credentialsRecord = new CredentialsRecord(username, password);
        records.add(credentialsRecord);
    }
}
