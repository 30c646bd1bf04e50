package com.solvilio.cmbsdk.exceptions;

/**
 * Thrown when no USB accessory device can be opened.
 */
public class NoAccessoryDeviceException extends Exception {

    public NoAccessoryDeviceException(String s, Throwable cause) {
        super(s, cause);
    }
}
