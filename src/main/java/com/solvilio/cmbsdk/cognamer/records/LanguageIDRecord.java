/*
 * Tags the language ID code; the payload is available only as raw bytes.
 */
package com.solvilio.cmbsdk.cognamer.records;

/**
 * CogNamer Language ID Record.
 *
 */
public class LanguageIDRecord extends CogNamerRecord
{
    public LanguageIDRecord() {
        type = RecordType.LANGUAGE_ID;
    }
}
