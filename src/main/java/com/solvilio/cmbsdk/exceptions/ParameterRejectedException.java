/*
 * A typed DataManException for a rejected parameter. The command and status go into the base
 * class's formatted message.
 */
package com.solvilio.cmbsdk.exceptions;

import com.solvilio.cmbsdk.DmccResponseStatus;

/**
 * The DMCC parameter was rejected.
 */
public class ParameterRejectedException extends DataManException {

    public ParameterRejectedException(String command, DmccResponseStatus status) {
        super(command, status);
    }
}
