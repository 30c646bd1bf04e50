package com.solvilio.cmbsdk.exceptions;

import com.solvilio.cmbsdk.DmccResponseStatus;

/**
 * The reader did not recognize the command.
 */
public class InvalidCommandException extends DataManException {

    public InvalidCommandException(String command, DmccResponseStatus status) {
        super(command, status);
    }
}
