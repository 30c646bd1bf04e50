/*
 * Flag bits for a packet; UNSUPPORTED_MASK has every bit set except bits 5 to 7.
 */
package com.solvilio.cmbsdk.cognamer.packets;

public class FlagType {
    public static final int UNSUPPORTED_MASK = 0xFFFFFF1F;
    public static final int NONE = 0;
    public static final int SUPPORTED_PROBE = 1 << 5;
    public static final int BROADCAST = 1 << 6;
    public static final int RESPONSE = 1 << 7;
}
