/*
 * Delivers connector messages to an Android Handler: each call obtains a Message whose what is the
 * message type's code, and whose obj is the data when given, and posts it.
 */
package com.solvilio.cmbsdk;

import android.os.Handler;
import android.os.Message;

import com.solvilio.cmbsdk.enums.SystemConnectorMessageType;

public class AndroidSystemConnectorMessageHandler extends ConnectorMessageSender {
    public AndroidSystemConnectorMessageHandler(Handler handler) {

        super(handler);
    }

    @Override
    public void sendMessageToHandler(SystemConnectorMessageType messageType) {
        // Messages are dropped when there is no target.
        if (this.target != null) {
            Message.obtain((Handler)this.target,messageType.getCode()).sendToTarget();
        }
    }

    @Override
    public void sendMessageToHandler(SystemConnectorMessageType messageType, Object data) {
        if (this.target != null) {
            Message.obtain((Handler)this.target,messageType.getCode(), data).sendToTarget();
        }
    }
}
