package com.solvilio.cmbsdk;

import com.solvilio.cmbsdk.enums.SystemConnectorMessageType;

/**
 * Subclasses are used to send short messages to the hosting class.
 */
abstract class ConnectorMessageSender
{
    protected Object target;

    ConnectorMessageSender(Object target)
    {
        this.target = target;
    }

    /**
     * Sends a message that carries no payload.
     */
    abstract public void sendMessageToHandler(SystemConnectorMessageType messageType);

    abstract public void sendMessageToHandler(SystemConnectorMessageType messageType, Object obj);
}
