/*
 * FLASH command packet that names its target by MAC address; the package-private no-argument
 * constructor, used by fromBytes, passes an empty MAC array.
 */
package com.solvilio.cmbsdk.cognamer.packets;

import com.solvilio.cmbsdk.cognamer.records.MacAddressRecord;

public class FlashPacket extends CogNamerPacket {

    FlashPacket() { this(new byte[]{}); }

    public FlashPacket(byte[] macAddress) {
        this.command = CommandType.FLASH;

        MacAddressRecord macAddressRecord = new MacAddressRecord(macAddress);
        records.add(macAddressRecord);
    }
}
