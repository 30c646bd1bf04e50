/*
 * Tags the none code and has no typed payload accessor.
 */
package com.solvilio.cmbsdk.cognamer.records;

/**
 * CogNamer None Record.
 *
 */
public class NoneRecord extends CogNamerRecord
{
    public NoneRecord() {
        type = RecordType.NONE;
    }
}
