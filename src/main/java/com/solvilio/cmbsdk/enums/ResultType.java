package com.solvilio.cmbsdk.enums;

/**
 * Result types; the values are bits summed into DATA.RESULT-TYPE.
 */
public enum ResultType {
    NONE(0),
    READ_STRING(1),
    READ_XML(2),
    XML_STATISTICS(4),
    IMAGE(8),
    IMAGE_GRAPHICS(16),
    TRAINING_RESULTS(32),
    CODE_QUALITY_DATA(64),
    XML_CONTENT(128);

    private final int value;

    ResultType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
