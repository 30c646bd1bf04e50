package com.solvilio.cmbsdk.enums;

/**
 * Live image JPEG quality; the value is the quality argument of LIVEIMG.SEND (0..100).
 */
public enum ImageQuality {
    LOW(20),
    MEDIUM(50),
    HIGH(90);

    private final int value;

    ImageQuality(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
