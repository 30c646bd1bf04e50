/*
 * Packet carrying the FACTORY_RESET command and no records of its own.
 */
package com.solvilio.cmbsdk.cognamer.packets;

public class FactoryResetPacket extends CogNamerPacket{

    public FactoryResetPacket() {
        this.command = CommandType.FACTORY_RESET;
    }

}
