package com.solvilio.cmbsdk.exceptions;

import com.solvilio.cmbsdk.DmccResponseStatus;

/**
 * A DMCC parameter is invalid or the feature is not available.
 */
public class InvalidParameterException extends DataManException {

    public InvalidParameterException(String command, DmccResponseStatus status) {
        super(command, status);
    }
}
