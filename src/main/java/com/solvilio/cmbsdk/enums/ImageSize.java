package com.solvilio.cmbsdk.enums;

/**
 * Live image size; the value is the scale argument of LIVEIMG.SEND (each step halves both sides).
 */
public enum ImageSize {
    NORMAL(0),
    QUARTER(1),
    SIXTEENTH(2),
    SIXTY_FOURTH(3);

    private final int value;

    ImageSize(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
