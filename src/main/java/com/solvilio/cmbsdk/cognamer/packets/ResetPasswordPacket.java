/*
 * Packet carrying the RESET_PASSWORD command, with no records added at construction.
 */
package com.solvilio.cmbsdk.cognamer.packets;

public class ResetPasswordPacket extends CogNamerPacket {

    public ResetPasswordPacket() {
        this.command = CommandType.RESET_PASSWORD;
    }
}
