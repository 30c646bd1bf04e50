package com.solvilio.cmbsdk.enums;

/**
 * Kind of device a DataManSystem talks to; the ordinal is stored by callers.
 */
public enum DataManDeviceClass {
    MX,
    Network,
    Bluetooth,
    PhoneCamera
}
