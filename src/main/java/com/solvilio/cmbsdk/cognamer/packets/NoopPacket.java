/*
 * NOOP command packet; the MAC constructor adds one MAC address record, while the no-argument
 * constructor adds none.
 */
package com.solvilio.cmbsdk.cognamer.packets;

import com.solvilio.cmbsdk.cognamer.records.MacAddressRecord;

public class NoopPacket extends CogNamerPacket {

    public NoopPacket() {
        this.command = CommandType.NOOP;
    }

    public NoopPacket(byte[] macAddress) {
        this();
        MacAddressRecord macAddrRec = new MacAddressRecord(macAddress);
        records.add(macAddrRec);
    }
}
