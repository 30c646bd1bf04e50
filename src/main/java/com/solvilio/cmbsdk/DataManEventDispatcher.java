/*
 * Relays events from a DataMan system to listeners registered by the user, running each callback
 * on the thread of the Handler given at construction. Each kind of event has one listener slot,
 * filled by its setter. A notify method checks its slot and, if a listener is set, posts a
 * Runnable. That Runnable reads the slot again on the handler thread and calls the listener with
 * the sender and the event data. Callers on any thread never run listener code themselves, and
 * events of every kind reach listeners in the order they were posted to the handler's queue.
 */
package com.solvilio.cmbsdk;

import android.os.Handler;

import com.solvilio.cmbsdk.enums.TransferDirection;
import com.solvilio.cmbsdk.utils.DmccUtils;

class DataManEventDispatcher
{
    /**
     * Shared by every event kind and set once, so all callbacks run on this one handler's Looper
     * thread.
     */
    private final Handler handler;
    private DataManSystem.OnBinaryDataTransferProgressListener binaryDataTransferProgressListener;
    private DataManSystem.OnReadStringArrivedListener readStringArrivedListener;
    private DataManSystem.OnXmlResultArrivedListener xmlResultArrivedListener;
    private DataManSystem.OnXmlStatisticsArrivedListener xmlStatisticsArrivedListener;
    private DataManSystem.OnCodeQualityDataArrivedListener codeQualityDataArrivedListener;
    private DataManSystem.OnTrainingResultArrivedListener trainingResultArrivedListener;
    private DataManSystem.OnImageArrivedListener imageArrivedListener;
    private DataManSystem.OnImageDataArrivedListener imageDataArrivedListener;
    private DataManSystem.OnImageGraphicsArrivedListener imageGraphicsArrivedListener;
    private DataManSystem.OnConnectedListener connectedListener;
    private DataManSystem.OnDisconnectedListener disconnectedListener;
    private DataManSystem.OnConnectionErrorListener connectionErrorListener;
    private DataManSystem.OnOffProtocolByteReceivedListener offProtocolByteReceivedListener;
    private DataManSystem.OnHeartbeatResponseMissedListener heartbeatResponseMissedListener;
    private DataManSystem.OnStatusEventArrivedListener statusEventArrivedListener;
    private DataManSystem.OnSystemWentOnlineListener systemWentOnlineListener;
    private DataManSystem.OnSystemWentOfflineListener systemWentOfflineListener;
    /**
     * Callbacks run on whatever Looper thread the given handler is bound to, not on the thread
     * that calls notify.
     */
    DataManEventDispatcher(Handler handler)
    {
        this.handler = handler;
    }

