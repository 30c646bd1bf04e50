/*
 * Holds a model number string as UTF-8 payload bytes, written by setModelNumber and decoded by
 * getModelNumber.
 */
package com.solvilio.cmbsdk.cognamer.records;

/**
 * CogNamer Model Number Record.
 *
 */
public class ModelNumberRecord extends CogNamerRecord
{
    public ModelNumberRecord() {
        type = RecordType.MODEL_NUMBER;
    }
  
    public void setModelNumber(String modelNumber) {
        try {
            data = modelNumber.getBytes("UTF-8");
        } catch (Exception exception) {
        }
    }
  
    public ModelNumberRecord(String modelNumber) {
        this();
        setModelNumber(modelNumber);
    }
  
    /**
     * A missing payload makes the String constructor throw, which is caught and turned into null.
     */
    public String getModelNumber() {
        try {
            return new String(data, "UTF-8");
        } catch (Exception exception) {
            return null;
        }
    }
}
