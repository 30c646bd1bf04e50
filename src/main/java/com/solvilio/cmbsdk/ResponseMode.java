/*
 * Header response-mode flag: Send for 1, DoNotSend for 0, Unknown otherwise.
 */
package com.solvilio.cmbsdk;

enum ResponseMode {
    Unknown,
    DoNotSend,
    Send
}
