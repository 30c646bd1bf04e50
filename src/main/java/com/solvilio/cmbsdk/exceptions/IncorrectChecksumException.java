package com.solvilio.cmbsdk.exceptions;

import com.solvilio.cmbsdk.DmccResponseStatus;

/**
 * The reader received data with an incorrect checksum.
 */
public class IncorrectChecksumException extends DataManException {

    public IncorrectChecksumException(String command, DmccResponseStatus status) {
        super(command, status);
    }
}
