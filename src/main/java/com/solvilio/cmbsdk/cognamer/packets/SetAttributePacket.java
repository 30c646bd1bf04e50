/*
 * Packet carrying the SET_ATTRIBUTE command, with no records added at construction.
 */
package com.solvilio.cmbsdk.cognamer.packets;

public class SetAttributePacket extends CogNamerPacket {

    public SetAttributePacket() {
        this.command = CommandType.SET_ATTRIBUTE;
    }

}
