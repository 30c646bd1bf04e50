/*
 * Checked exception that carries only a message string.
 */
package com.solvilio.cmbsdk.exceptions;

public class BTDeviceNotPairedException extends Exception {

    public BTDeviceNotPairedException(String s) {
        super(s);
    }
}
