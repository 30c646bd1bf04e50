package com.solvilio.cmbsdk.exceptions;

import com.solvilio.cmbsdk.DmccResponseStatus;

/**
 * The command failed with a status no other exception names.
 */
public class UnknownErrorException extends DataManException {

    public UnknownErrorException(String command, DmccResponseStatus status) {
        super(command, status);
    }
}
