/*
 * A DataManException subtype for an offline reader, so callers can catch that status on its own.
 */
package com.solvilio.cmbsdk.exceptions;

import com.solvilio.cmbsdk.DmccResponseStatus;

/**
 * The reader is offline.
 */
public class SystemOfflineException extends DataManException {

    public SystemOfflineException(String command, DmccResponseStatus status) {
        super(command, status);
    }
}
