package com.solvilio.cmbsdk.exceptions;

import com.solvilio.cmbsdk.DmccResponseStatus;

/**
 * The command was cancelled before its response arrived.
 */
public class OperationCanceledException extends DataManException {

    public OperationCanceledException(String command, DmccResponseStatus status) {
        super(command, status);
    }
}
