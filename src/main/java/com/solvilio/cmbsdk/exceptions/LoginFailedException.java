package com.solvilio.cmbsdk.exceptions;

/**
 * Thrown when the reader refuses the login.
 */
public class LoginFailedException extends Exception {

    public LoginFailedException() {
        super("Login failed");
    }
}
