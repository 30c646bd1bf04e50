/*
 * Holds the fields of one parsed message, filled in by DmccParser as bytes arrive: command and
 * response ids, message type, response mode, status, decoded text payload and any trailing binary
 * bytes. Ids start at -1 to mark them as absent. Type and mode start as Unknown, and status starts
 * as NO_ERROR. getBinaryData returns the live stream that the parser writes into.
 */
package com.solvilio.cmbsdk;

import java.io.ByteArrayOutputStream;

class DmccMessage {

	private int commandId = -1;
	private int responseId = -1;
    private MessageType messageType = MessageType.Unknown;
    private ResponseMode responseMode = ResponseMode.Unknown;
	private DmccResponseStatus status = DmccResponseStatus.NO_ERROR;
	private String payload = "";
    private ByteArrayOutputStream binaryData = new ByteArrayOutputStream();

    ByteArrayOutputStream getBinaryData() {
        return binaryData;
    }

	int getCommandId() {
		return commandId;
	}

	String getPayload() {
		return payload;
	}

	int getResponseId() {
		return responseId;
	}

	DmccResponseStatus getStatus() {
		return status;
	}

    void setBinaryData(ByteArrayOutputStream binaryData) {
        this.binaryData = binaryData;
    }

	void setCommandId(int commandId) {
		this.commandId = commandId;
	}

	void setPayload(String payload) {
		this.payload = payload;
	}

	void setResponseId(int responseId) {
		this.responseId = responseId;
	}

	/**
	 * Picks the first constant whose getValue equals the number; a code that matches no constant
	 * leaves INVALID_STATUS_CODE.
	 */
	void setStatus(int status) {
		this.status = DmccResponseStatus.INVALID_STATUS_CODE;
		for(DmccResponseStatus statusValue: DmccResponseStatus.values()) {
			if (statusValue.getValue() == status) {
				this.status = statusValue;
				break;
			}
		}
	}

    void setResponseMode(ResponseMode responseMode) {
        this.responseMode = responseMode;
    }

    void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }
}
