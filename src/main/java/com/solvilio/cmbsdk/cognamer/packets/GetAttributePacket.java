/*
 * Packet carrying the GET_ATTRIBUTE command, with no records added at construction.
 */
package com.solvilio.cmbsdk.cognamer.packets;

public class GetAttributePacket extends CogNamerPacket {

    public GetAttributePacket() {
        this.command = CommandType.GET_ATTRIBUTE;
    }
}
