/*
 * Tags the known-systems code; the payload stays raw bytes in the base class.
 */
package com.solvilio.cmbsdk.cognamer.records;

/**
 * CogNamer Known Systems Record.
 *
 */
public class KnownSystemsRecord extends CogNamerRecord
{
    public KnownSystemsRecord() {
        type = RecordType.KNOWN_SYSTEMS;
    }
}
