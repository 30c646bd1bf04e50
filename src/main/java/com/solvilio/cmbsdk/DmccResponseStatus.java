package com.solvilio.cmbsdk;

/**
 * Status codes of DMCC responses. Codes 0 to 12 are response kinds, and codes 100 and above are
 * errors that carry a description.
 */
public enum DmccResponseStatus {

    /**
     * Status code used when no valid status code is available.
     */
    INVALID_STATUS_CODE(-1),

    /**
     * Status code representing successful operation (without errors).
     */
    NO_ERROR(0),

    /**
     * The response message contains the read string.
     */
    READ_STRING(1),

    /**
     * The response message was sent autonomously by the reader.
     */
    AUTO_RESPONSE(2),

    /**
     * XML Result
     */
    XML_RESULT(3),

    /**
     * XML Statistics
     */
    XML_STATISTICS(4),

    /**
     * The response message contains an image.
     */
    IMAGE(5),

    /**
     * The response message contains image graphics.
     */
    IMAGE_GRAPHICS(6),

    /**
     * The response message contains the training result.
     */
    TRAINIG_RESULT(7),

    /**
     * The response message contains an autonomous brightness training result.
     */
    AUTO_TRAIN_BRIGHT(8),

    /**
     * The response message contains an autonomous training output string.
     */
    AUTO_TRAIN_STRING(9),

    /**
     * The response message contains code quality data.
     */
    CODE_QUALITY_DATA(10),

    /**
     * The response message contains an autonomous focus training result.
     */
    AUTO_TRAIN_FOCUS(11),

    /**
     * The response message contains the autonomous status event.
     */
    STATUS_EVENT(12),

    /**
     * The reader was unable to complete the action.
     */
    UNDEFINED_ERROR(100, "Undefined error"),

    /**
     * The reader did not recognize the command.
     */
    INVALID_COMMAND(101,"Invalid command"),

    /**
     * A DMCC parameter is invalid or the requested feature is not available.
     */
    INVALID_PARAM_OR_MISSING_FEATURE(102, "DMCC Parameter is invalid or this feature is not available"),

    /**
     * A checksum error. The received data was incorrect.
     */
    INCORRECT_CHECKSUM(103,"Incorrect checksum"),

    /**
     * The DMCC parameter was rejected.
     */
    PARAMETER_REJECTED(104, "DMCC Parameter is rejected"),

    /**
     * The reader is offline and the command could not be accepted.
     */
    READER_OFFLINE(105, "Reader is offline");

    /**
     * Gets integer value of the current status code.
     *
     * @return Integer value of the current status code.
     */
    public int getValue() {
        return value;
    }

    private final int value;

    /**
     * Gets textual representation of this status code.
     *
     * @return Textual representation of this status code.
     */
    @Override
    public String toString() {

        // Error codes print their description; other codes print the number, for example NO_ERROR
        // prints "0".
        if(description != null) {
            return description;
        }
        return String.valueOf(value);
    }

    /**
     * Set only by the two-argument constructor, so it is null for codes below 100.
     */
    private String description;

    DmccResponseStatus(int value) {
        this.value = value;
    }

    DmccResponseStatus(int value, String description) {
        this.value = value;
        this.description = description;
    }
}