    /**
     * The id and string are captured as final values, so the posted Runnable delivers exactly what
     * the caller passed even though it runs later.
     */
    void notifyReadStringArrived(final DataManSystem system, final int id, final String readString)
    {
        // The check only avoids queuing work that would do nothing; an event that arrives while no
        // listener is set is dropped, not kept for a listener registered later.
        if(readStringArrivedListener != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    DataManSystem.OnReadStringArrivedListener listener = readStringArrivedListener;   //just in case it matters: there is some interleaving possible between the check for null and calling the method
                    if(listener != null) listener.onReadStringArrived(system, id, readString);
                }
            });
        }
    }

    /**
     * Same post-and-recheck path as read strings, with the result id passed through unchanged
     * alongside the XML text.
     */
    void notifyXmlResultArrived(final DataManSystem system, final int id, final String xmlResult)
    {
        if(xmlResultArrivedListener != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    DataManSystem.OnXmlResultArrivedListener listener = xmlResultArrivedListener;   //just in case it matters: there is some interleaving possible between the check for null and calling the method
                    if(listener != null) listener.onXmlResultArrived(system, id, xmlResult);
                }
            });
        }
    }

    /**
     * Passing null removes the listener, and events already queued then do nothing when they run
     * because the Runnable reads the slot again.
     */
    void setXmlResultArrivedListener(DataManSystem.OnXmlResultArrivedListener xmlResultArrivedListener)
    {
        this.xmlResultArrivedListener = xmlResultArrivedListener;
    }

    void setReadStringArrivedListener(DataManSystem.OnReadStringArrivedListener readStringArrivedListener)
    {
        this.readStringArrivedListener = readStringArrivedListener;
    }


    /**
     * Replacing a listener here also redirects statistics events that were already posted but have
     * not run yet, since the slot is read at run time.
     */
    void setXmlStatisticsArrivedListener(DataManSystem.OnXmlStatisticsArrivedListener xmlStatisticsArrivedListener)
    {
        this.xmlStatisticsArrivedListener = xmlStatisticsArrivedListener;
    }

    /**
     * Statistics carry no result id, only the sender and the XML text.
     */
    void notifyXmlStatisticsArrived(final DataManSystem system, final String xml)
    {
        if(xmlStatisticsArrivedListener != null)
        {
            handler.post(new Runnable(){
                @Override
                public void run() {
                    DataManSystem.OnXmlStatisticsArrivedListener listener = xmlStatisticsArrivedListener;   //just in case it matters: there is some interleaving possible between the check for null and calling the method
                    if(listener != null) listener.onXmlStatisticsArrived(system, xml);
                }
            });
        }
    }

    void setTrainingResultArrivedListener(DataManSystem.OnTrainingResultArrivedListener trainingResultArrivedListener)
    {
        this.trainingResultArrivedListener = trainingResultArrivedListener;
    }

    /**
     * Posts at most one callback per call; the training result string is handed over as it is,
     * without parsing.
     */
    void notifyTrainingResultArrived(final DataManSystem system, final String trainingResult)
    {
        if(trainingResultArrivedListener != null)
        {
            handler.post(new Runnable(){
                @Override
                public void run() {
                    DataManSystem.OnTrainingResultArrivedListener listener = trainingResultArrivedListener;   //just in case it matters: there is some interleaving possible between the check for null and calling the method
                    if(listener != null) listener.onTrainingResultArrived(system, trainingResult);
                }
            });
        }
    }

    void setImageArrivedListener(DataManSystem.OnImageArrivedListener imageArrivedListener)
    {
        this.imageArrivedListener = imageArrivedListener;
    }

    void setImageDataArrivedListener(DataManSystem.OnImageDataArrivedListener imageDataArrivedListener)
    {
        this.imageDataArrivedListener = imageDataArrivedListener;
    }

    void setImageGraphicsArrivedListener(DataManSystem.OnImageGraphicsArrivedListener imageGraphicsArrivedListener)
    {
        this.imageGraphicsArrivedListener = imageGraphicsArrivedListener;
    }

    void setStatusEventArrivedListener(DataManSystem.OnStatusEventArrivedListener statusEventArrivedListener)
    {
        this.statusEventArrivedListener = statusEventArrivedListener;
    }

    void setSystemWentOnlineListener(DataManSystem.OnSystemWentOnlineListener systemWentOnlineListener)
    {
        this.systemWentOnlineListener = systemWentOnlineListener;
    }

    void setSystemWentOfflineListener(DataManSystem.OnSystemWentOfflineListener systemWentOfflineListener)
    {
        this.systemWentOfflineListener = systemWentOfflineListener;
    }

    /**
     * Status events use the same single-slot pattern, so only the most recently set listener
     * receives them.
     */
    void notifyStatusEventArrived(final DataManSystem sender, final String result)
    {
        if(statusEventArrivedListener != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    DataManSystem.OnStatusEventArrivedListener listener = statusEventArrivedListener;   //just in case it matters: there is some interleaving possible between the check for null and calling the method
                    if(listener != null) listener.onStatusEventArrived(sender, result);
                }
            });
        }
    }

    /**
     * Online and offline notices share the handler queue, so a listener sees them in the order the
     * notify calls were made.
     */
    void notifySystemWentOnline(final DataManSystem sender)
    {
        if(systemWentOnlineListener != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    DataManSystem.OnSystemWentOnlineListener listener = systemWentOnlineListener;   //just in case it matters: there is some interleaving possible between the check for null and calling the method
                    if(listener != null) listener.onSystemWentOnline(sender);
                }
            });
        }
    }

    void notifySystemWentOffline(final DataManSystem sender)
    {
        if(systemWentOfflineListener != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    DataManSystem.OnSystemWentOfflineListener listener = systemWentOfflineListener;   //just in case it matters: there is some interleaving possible between the check for null and calling the method
                    if(listener != null) listener.onSystemWentOffline(sender);
                }
            });
        }
    }

    /**
     * Null removes the progress listener; each later progress call then returns without posting.
     */
    void setBinaryDataTransferProgressListener(DataManSystem.OnBinaryDataTransferProgressListener binaryDataTransferProgressListener)
    {
        this.binaryDataTransferProgressListener = binaryDataTransferProgressListener;
    }

    void setCodeQualityDataArrivedListener(DataManSystem.OnCodeQualityDataArrivedListener codeQualityDataArrivedListener)
    {
        this.codeQualityDataArrivedListener = codeQualityDataArrivedListener;
    }

    /**
     * Each call queues its own callback, so frequent progress updates each produce one listener
     * call; the byte counts are passed raw, with no percentage worked out here.
     */
    void notifyBinaryDataTransferProgress(final DataManSystem system, final TransferDirection direction, final int currentBytes, final int maxBytes)
    {
        if(binaryDataTransferProgressListener != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    // Read on the handler thread, so a listener swapped in after the post receives
                    // this update instead of the old one.
                    DataManSystem.OnBinaryDataTransferProgressListener listener = binaryDataTransferProgressListener;
                    if(listener != null) listener.onBinaryDataTransferProgress(system, direction, currentBytes, maxBytes);
                }
            });
        }
    }

    /**
     * The raw code quality data goes to the listener unparsed.
     */
    void notifyCodeQualityDataArrived(final DataManSystem system, final String rawData)
    {
        if(codeQualityDataArrivedListener != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    DataManSystem.OnCodeQualityDataArrivedListener listener = codeQualityDataArrivedListener;   //just in case it matters: there is some interleaving possible between the check for null and calling the method
                    if(listener != null) listener.onCodeQualityDataArrived(system, rawData);
                }
            });
        }
    }

    void setConnectedListener(DataManSystem.OnConnectedListener connectedListener)
    {
        this.connectedListener = connectedListener;
    }

    void setConnectionErrorListener(DataManSystem.OnConnectionErrorListener connectionErrorListener)
    {
        this.connectionErrorListener = connectionErrorListener;
    }

    void setDisconnectedListener(DataManSystem.OnDisconnectedListener disconnectedListener)
    {
        this.disconnectedListener = disconnectedListener;
    }

    void setOffProtocolByteReceivedListener(DataManSystem.OnOffProtocolByteReceivedListener offProtocolByteReceivedListener)
    {
        this.offProtocolByteReceivedListener = offProtocolByteReceivedListener;
    }

    /**
     * Connect, disconnect and error notices use the same queue as the data events, so their order
     * relative to those events is kept.
     */
    void notifyConnected(final DataManSystem system)
    {
        if(connectedListener != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    DataManSystem.OnConnectedListener listener = connectedListener;
                    if(listener != null) listener.onConnected(system);
                }
            });
        }
    }

    /**
     * The exception object is handed to the listener as is, on the handler thread rather than on
     * the thread where it was caught.
     */
    void notifyConnectionError(final DataManSystem system, final Exception exc)
    {
        if(connectionErrorListener != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    DataManSystem.OnConnectionErrorListener listener = connectionErrorListener;
                    if(listener != null) listener.onConnectionError(system, exc);
                }
            });
        }
    }

    void notifyDisconnected(final DataManSystem system)
    {
        if(disconnectedListener != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    DataManSystem.OnDisconnectedListener listener = disconnectedListener;
                    if(listener != null) listener.onDisconnected(system);
                }
            });
        }
    }

    /**
     * Only notifies; any reaction to a missed heartbeat is left to the listener.
     */
    void notifyHeartbeatResponseMissed(final DataManSystem system)
    {
        if(heartbeatResponseMissedListener != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    DataManSystem.OnHeartbeatResponseMissedListener listener = heartbeatResponseMissedListener;
                    if(listener != null) listener.onHeartbeatResponseMissed(system);
                }
            });
        }
    }

    void setHeartbeatResponseMissedListener(DataManSystem.OnHeartbeatResponseMissedListener heartbeatResponseMissedListener)
    {
        this.heartbeatResponseMissedListener = heartbeatResponseMissedListener;
    }

    /**
     * Two listeners share this one event, so a post happens if either of them is set.
     */
    void notifyImageArrived(final DataManSystem system, final int resultId, final DmccResponse dmccResponse)
    {
        if(imageArrivedListener != null || imageDataArrivedListener != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    // Both slots are read once when the Runnable runs, so either listener may have
                    // been removed or added after the post.
                    DataManSystem.OnImageDataArrivedListener imageDataListener = imageDataArrivedListener;
                    DataManSystem.OnImageArrivedListener imageListener = imageArrivedListener;
                    // The data listener receives the raw binary data of the response and is called
                    // before the image listener.
                    if(imageDataListener != null) imageDataListener.onImageDataArrived(system, resultId, dmccResponse.getBinaryData());
                    // The image is decoded here on the handler thread, and only when an image
                    // listener is set, so nothing is decoded if only the data listener is
                    // registered.
                    if(imageListener != null) imageListener.onImageArrived(system, resultId, DmccUtils.retrieveImageFromDmccResponse(dmccResponse));
                }
            });
        }
    }

    /**
     * Graphics come with the same result id as the image they belong to, but are posted as a
     * separate event.
     */
    void notifyImageGraphicsArrived(final DataManSystem system, final int resultId, final String graphics)
    {
        if(imageGraphicsArrivedListener != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    DataManSystem.OnImageGraphicsArrivedListener gfxListener = imageGraphicsArrivedListener;
                    if(gfxListener != null) gfxListener.onImageGraphicsArrived(system, resultId, graphics);
                }
            });
        }
    }

    /**
     * Posts one callback for every single byte received outside the protocol.
     */
    void notifyOffProtocolByteReceived(final DataManSystem system, final byte b)
    {
        if(offProtocolByteReceivedListener != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    DataManSystem.OnOffProtocolByteReceivedListener listener = offProtocolByteReceivedListener;
                    if(listener != null) listener.onOffProtocolByteReceived(system, b);
                }
            });
        }
    }
}
