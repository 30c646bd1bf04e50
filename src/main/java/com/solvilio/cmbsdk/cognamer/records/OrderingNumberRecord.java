/*
 * Tags the ordering number code; its payload is left as raw bytes.
 */
package com.solvilio.cmbsdk.cognamer.records;

/**
 * CogNamer Ordering Number Record.
 *
 */
public class OrderingNumberRecord extends CogNamerRecord
{
    public OrderingNumberRecord() {
        type = RecordType.ORDERING_NUMBER;
    }
}
