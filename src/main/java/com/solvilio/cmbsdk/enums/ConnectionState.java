package com.solvilio.cmbsdk.enums;

/**
 * Connection state of a DataManSystem.
 */
public enum ConnectionState {
    Disconnected,
    Connecting,
    Connected,
    Disconnecting
}
