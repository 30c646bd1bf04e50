/*
 * Packet carrying the IDENTIFY command, with no records added at construction.
 */
package com.solvilio.cmbsdk.cognamer.packets;

public class IdentifyPacket extends CogNamerPacket {

    public IdentifyPacket() {
        this.command = CommandType.IDENTIFY;
    }
}
