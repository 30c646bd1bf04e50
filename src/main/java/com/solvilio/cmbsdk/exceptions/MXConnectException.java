package com.solvilio.cmbsdk.exceptions;

import java.io.IOException;

/**
 * Thrown when the MX Connect service cannot be reached or used.
 */
public class MXConnectException extends IOException {

    public MXConnectException(String s) {
        super(s);
    }
}
