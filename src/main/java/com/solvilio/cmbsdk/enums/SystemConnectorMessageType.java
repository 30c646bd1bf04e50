package com.solvilio.cmbsdk.enums;

/**
 * Messages a system connector posts to its handler; the code is the Message's what.
 */
public enum SystemConnectorMessageType {
    READ(1),
    WRITE_ERROR(2),
    DISCONNECTED(3);

    private final int code;

    SystemConnectorMessageType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns null for a code no message type has.
     */
    public static SystemConnectorMessageType messageTypeFromCode(int code) {
        for (SystemConnectorMessageType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return null;
    }
}
