package com.solvilio.cmbsdk.cognamer.records;

/**
 * CogNamer Group Name Record.
 *
 */
public class GroupNameRecord extends CogNamerRecord
{
    public GroupNameRecord() {
        type = RecordType.GROUP_NAME;
    }
}
