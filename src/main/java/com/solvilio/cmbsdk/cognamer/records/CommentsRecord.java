/*
 * Holds a free-text comment as the record's UTF-8 payload, written by setComment and read back by
 * getComment.
 */
package com.solvilio.cmbsdk.cognamer.records;

/**
 * CogNamer Comments Record.
 *
 */
public class CommentsRecord extends CogNamerRecord
{
    public CommentsRecord() {
        type = RecordType.COMMENTS;
    }
  
    /**
     * A null comment throws inside the try, so the payload is left unchanged.
     */
    public void setComment(String comment) {
        try {
            data = comment.getBytes("UTF-8");
        } catch (Exception exception) {
        }
    }
  
    public CommentsRecord(String comment) {
        this();
        setComment(comment);
    }
  
    public String getComment() {
        try {
            return new String(data, "UTF-8");
        } catch (Exception exception) {
            return null;
        }
    }
}
