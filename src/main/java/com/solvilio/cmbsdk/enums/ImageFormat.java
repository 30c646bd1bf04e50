package com.solvilio.cmbsdk.enums;

/**
 * Live image format; the value is the format argument of LIVEIMG.SEND.
 */
public enum ImageFormat {
    BITMAP(0),
    JPEG(1);

    private final int value;

    ImageFormat(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
