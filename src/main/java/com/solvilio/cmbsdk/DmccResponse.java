package com.solvilio.cmbsdk;

import java.util.Arrays;
import java.util.Objects;

/**
 * Represents a DMCC response. In addition, this class holds information for handling response
 * on client-side.
 *
 * @see DmccResponseStatus
 */
public class DmccResponse {

    private final int responseId;
    private final int type;
    private final DmccResponseStatus status;
    private final String payload;
    private final byte[] binaryData;
    private final Exception error;
    /**
     * Not final: it is set after construction, and it is part of equality, so equal responses also
     * need equal timestamps.
     */
    private long timestamp;


    /**
     * Gets type of the DMCC response.
     *
     * @return Type of the DMCC response
     */
    int getType() {
        return type;
    }


    /**
     * The requestId argument is stored as the response id.
     */
    DmccResponse(int type, int requestId, DmccResponseStatus status, String payLoad, byte[] binaryData) {
        this.type = type;
        this.responseId = requestId;
        this.status = status;
        this.payload = payLoad;
        this.binaryData = binaryData;
        error = null;
    }

    /**
     * Gets status of the DMCC response.
     *
     * @see DmccResponseStatus
     * @return Status of the DMCC response
     */
    DmccResponseStatus getStatus() {
        return this.status;
    }

    /**
     * Gets status code that corresponds to status of the DMCC response.
     *
     * @see DmccResponseStatus
     * @see DmccResponseStatus#getValue()
     * @return Status of the DMCC response taken as integer
     */
    public int getStatusCode() {
        // A null status is reported as NO_ERROR, so the result is 0.
        DmccResponseStatus localStatus = status == null ? DmccResponseStatus.NO_ERROR : status;

        return localStatus.getValue();
    }

    public byte[] getBinaryData() {
        return binaryData;
    }

    public Exception getError() {
        return error;
    }

    void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DmccResponse that = (DmccResponse) o;
        return type == that.type && responseId == that.responseId && timestamp == that.timestamp
                && status == that.status && Objects.equals(payload, that.payload) && Arrays.equals(binaryData,
                that.binaryData) && Objects.equals(error, that.error);
    }

    @Override
    public int hashCode() {
       // The binary data array is hashed by content to match Arrays.equals in equals().
       return 31 * Objects.hash(type, responseId, status, payload, error, timestamp) +
               Arrays.hashCode(binaryData);
    }

    /**
     * Builds an error response: type and id are -1 and the status is INVALID_STATUS_CODE.
     */
    DmccResponse(Exception ex)
    {
        this.error = ex;
        this.type = -1;
        this.responseId = -1;
        this.status =  DmccResponseStatus.INVALID_STATUS_CODE;
        this.payload = null;
        this.binaryData = null;
    }

    public String getPayLoad() {
       return payload;
    }

    public int getResponseId() {
        return responseId;
    }
}
