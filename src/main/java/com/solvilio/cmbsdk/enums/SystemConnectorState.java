package com.solvilio.cmbsdk.enums;

/**
 * State of the stream below a system connector.
 */
public enum SystemConnectorState {
    Closed,
    Opening,
    Open,
    Closing
}
