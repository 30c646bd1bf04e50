package com.solvilio.cmbsdk.exceptions;

import com.solvilio.cmbsdk.DmccResponseStatus;

/**
 * A command completed with an error status; the subclasses name the status.
 */
public class DataManException extends Exception {

    public DataManException(String command, DmccResponseStatus status) {
        super(String.format("Command \"%s\" failed: %s", command, status));
    }
}
