/*
 * Packet carrying the QUERY_CACHE command, with no records added at construction.
 */
package com.solvilio.cmbsdk.cognamer.packets;

public class QueryCachePacket extends CogNamerPacket {

    public QueryCachePacket() {
        this.command = CommandType.QUERY_CACHE;
    }
}
