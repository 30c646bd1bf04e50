package com.solvilio.cmbsdk.enums;

/**
 * Direction of a binary data transfer.
 */
public enum TransferDirection {
    Incoming
}
