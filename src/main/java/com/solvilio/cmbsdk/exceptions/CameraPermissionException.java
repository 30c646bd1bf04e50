package com.solvilio.cmbsdk.exceptions;

/**
 * Thrown when the camera cannot be opened because its permission is not granted.
 */
public class CameraPermissionException extends Exception {

    public CameraPermissionException(String s) {
        super(s);
    }
}
