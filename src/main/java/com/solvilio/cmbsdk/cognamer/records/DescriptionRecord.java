/*
 * Stores a description string as UTF-8 bytes in the payload; the string constructor and
 * setDescription write it, and getDescription decodes it.
 */
package com.solvilio.cmbsdk.cognamer.records;

/**
 * CogNamer Description Record.
 *
 */
public class DescriptionRecord extends CogNamerRecord
{
    public DescriptionRecord() {
        type = RecordType.DESCRIPTION;
    }
  
    public void setDescription(String description) {
        try {
            data = description.getBytes("UTF-8");
        } catch (Exception exception) {
        }
    }
  
    public DescriptionRecord(String description) {
        this();
        setDescription(description);
    }
  
    /**
     * Returns null when the payload is null, since the String constructor throws and the exception
     * is caught.
     */
    public String getDescription() {
        try {
            return new String(data, "UTF-8");
        } catch (Exception exception) {
            return null;
        }
    }
}
