/*
 * Kind of message, set by DmccParser from how a header ends.
 */
package com.solvilio.cmbsdk;

enum MessageType {
    Unknown,
    Command,
    Response
}
