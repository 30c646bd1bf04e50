/*
 * Wraps one device connection behind a connection state machine, a DMCC command layer and listener
 * events. connect() opens the connector on a worker thread and runs setup commands synchronously
 * while the state is Connecting. After that, commands are queued through the connector, which
 * calls back onCommandInfoHandled so each CommandInfo is stored in pendingCommands under its id.
 * Incoming bytes arrive at ConnectionMessageHandler as READ messages, and parseInput feeds them to
 * DmccParser. dispatchResponse then completes the pending command with the matching id, or, for id
 * -1, hands the message to auto-response handlers that notify listeners through
 * DataManEventDispatcher. Heartbeat, live image, batch commands and battery polling are all built
 * on the asynchronous sendCommand path.
 */
package com.solvilio.cmbsdk;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;

import com.solvilio.cmbsdk.enums.ConnectionState;
import com.solvilio.cmbsdk.enums.DataManDeviceClass;
import com.solvilio.cmbsdk.enums.ImageFormat;
import com.solvilio.cmbsdk.enums.ImageQuality;
import com.solvilio.cmbsdk.enums.ImageSize;
import com.solvilio.cmbsdk.enums.ResultType;
import com.solvilio.cmbsdk.enums.SystemConnectorMessageType;
import com.solvilio.cmbsdk.enums.SystemConnectorState;
import com.solvilio.cmbsdk.enums.TransferDirection;
import com.solvilio.cmbsdk.exceptions.DataManException;
import com.solvilio.cmbsdk.exceptions.IncorrectChecksumException;
import com.solvilio.cmbsdk.exceptions.InvalidCommandException;
import com.solvilio.cmbsdk.exceptions.InvalidParameterException;
import com.solvilio.cmbsdk.exceptions.OperationCanceledException;
import com.solvilio.cmbsdk.exceptions.ParameterRejectedException;
import com.solvilio.cmbsdk.exceptions.SystemOfflineException;
import com.solvilio.cmbsdk.exceptions.UnknownErrorException;
import com.solvilio.cmbsdk.interfaces.Logger;
import com.solvilio.cmbsdk.utils.DmccUtils;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * This is the class representing an instance of a DataMan reader or phone camera. This class provides the
 * functionalities to communicate with the device, for instance which setting to update and receiving read data.
 */
public class DataManSystem implements AbstractSystemConnector.CommandInfoHandler
{
    // source of command ids; responses are matched to pending commands by this id
    private static final AtomicInteger commandIdCounter = new AtomicInteger(0);

    /**
     * Used for every command sent during connect() and by setResultTypesInternal; the per-instance
     * timeoutMs field, not this constant, applies to the short sendCommand overloads.
     */
    public static final int DEFAULT_DMCC_TIMEOUT          = 5000;            // default timeout for setup type DMCC commands

    /**
     * Granularity of incoming binary progress events in parseInput: while binary data is being
     * read, progress is reported whenever the buffer offset is a multiple of this value.
     */
    public static final int WRITE_CHUNK_SIZE              = 4096;

    /**
     * When true, a setup failure or disconnect() closes the connector and cancels pending
     * commands; when false the connector is left alone, connectionState goes back to
     * Disconnected and this system's executors are shut down. The shorter constructors chain
     * here with true.
     */
    private final boolean ownsConnector;

    /**
     * Guards only the check-and-set at the start of connect() and disconnect(), so two concurrent
     * calls cannot both leave Disconnected or both enter Disconnecting; later transitions write
     * the volatile field directly.
     */
    protected final Object lock = new Object();
    /**
     * Read without the lock by every send path: sendCommandImpl and sendCommandSync need
     * Connected, while executeCommandSync also accepts Connecting so the setup commands in
     * connect() can run.
     */
    private volatile ConnectionState connectionState = ConnectionState.Disconnected;

    /**
     * Set once in the constructor from the connector's class and left null for connector types not
     * listed there; HeartbeatTask uses it to choose the Bluetooth path.
     */
    private DataManDeviceClass deviceClass;

    /**
     * Transport for every command and the source of the READ and DISCONNECTED messages handled by
     * ConnectionMessageHandler.
     */
    private final AbstractSystemConnector connector;
    /**
     * Every listener notification goes through this dispatcher, which was built with
     * callbackHandler.
     */
    private final DataManEventDispatcher listenerDispatcher;
    /**
     * A main-looper handler when the caller gives none; also handed to package code through
     * getCallbackHandler.
     */
    private final Handler callbackHandler;

    /**
     * Application context, or null when the instance was created without one; BatteryReportTask
     * reads the battery state through it.
     */
    private Context context;
    /**
     * Timeout for the short sendCommand overloads, for live image requests and for connector.open
     * in connect(); 5000 ms unless setTimeout changes it.
     */
    private int timeoutMs;
    /**
     * Commands awaiting a response, keyed by command id. Entries are added in
     * onCommandInfoHandled, removed when processCommandResponse matches a response, and all
     * cancelled in cleanupConnection; parseInput also looks entries up to decide whether a
     * response carries binary data.
     */
    private final Map pendingCommands = Collections.synchronizedMap(new HashMap());
    /**
     * Recreated on each connect() with the connector's logger, so no partial message carries over
     * from an earlier session; parseInput assumes it exists once READ messages arrive.
     */
    private DmccParser parser;
    /**
     * The one pending heartbeat on timerExecutor; replaced every time scheduleHeartbeat runs.
     */
    private ScheduledFuture heartbeatFuture;
    private boolean heartbeatEnabled;
    /**
     * Quiet time after the last incoming data before a heartbeat probe; 2000 ms by default, and
     * also the timeout of the probe command.
     */
    private int heartbeatIntervalMs;
    /**
     * When true, READ_STRING messages carry their text as binary data whose length is in the
     * payload; when false the payload is the text. parseInput and handleReadString both read this
     * flag.
     */
    private boolean expectReadStringAsResponse;
    /**
     * Keeps the requestLiveImage loop going; each answered request sends the next only while this
     * is true.
     */
    private boolean liveImageEnabled;
    /**
     * Null until setResultTypes is called; connect() applies whatever is stored here through
     * setResultTypesInternal.
     */
    private EnumSet resultTypes;
    /**
     * Handed to the connector to encode each command and used to decode string responses.
     */
    private Charset charset = StandardCharsets.US_ASCII;
    /**
     * Decides whether connect() sends COM.BUFFER-START-SEND as its last setup step.
     */
    private boolean flushBufferEnabled = true;
    /**
     * Passed unchanged to the connector with every enqueued command.
     */
    private String extraHeaderData;
    /**
     * A response whose command id equals this value closes the connection in dispatchResponse; -1
     * means none is awaited, and responses with id -1 are already taken as auto-responses.
     */
    private int bufferStartCommandId = -1;
    /**
     * Forwarded to the connector with each command; the constructor turns it off for the camera
     * connector.
     */
    private boolean appendChecksum = true;
    /**
     * Commands left in the running batch; the head is the command in flight. disconnect() clears
     * it.
     */
    private final List pendingBatchCommands = Collections.synchronizedList(new ArrayList());

    /**
     * Runs each registered CommandInfo after onCommandInfoHandled, with the delay that getOptions
     * returns; created in connect() and shut down in cleanupConnection.
     */
    private ScheduledExecutorService commandExecutor;
    /**
     * Single thread for heartbeat probes and the 30 s battery report; created in connect() and
     * shut down in cleanupConnection, after which scheduleHeartbeat does nothing.
     */
    private ScheduledExecutorService timerExecutor;

    // MXConnect Service stuff
    private boolean batteryReportingEnabled;
    /**
     * Created only for MXConnectServiceConnector and used to post batteryPollTask, so polling runs
     * on the looper of the thread that built this object.
     */
    private Handler heartbeatHandler;
    /**
     * Kept so disconnect() can cancel the periodic BatteryReportTask.
     */
    private ScheduledFuture batteryReportFuture;
    /**
     * One fixed Runnable, so the same instance can be posted repeatedly and later removed from
     * heartbeatHandler by identity.
     */
    private final Runnable batteryPollTask = new Runnable() {
        public void run() { pollBattery(); }
    };

    /**
     * Occurs when Live Image is arrived.
     */
    public interface OnLiveImageArrivedListener
    {
        /**
         * Called when Live Image is arrived.
         * @param dataManSystem The system DataManSystem object that fired this event.
         * @param bitmap The Bitmap of live image.
         */
        void onLiveImageArrived(DataManSystem dataManSystem, Bitmap bitmap);
    }

    /**
     * Occurs when commands from the batch have completed.
     */
    public interface OnBatchCommandsCompletedListener
    {
        /**
         * Called when commands from the batch have completed.
         * @param dataManSystem The system DataManSystem object that fired this event.
         */
        void onBatchCommandsCompleted(DataManSystem dataManSystem);
    }

    /**
     * Occurs when response is received from device.
     */
    public interface OnResponseReceivedListener
    {
        /**
         * Listeners in this class check getStatus before using the payload and treat anything
         * other than NO_ERROR as failure.
         */
        void onResponseReceived(DataManSystem dataManSystem, DmccResponse dmccResponse);
    }

    /**
     * Occurs when the DataManSystem object connects to the DataMan reader or phone camera.
     */
    public interface OnConnectedListener
    {
        /**
         * Called when the DataManSystem object connects to the DataMan reader or phone camera.
         * @param dataManSystem The system DataManSystem object that fired this event.
         */
        void onConnected(DataManSystem dataManSystem);
    }

    /**
     * Occurs when the DataManSystem object encounters a connection error.
     */
    public interface OnConnectionErrorListener
    {
        /**
         * Called when the DataManSystem object encounters a connection error.
         * @param dataManSystem The system DataManSystem object that fired this event.
         * @param exception Exception.
         */
        void onConnectionError(DataManSystem dataManSystem, Exception exception);
    }

    /**
     * Occurs when the DataManSystem object disconnects from the DataMan reader or phone camera.
     */
    public interface OnDisconnectedListener
    {
        /**
         * Called when the DataManSystem object disconnects from the DataMan reader or phone camera.
         * @param dataManSystem The system DataManSystem object that fired this event.
         */
        void onDisconnected(DataManSystem dataManSystem);
    }

    /**
     * Occurs when the progress of binary data transfer changes.
     */
    public interface OnBinaryDataTransferProgressListener
    {
        /**
         * Called when the progress of binary data transfer changes.
         * @param dataManSystem The system DataManSystem object that fired this event.
         * @param transferDirection Transfer direction.
         * @param sizeTotal Total number of bytes.
         * @param sizeTransferred Number of bytes transferred.
         */
        void onBinaryDataTransferProgress(DataManSystem dataManSystem, TransferDirection transferDirection,
                                          int sizeTotal, int sizeTransferred);
    }

    /**
     * Occurs when a byte which does not belong to any response is received from device.
     */
    public interface OnOffProtocolByteReceivedListener
    {
        /**
         * Called when a byte which does not belong to any response is received from device.
         * @param dataManSystem The system DataManSystem object that fired this event.
         * @param b The byte received from device.
         */
        void onOffProtocolByteReceived(DataManSystem dataManSystem, byte b);
    }

    /**
     * Occurs when read string is arrived.
     */
    public interface OnReadStringArrivedListener
    {
        /**
         * Called when read string is arrived.
         * @param dataManSystem The system DataManSystem object that fired this event.
         * @param resultId The result ID of read string arrived.
         * @param string Read string arrived.
         */
        void onReadStringArrived(DataManSystem dataManSystem, int resultId, String string);
    }

    /**
     * Occurs when Xml result is arrived.
     */
    public interface OnXmlResultArrivedListener
    {
        /**
         * Called when Xml result is arrived.
         * @param dataManSystem The system DataManSystem object that fired this event.
         * @param resultId The result ID of Xml result arrived.
         * @param xmlString Xml result arrived.
         */
        void onXmlResultArrived(DataManSystem dataManSystem, int resultId, String xmlString);
    }

    /**
     * Occurs when Xml statistics is arrived.
     */
    public interface OnXmlStatisticsArrivedListener
    {
        /**
         * Called when Xml statistics is arrived.
         * @param dataManSystem The system DataManSystem object that fired this event.
         * @param xmlString Xml statistics arrived.
         */
        void onXmlStatisticsArrived(DataManSystem dataManSystem, String xmlString);
    }

    /**
     * Occurs when Bitmap image is arrived.
     */
    public interface OnImageArrivedListener
    {
        /**
         * Called when Bitmap image is arrived.
         * @param dataManSystem The system DataManSystem object that fired this event.
         * @param resultId The result ID of Bitmap image arrived.
         * @param bitmap Bitmap image arrived.
         */
        void onImageArrived(DataManSystem dataManSystem, int resultId, Bitmap bitmap);
    }

    /**
     * Occurs when image data is arrived.
     */
    public interface OnImageDataArrivedListener
    {
        /**
         * Called when image data is arrived.
         * @param dataManSystem The system DataManSystem object that fired this event.
         * @param resultId The result ID of image data arrived.
         * @param imageData Image data arrived.
         */
        void onImageDataArrived(DataManSystem dataManSystem, int resultId, byte[] imageData);
    }

    /**
     * Occurs when graphics for image is arrived.
     */
    public interface OnImageGraphicsArrivedListener
    {
        /**
         * Called when graphics for image is arrived.
         * @param dataManSystem The system DataManSystem object that fired this event.
         * @param resultId The result ID of graphics for image arrived.
         * @param imageGraphics Graphics for image arrived.
         */
        void onImageGraphicsArrived(DataManSystem dataManSystem, int resultId, String imageGraphics);
    }

    /**
     * Occurs when training result is arrived.
     */
    public interface OnTrainingResultArrivedListener
    {
        /**
         * Called when training result is arrived.
         * @param dataManSystem The system DataManSystem object that fired this event.
         * @param trainingResult Training result arrived.
         */
        void onTrainingResultArrived(DataManSystem dataManSystem, String trainingResult);
    }

    /**
     * Occurs when code quality data is arrived.
     */
    public interface OnCodeQualityDataArrivedListener
    {
        /**
         * Called when code quality data is arrived.
         * @param dataManSystem The system DataManSystem object that fired this event.
         * @param codeQualityData Code quality data arrived.
         */
        void onCodeQualityDataArrived(DataManSystem dataManSystem, String codeQualityData);
    }

    /**
     * Occurs when status event is arrived.
     */
    public interface OnStatusEventArrivedListener
    {
        /**
         * Called when status event is arrived.
         * @param dataManSystem The system DataManSystem object that fired this event.
         * @param statusEvent Status event arrived.
         */
        void onStatusEventArrived(DataManSystem dataManSystem, String statusEvent);
    }

    /**
     * Occurs when the reader comes online.
     */
    public interface OnSystemWentOnlineListener
    {
        /**
         * Called when the reader comes online.
         * @param dataManSystem The system DataManSystem object that fired this event.
         */
        void onSystemWentOnline(DataManSystem dataManSystem);
    }

    /**
     * Occurs when the reader goes offline.
     */
    public interface OnSystemWentOfflineListener
    {
        /**
         * Called when the reader goes offline.
         * @param dataManSystem The system DataManSystem object that fired this event.
         */
        void onSystemWentOffline(DataManSystem dataManSystem);
    }

    /**
     * Occurs when heartbeat response is missed.
     */
    public interface OnHeartbeatResponseMissedListener
    {
        /**
         * Called when heartbeat response is missed.
         * @param dataManSystem The system DataManSystem object that fired this event.
         */
        void onHeartbeatResponseMissed(DataManSystem dataManSystem);
    }

    /**
     * Creates a new instance of the DataManSystem class from a connector.
     * @param systemConnector The connect interface for communicating with device.
     * @return System object created from the connector.
     */
    @Deprecated
    public static DataManSystem createDataManSystemOverConnector(Context context, final SystemConnector systemConnector, boolean callerOwnsConnector, Handler.Callback userCallback)
    {
        // Casts the public connector type to AbstractSystemConnector, so a SystemConnector that
        // does not extend it fails with ClassCastException; no callback handler is passed, so
        // events go to the main looper.
        return new DataManSystem(context, (AbstractSystemConnector)systemConnector, callerOwnsConnector, (Handler)null, userCallback);
    }

    /**
     * Creates a new instance of the DataManSystem class from an Ethernet connector.
     * @param address The DataMan reader which should be reachable on this address.
     * @param port On which port the DataMan reader is reachable.
     * @param callbackHandler Optional handler to execute the DataMan system events on.
     * @return System object created from an Ethernet connector.
     */
    @Deprecated
    public static DataManSystem createDataManSystemOverEthernet(InetAddress address, int port, Handler callbackHandler) {
        // Like the other deprecated creators, this only delegates to the matching
        // DataManSystemFactory method and adds no behaviour of its own.
        return DataManSystemFactory.createForEthernetPortHandler(address, port, callbackHandler);
    }

    /**
     * Creates a new instance of the DataManSystem class from a Bluetooth connector.
     * @param device The Bluetooth device of the DataMan reader.
     * @return System object created from a Bluetooth connector.
     */
    @Deprecated
    public static DataManSystem createDataManSystemOverBluetooth(BluetoothDevice device) {
        return DataManSystemFactory.createForBluetooth(device);
    }

    /**
     * Creates a new instance of the DataManSystem class from an Ethernet connector.
     * @param address The DataMan reader which should be reachable on this address.
     * @return System object created from an Ethernet connector.
     */
    @Deprecated
    public static DataManSystem createDataManSystemOverEthernet(InetAddress address) {
        return DataManSystemFactory.createForEthernet(address);
    }

    /**
     * Creates a new instance of the DataManSystem class from an Ethernet connector.
     * @param address The DataMan reader which should be reachable on this address.
     * @param callbackHandler Optional handler to execute the DataMan system events on.
     * @return System object created from an Ethernet connector.
     */
    @Deprecated
    public static DataManSystem createDataManSystemOverEthernet(InetAddress address, Handler callbackHandler) {
        return DataManSystemFactory.createForEthernetHandler(address, callbackHandler);
    }

    /**
     * Creates a new instance of the DataManSystem class from an Ethernet connector.
     * @param address The DataMan reader which should be reachable on this address.
     * @param port On which port the DataMan reader is reachable.
     * @return System object created from an Ethernet connector.
     */
    @Deprecated
    public static DataManSystem createDataManSystemOverEthernet(InetAddress address, int port) {
        return DataManSystemFactory.createForEthernetPort(address, port);
    }

    /**
     * Creates a new instance of the DataManSystem class from a MX Device.
     * @param context Android application context.
     * @return System object created from a MX mobile Device.
     */
    @Deprecated
    public static DataManSystem createDataManSystemForMXDevice(Context context) {
        return DataManSystemFactory.create(context);
    }

    @Deprecated
    public static DataManSystem createDataManSystemForMXDevice(android.content.Context context, android.os.Handler callbackHandler) {
        return DataManSystemFactory.create(context, callbackHandler);
    }

    /**
     * Creates a new instance of the DataManSystem class from phone camera.
     * @param activity Android activity.
     * @param id Identifies which phone camera you would like to use.
     * @param orientation Rotation of the camera image.
     * @return System object created from a phone camera.
     */
    @Deprecated
    public static DataManSystem createDataManSystemOverCamera(Activity activity, int id, int orientation) {
        return DataManSystemFactory.createForCamera(activity, id, orientation);
    }

    /**
     * Creates a new instance of the DataManSystem class from phone camera.
     * @param context Android application context.
     * @param id Identifies which phone camera you would like to use.
     * @param orientation Rotation of the camera image.
     * @param cameraView Android application view.
     * @return System object created from a phone camera, or null if no view is given and the context is not an Activity.
     */
    @Deprecated
    public static DataManSystem createDataManSystemOverCamera(Context context, int id, int orientation, ViewGroup cameraView) {
        // Without a view the context must be an Activity; otherwise null is returned and the
        // factory is never called.
        if (cameraView == null && !(context instanceof Activity)) return null;
        return DataManSystemFactory.createForCameraView(context, id, orientation, cameraView);
    }

    /**
     * Creates a new instance of the DataManSystem class from phone camera.
     * @param context Android application context.
     * @param id Identifies which phone camera you would like to use.
     * @param cameraOrientation Rotation of the camera image.
     * @param cameraView Android application view.
     * @param predefinedTemplate Phone camera template used for specific read tasks.
     * @return System object created from a phone camera, or null if no view is given and the context is not an Activity.
     */
    @Deprecated
    public static DataManSystem createDataManSystemOverCamera(Context context, int id, int cameraOrientation, ViewGroup cameraView, String predefinedTemplate) {
        // Same precondition as the overload above: a null view needs an Activity context.
        if (cameraView == null && !(context instanceof Activity)) return null;
        return DataManSystemFactory.createForCameraViewWithName(context, id, cameraOrientation, cameraView, predefinedTemplate);
    }

    /**
     * Creates a new instance of the DataManSystem class from phone camera.
     * @param context Android application context.
     * @param cameraId Identifies which phone camera you would like to use.
     * @param orientation Rotation of the camera image.
     * @param container Android application view.
     * @param templateName Phone camera template used for specific read tasks.
     * @param license License key.
     * @return System object created from a phone camera, or null if no view is given and the context is not an Activity.
     */
    @Deprecated
    public static DataManSystem createDataManSystemOverCamera(Context context, int cameraId, int orientation,
                                                              ViewGroup container, String templateName, String license) {
        // A null container with a non-Activity context returns null before the license or template
        // is looked at.
        if (container == null && !(context instanceof Activity)) {
            return null;
        }

        return DataManSystemFactory.createForCameraViewFull(context, cameraId, orientation, container, templateName, license);
    }

    /**
     * Gets the version number of the CMB SDK.
     * @return The version number of the CMB SDK.
     */
    public static String getVersion()
    {
        return "2.7.10";
    }

    /**
     * Initializes a new instance of the DataManSystem.
     */
    DataManSystem(AbstractSystemConnector connector) {
        // The package constructors chain to the five-argument form with ownership set to true and
        // no user callback.
        this(null, connector, null);
    }

    DataManSystem(AbstractSystemConnector connector, Handler callbackHandler) {
        this(null, connector, callbackHandler);
    }

    /**
     * Initializes a new instance of the DataManSystem.
     * @param connector The connector used to communicate with the device.
     * @param callbackHandler The handler used to call the callbacks on.
     */
    DataManSystem(Context context, AbstractSystemConnector connector, Handler callbackHandler) {
        this(context, connector, true, callbackHandler, null);
    }

    DataManSystem(Context context, AbstractSystemConnector connector, boolean ownsConnector, Handler callbackHandler, Handler.Callback userCallback) {
        // Connector messages reach ConnectionMessageHandler first. Handler(Callback) binds to the
        // current thread's Looper, so this constructor must run on a thread that has one.
        ConnectionMessageHandler connectionHandler = new ConnectionMessageHandler(userCallback);
        connector.setConnectionHandler(new AndroidSystemConnectorMessageHandler(new Handler(connectionHandler)));

        // Stores the application context rather than the one given; a null context leaves the
        // field null.
        if (context != null) this.context = context.getApplicationContext();
        this.connector = connector;
        this.ownsConnector = ownsConnector;

        // Without a handler, listener callbacks are bound to the main looper.
        if (callbackHandler == null)
            callbackHandler = new Handler(Looper.getMainLooper());
        this.callbackHandler = callbackHandler;

        listenerDispatcher = new DataManEventDispatcher(callbackHandler);

        // Same value as DEFAULT_DMCC_TIMEOUT, but held per instance so setTimeout can change it.
        timeoutMs = 5000;
        heartbeatIntervalMs = 2000;

        // MX Connect Stuff
        if (connector instanceof MXConnectServiceConnector) {
            // The no-argument Handler also binds to the constructing thread's Looper; the 60 s
            // battery poll runs there.
            heartbeatHandler = new Handler();
            batteryReportingEnabled = true;
        }

        // Device type shortcuts for internal logic
        if (connector instanceof MXConnectServiceConnector ||
                connector instanceof MXUsbAccessoryConnector ||
                connector instanceof MxUsbConnector) {
            // The three MX connector types share one device class, but battery reporting above is
            // enabled only for MXConnectServiceConnector.
            this.deviceClass = DataManDeviceClass.MX;
        } else if (connector instanceof CameraConnector) {
            this.deviceClass = DataManDeviceClass.PhoneCamera;
            appendChecksum = false; // no checksums for the phone camera
        } else if (connector instanceof EthernetConnector) {
            // Any connector type not matched in this chain leaves deviceClass null and keeps
            // checksums on.
            this.deviceClass = DataManDeviceClass.Network;
        } else if (connector instanceof BluetoothConnector) {
            this.deviceClass = DataManDeviceClass.Bluetooth;
        }
    }

    //region CommandInfo.CommandInfoHandler

    /**
     * Occurs when the CommandInfo object is handled.
     * @param info The CommandInfo object.
     */
    @Override
    public void onCommandInfoHandled(CommandInfo info) {
        // Called by the connector once it has handled an enqueued CommandInfo. A CommandInfo that
        // already carries an error is neither tracked nor scheduled.
        if (info.getError() != null) {
            return;
        }

        // Registration must come before scheduling, because parseInput and processCommandResponse
        // find the command only through this map; a response for an unregistered id is logged as
        // late and dropped.
        pendingCommands.put(info.getCommandNumber(), info);
        try {
            // A scheduling failure, such as commandExecutor being null before connect() or already
            // shut down, is only logged, and the command stays registered.
            commandExecutor.schedule(info, info.getOptions(), TimeUnit.MILLISECONDS);
        } catch (Exception exception) {
            log("WriterTask.writeCommand","Failed to schedule command" + exception.toString());
        }
    }

    //endregion

    //region Command Sending Methods

    private int nextCommandId() {
        // Ids run from 1 up to Integer.MAX_VALUE and then wrap: a counter at Integer.MAX_VALUE is
        // reset to 0, so the next id is 1. Ids therefore never equal -1, which dispatchResponse
        // reserves for auto-responses. The static counter is shared by all instances.
        commandIdCounter.compareAndSet(Integer.MAX_VALUE, 0);
        return commandIdCounter.incrementAndGet();
    }

    private void sendCommandImpl(String command, byte[] binaryData, int timeout, boolean responseExpected, final OnResponseReceivedListener callback) {
        // Commands issued while not Connected, including during Connecting, are dropped without
        // notice, so their listener is never called.
        if (connectionState != ConnectionState.Connected) {
            return;
        }

        // The callback travels inside the CommandInfo, which comes back through
        // onCommandInfoHandled once the connector has queued it.
        CommandInfo info = new CommandInfo(this, nextCommandId(), command, binaryData, timeout, responseExpected, callback);

        log("sendCommandImpl", String.format("Queuing command (%d) for execution (%s)", info.getCommandNumber(), command));
        if (connector != null) {
            // extraHeaderData, charset and appendChecksum are read at enqueue time, so later
            // changes do not touch commands already queued.
            connector.enqueueCommand(info, extraHeaderData, charset, appendChecksum, this);
        }
    }

    private DmccResponse executeCommandSync(String command, byte[] binaryData, int timeout, boolean responseExpected) throws Exception {
        // the connection may have been lost during setup. If so, bail.
        if (!(connectionState == ConnectionState.Connecting || connectionState == ConnectionState.Connected)) {
            return null;
        }

        CommandInfo info = new CommandInfo(this, nextCommandId(), command, binaryData, timeout, responseExpected, null);
        if (connector != null) {
            connector.enqueueCommand(info, extraHeaderData, charset, appendChecksum, this);
        }
        // Blocks the calling thread for up to the timeout, which is why connect() runs its setup
        // on a worker thread.
        DmccResponse response = info.get(timeout);

        // An error attached to the CommandInfo, for example by processCommandResponse or
        // cleanupConnection, is thrown here instead of returning a response.
        if (response.getError() != null) {
            throw response.getError();
        } else {
            return response;
        }
    }

    private void setResultTypesInternal(EnumSet value) throws Exception {
        // Runs synchronously during connect(). resultTypes is updated only if the command did not
        // throw, and a null set makes the mask loop throw, which connect() logs and ignores.
        executeCommandSync(("SET DATA.RESULT-TYPE " + resultTypeMask(value)), null, DEFAULT_DMCC_TIMEOUT, false);
        this.resultTypes = value;
    }

    private int resultTypeMask(EnumSet<ResultType> value) {
        // Adds each type's value into a single integer for the device; for example, types with
        // values 1 and 4 give 5.
        int flags = 0;

        for (ResultType resultType : value) {
            flags += resultType.getValue();
        }

        return flags;
    }

    /**
     * Sends a batch of commands to the device one after another without waiting for the result.
     *
     * @param batchCommands Represents the batch set of commands to execute.
     * @param completedListener Notified when all commands of the batch have been answered.
     */
    @Deprecated
    public void sendBatchCommands(List<String> batchCommands, OnBatchCommandsCompletedListener completedListener) {
        // Appends to the shared list that disconnect() clears, then starts sending from its head.
        pendingBatchCommands.addAll(batchCommands);
        sendBatchCommandInternal(completedListener);
    }

    private void sendBatchCommandInternal(final OnBatchCommandsCompletedListener completedListener) {
        // Sends one command at a time: each response removes that command and sends the new head.
        // Commands therefore go out strictly in order, and each waits for the previous answer
        // whatever its status.
        if (!pendingBatchCommands.isEmpty()) {
            final String command = (String)pendingBatchCommands.get(0);
            sendCommand(command, new OnResponseReceivedListener() {
                @Override
                public void onResponseReceived(DataManSystem dataManSystem, DmccResponse response) {
                    log("sendBatchCommandInternal", "Batch command sent: " + command);
                    // remove(Object) drops the first equal string, which is the head just sent, so
                    // a command listed twice is sent twice.
                    pendingBatchCommands.remove(command);
                    // check for and send next batch command
                    sendBatchCommandInternal(completedListener);
                }
            });
        } else {
            // Reached once the list is empty; an empty batch therefore fires completion at once,
            // on the caller's thread.
            if (completedListener != null) {
                completedListener.onBatchCommandsCompleted(this);
            }
        }
    }

    //region Async send methods

    /**
     * Sends a command to the device without waiting for the result.
     *
     * @param command      Represents command to be sent to the device.
     */
    public void sendCommand(String command) {
        // Fire-and-forget: no listener and no binary response expected, with the instance timeout.
        sendCommandImpl(command, null, this.timeoutMs, false, null);
    }

    /**
     * Sends a command to the device and gives notification of the result.
     *
     * @param command      Represents command to be sent to the device.
     * @param listener The object reference of OnResponseReceivedListener which receives the response.
     */
    public void sendCommand(String command, OnResponseReceivedListener listener) {
        sendCommandImpl(command, null, this.timeoutMs, false, listener);
    }

    /**
     * Sends a command to the device and gives notification of the result.
     *
     * @param command          Represents command to be sent to the device.
     * @param binaryData       Any of binary data that are needed to attach to the command.
     * @param timeout          A timeout in ms for the command.
     * @param responseExpected Determines whether binary data is expected in the response.
     * @param listener         The object reference of OnResponseReceivedListener which receives the response.
     */
    public void sendCommand(String command, byte[] binaryData, int timeout, boolean responseExpected, OnResponseReceivedListener listener) {
        // With responseExpected true, parseInput reads the payload of a NO_ERROR response as the
        // length of the binary data that follows.
        sendCommandImpl(command, binaryData, timeout, responseExpected, listener);
    }

    //endregion

    //region Sync send methods

    /**
     * Sends a command to the device and waits for the result synchronously.
     * @param command       Represents command to be sent to the device.
     * @param binaryData    Any of binary data that are needed to attach to the command.
     * @param timeoutMs     A timeout that determines when to abort the waiting.
     * @param responseExpected Determines whether binary data is expected in the response.
     * @return              The response meeting the sending command.
     */
    public DmccResponse sendCommandSync(String command, byte[] binaryData, int timeoutMs, boolean responseExpected) {
        // Returns null when not Connected; connect() calls executeCommandSync directly so it can
        // send commands while still Connecting.
        if (connectionState != ConnectionState.Connected) {
            return null;
        }

        try {
            return executeCommandSync(command, binaryData, timeoutMs, responseExpected);
        } catch (DataManException | InterruptedException | TimeoutException | IOException exception) {
            // These checked exceptions leave unchanged through rethrowUnchecked, so callers can
            // catch them although this method declares none; any other exception yields null.
            throw rethrowUnchecked(exception);
        } catch (Exception exception) {
            return null;
        }
    }

    //endregion

    //endregion

    //region Connection Methods

    /**
     * Initiates the connection to device.
     */
    public boolean connect() {
        // Delegates with fixed default credentials.
        return this.connect("admin", "");
    }

    /**
     * Initiates the connection to device.
     * @param username The username for authentication.
     * @param password The password for authentication.
     */
    public boolean connect(final String username, final String password) {
        synchronized (this.lock) {
            // Only a Disconnected system can start connecting, and the check and the transition
            // happen together under the lock; false means nothing was started.
            if (connectionState != ConnectionState.Disconnected) {
                return false;
            }

            connectionState = ConnectionState.Connecting;
        }
        // Clears leftovers from an earlier session so old ids cannot match new responses.
        pendingCommands.clear();

        // This local executor shadows the connector field, which is why the task says
        // DataManSystem.this.connector. Each call creates a new single-thread executor.
        ExecutorService connector = Executors.newSingleThreadExecutor();
        final DataManSystem owner = this;
        connector.execute(new Runnable() {
            @Override
            public void run() {
                // An already open connector is reused without opening it again.
                if (DataManSystem.this.connector.getState() != SystemConnectorState.Open) {
                    try {
                        DataManSystem.this.connector.open(username, password, timeoutMs);
                    } catch (Exception exception) {
                        // Open failures are reported through the error listener; no parser or
                        // executors exist yet, so nothing else needs cleanup.
                        connectionState = ConnectionState.Disconnected;
                        listenerDispatcher.notifyConnectionError(owner, exception);
                        return;
                    }
                }

                Exception setupError = null;
                // Parser and executors must exist before the first setup command, because
                // onCommandInfoHandled schedules on commandExecutor and incoming bytes go through
                // parser.
                DataManSystem.this.parser = new DmccParser(DataManSystem.this.connector.getLogger());
                DataManSystem.this.commandExecutor = Executors.newScheduledThreadPool(0);
                DataManSystem.this.timerExecutor = Executors.newSingleThreadScheduledExecutor();
                try {
                    try {
                        // The first two setup commands are required: their failures are rethrown
                        // and abort the connection, while the later steps only log.
                        executeCommandSync("SET COM.DMCC-RESPONSE 1", null, DEFAULT_DMCC_TIMEOUT, false);
                    } catch (Exception ex) {
                        log("Connect", String.format("Command failed: SET COM.DMCC-RESPONSE 1 (%s)", ex.getMessage()));
                        throw ex;
                    }

                    try {
                        executeCommandSync("SET COM.DMCC-HEADER 1", null, DEFAULT_DMCC_TIMEOUT, false);
                    } catch (Exception ex) {
                        log("Connect", String.format("Command failed: SET COM.DMCC-HEADER 1 (%s)", ex.getMessage()));
                        throw ex;
                    }

                    try {
                        // Sends the stored resultTypes, which may still be null if setResultTypes
                        // was never called.
                        setResultTypesInternal(resultTypes);
                    } catch (Exception ex) {
                        // errors are logged and ignored
                        log("Connect", String.format("Command failed: SetResultTypes (%s)", ex.getMessage()));
                    }

                    try {
                        executeCommandSync("SET COM.DMCC-EVENT 255", null, DEFAULT_DMCC_TIMEOUT, false);
                    } catch (Exception ex) {
                        // errors are logged and ignored
                        log("Connect", String.format("Command failed: SET COM.DMCC-EVENT 255 (%s)", ex.getMessage()));
                    }

                    if (flushBufferEnabled) {
                        try {
                            executeCommandSync("COM.BUFFER-START-SEND", null, DEFAULT_DMCC_TIMEOUT, false);
                        } catch (Exception ex) {
                            // errors are logged and ignored
                            log("Connect", String.format("Action failed: COM.BUFFER-START-SEND (%s)", ex.getMessage()));
                        }
                    }

                    // the connection may have been closed meanwhile; if so, stop here
                    if (connectionState == ConnectionState.Disconnecting ||
                            connectionState == ConnectionState.Disconnected) {
                        // Leaves connectionState as disconnect() set it; neither a connected nor
                        // an error event is sent.
                        return;
                    }

                    // Battery Reporting
                    if (batteryReportingEnabled) {
                        // Every 30 s BatteryReportTask sends the host's battery level to the
                        // device; the first report comes after 30 s, not at once.
                        batteryReportFuture = timerExecutor.scheduleAtFixedRate(
                                new BatteryReportTask(),
                                30000, 30000, TimeUnit.MILLISECONDS);
                    }
                } catch (Exception ex) {
                    setupError = ex;
                }

                if (setupError != null) {
                    // Disconnecting is set first so a concurrent disconnect() returns early while
                    // cleanup runs.
                    connectionState = ConnectionState.Disconnecting;
                    if (ownsConnector) {
                        // Only an owning system closes the connector and reports the error; with a
                        // non-owned connector the failure shows only in the log.
                        closeAndDisconnect();
                        listenerDispatcher.notifyConnectionError(owner, setupError);
                    } else {
                        connectionState = ConnectionState.Disconnected;
                        timerExecutor.shutdown();
                        commandExecutor.shutdown();
                    }
                    return;
                }

                // Connected is set before notifying, so listeners can send commands straight away.
                connectionState = ConnectionState.Connected;
                listenerDispatcher.notifyConnected(owner);

                // MXConnect Stuff
                if (DataManSystem.this.connector instanceof MXConnectServiceConnector) {
                    // Starts the 60 s poll chain for the one connector type for which
                    // heartbeatHandler exists.
                    pollBattery();
                }
            }
        });
        connector.shutdown();

        // true means only that the attempt started; the outcome arrives through the connected and
        // connection-error listeners.
        return true;
    }

    private void cleanupConnection() {
        log("cleanupConnection", "cleanup started");

        // Iterating a synchronizedMap requires holding its lock. Every waiting command is
        // completed with OperationCanceledException before the map is emptied.
        synchronized (pendingCommands) {
            for (Object o : pendingCommands.values()) {
                CommandInfo ci = (CommandInfo)o;
                ci.setError(new OperationCanceledException(ci.getCommand(), DmccResponseStatus.NO_ERROR));
            }
            pendingCommands.clear();
        }

        // After shutdown no further heartbeat or battery report can be scheduled; the next
        // connect() creates fresh executors.
        if (timerExecutor != null) {
            timerExecutor.shutdown();
        }

        if (commandExecutor != null) {
            commandExecutor.shutdown();
        }
    }

    /**
     * Disconnects the system from the DataMan reader or phone camera.
     */
    public void disconnect()
    {
        log("disconnect", "Disconnect called state: " + connectionState);
        synchronized (this.lock) {
            // Later calls are ignored once disconnecting has started. A call while Connecting is
            // accepted and makes the setup in connect() stop at its state check.
            if (connectionState == ConnectionState.Disconnected || connectionState == ConnectionState.Disconnecting) {
                return;
            }

            connectionState = ConnectionState.Disconnecting;
        }
        log("disconnect", "Disconnecting...");
        // Clearing the list ends the batch; if its last command is still answered, the chain finds
        // the list empty and reports completion.
        pendingBatchCommands.clear();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        final DataManSystem owner = this;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Stops both battery mechanisms: the 60 s poll posted on heartbeatHandler and the
                // 30 s report on timerExecutor.
                if (heartbeatHandler != null) {
                    heartbeatHandler.removeCallbacks(batteryPollTask);
                }
                if (batteryReportingEnabled && batteryReportFuture != null) {
                    batteryReportFuture.cancel(false);
                }
                // For a non-owned connector nothing is closed and cleanupConnection is not run;
                // only the state changes and this system's executors are shut down.
                if (ownsConnector) {
                    closeAndDisconnect();
                }
                else {
                    connectionState = ConnectionState.Disconnected;
                    if (timerExecutor != null) timerExecutor.shutdown();
                    if (commandExecutor != null) commandExecutor.shutdown();
                }

                listenerDispatcher.notifyDisconnected(owner);
            }
        });
        executor.shutdown();
    }

    private void closeAndDisconnect() {
        // Close and cleanup run only while the connector is Open or Opening; in any other
        // connector state only the state is reset.
        if (connector.getState() == SystemConnectorState.Open || connector.getState() == SystemConnectorState.Opening) {
            connector.close();
            this.cleanupConnection();
        }
        connectionState = ConnectionState.Disconnected;
    }

    /**
     * Get a flag indicating whether the device is connected to the host machine.
     */
    public boolean isConnected() {
        // Connecting and Disconnecting both count as not connected.
        return this.connectionState == ConnectionState.Connected;
    }

    //endregion

    //region Camera Methods

    public void loadCameraConfig() {
        // Each camera method throws UnsupportedOperationException for any connector other than
        // CameraConnector.
        if (!(connector instanceof CameraConnector)) throw new UnsupportedOperationException("Method is only supported for Phone Camera");
        ((CameraConnector)connector).applySettings();
    }

    /**
     * Sets the customized preview view for camera by DataManSystem.
     * @param container The customized preview view for camera.
     */
    public void setCameraPreviewContainer(ViewGroup container)
    {
        if (!(connector instanceof CameraConnector))
            throw new UnsupportedOperationException("Method is only supported for Phone Camera");

        ((CameraConnector)connector).setPreviewContainer(container);
    }

    /**
     * Get camera exposure compensation range.
     * @return The lower and upper boundaries of the exposure compensation values which can be
     *     set with setCameraExposureCompensation.
     */
    public float[] getCameraExposureCompensationRange() {
        if (!(connector instanceof CameraConnector))
            throw new UnsupportedOperationException("Method is only supported for Phone Camera");
        return ((CameraConnector)this.connector).cameraManager.getExposureCompensationRange();
    }

    /**
     * Set camera exposure compensation.
     * @param compensation The exposure compensation value.
     */
    public void setCameraExposureCompensation(float compensation) {
        if (!(connector instanceof CameraConnector))
            throw new UnsupportedOperationException("Method is only supported for Phone Camera");
        ((CameraConnector)this.connector).cameraManager.setExposureCompensation(compensation);
    }

    //endregion

    //region Live Image Methods

    /**
     * Enables showing of live image.
     * @param format A format of image.
     * @param imageSize A size of image.
     * @param imageQuality A quality of image.
     * @param receiver A notification when a new live image arrives. The provided bitmap is null if the image could
     *                 not be retrieved.
     */
    public void enableLiveImage(final ImageFormat format,
                                final ImageSize imageSize,
                                final ImageQuality imageQuality,
                                final OnLiveImageArrivedListener receiver) {
        // The flag is set before the mode command so the request loop keeps going as soon as it
        // starts.
        liveImageEnabled = true;
        sendCommand("SET LIVEIMG.MODE 2",  new OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(DataManSystem dataManSystem, DmccResponse dmccResponse) {
                // Only a NO_ERROR answer starts the image loop; otherwise the receiver gets one
                // null bitmap and no request follows.
                if (dmccResponse.getStatus() == DmccResponseStatus.NO_ERROR) {
                    requestLiveImage(format, imageSize, imageQuality, receiver);
                } else {
                    if (receiver != null) {
                        receiver.onLiveImageArrived(dataManSystem, null);
                    }
                }
            }
        });
    }

    /**
     * Disables showing of live image.
     */
    public void disableLiveImage() {
        // Clearing the flag ends the loop once the request in flight is answered; the mode command
        // itself is not awaited.
        liveImageEnabled = false;
        sendCommand("SET LIVEIMG.MODE 0");
    }

    private void requestLiveImage(final ImageFormat format,
                                  final ImageSize imageSize,
                                  final ImageQuality imageQuality,
                                  final OnLiveImageArrivedListener receiver) {
        // The enum values are formatted with %s in the order size, format, quality.
        String command = String.format("LIVEIMG.SEND %s %s %s", imageSize.getValue(), format.getValue(), imageQuality.getValue());
        // Sent with responseExpected true, so parseInput collects the image bytes that follow the
        // response header.
        sendCommand(command, null, timeoutMs, true, new OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(DataManSystem dataManSystem, DmccResponse dmccResponse) {
                Bitmap liveImage = null;

                if (dmccResponse.getStatus() == DmccResponseStatus.NO_ERROR) {
                    // Failed requests still reach the receiver, with a null bitmap.
                    liveImage = DmccUtils.retrieveImageFromDmccResponse(dmccResponse);
                }
                if (receiver != null) {
                    receiver.onLiveImageArrived(dataManSystem, liveImage);
                }

                // Each answer triggers the next request, so at most one request is outstanding;
                // once the system is no longer Connected, sendCommand drops the request and the
                // loop ends.
                if (liveImageEnabled) {
                    requestLiveImage(format, imageSize, imageQuality, receiver);
                }
            }
        });
    }

    //endregion

    //region Heartbeat methods

    /**
     * Enables the heartbeat feature.
     * @param intervalMs Determines the interval of the heartbeat in ms. If not set, the default value is 2000 ms.
     */
    public void enableHeartbeat(int intervalMs) {
        // Settings are stored even when not connected; probes then start from the READ handling
        // once data arrives.
        heartbeatEnabled = true;
        heartbeatIntervalMs = intervalMs;

        if (connectionState == ConnectionState.Connected) {
            // Cancelling first ensures that only one heartbeat, with the new interval, is pending.
            cancelHeartbeat();
            scheduleHeartbeat();
        }
    }

    /**
     * Disables the heartbeat feature.
     */
    public void disableHeartbeat() {
        heartbeatEnabled = false;

        // A probe already due or running is left to finish.
        cancelHeartbeat();
    }

    private void scheduleHeartbeat() {
        // Does nothing before connect() or after cleanupConnection has shut the executor down.
        if (timerExecutor != null && !timerExecutor.isShutdown()) {
            // One-shot, not periodic: the next probe is scheduled by incoming data, by the
            // Bluetooth branch, or by reportMissedHeartbeat.
            heartbeatFuture = timerExecutor.schedule(new HeartbeatTask(), heartbeatIntervalMs, TimeUnit.MILLISECONDS);
        }
    }

    private void cancelHeartbeat() {
        // Only a heartbeat still waiting, with a positive remaining delay, is cancelled;
        // cancel(false) never interrupts a running probe.
        if (heartbeatFuture != null && heartbeatFuture.getDelay(TimeUnit.MILLISECONDS) > 0) {
            heartbeatFuture.cancel(false);
        }
    }

    //endregion

    //region Listener Setters

    /**
     * Sets an event listener which will get triggered when the DataManSystem object connects to the DataMan reader.
     * @param event The event listener to set.
     */
    public void setOnConnectedListener(OnConnectedListener event)
    {
        // Each setter hands one listener to DataManEventDispatcher, which delivers the matching
        // events.
        listenerDispatcher.setConnectedListener(event);
    }

    /**
     * Sets an event listener which will get triggered when the DataManSystem object encounters a connection error.
     * @param event  The event listener to set.
     */
    public void setOnConnectionErrorListener(OnConnectionErrorListener event)
    {
        listenerDispatcher.setConnectionErrorListener(event);
    }

    /**
     * Sets an event listener which will get triggered when the DataManSystem object disconnects from the DataMan reader.
     * @param event The event listener to set.
     */
    public void setOnDisconnectedListener(OnDisconnectedListener event)
    {
        listenerDispatcher.setDisconnectedListener(event);
    }

    /**
     * Sets an event listener which will get triggered when the progress of binary data transfer changes.
     * @param event The event listener to set.
     */
    public void setOnBinaryDataTransferProgressListener(OnBinaryDataTransferProgressListener event)
    {
        listenerDispatcher.setBinaryDataTransferProgressListener(event);
    }

    /**
     * Sets an event listener which will get triggered when a byte that does not belong to any response
     * is received from the reader.
     * @param event The event listener to set.
     */
    public void setOnOffProtocolByteReceivedListener(OnOffProtocolByteReceivedListener event)
    {
        listenerDispatcher.setOffProtocolByteReceivedListener(event);
    }

    /**
     * Sets an event listener which will get triggered when the string data is sent from DataMan reader to the host computer.
     * @param event The event listener to set.
     */
    public void setOnReadStringArrivedListener(OnReadStringArrivedListener event)
    {
        listenerDispatcher.setReadStringArrivedListener(event);
    }

    /**
     * Sets an event listener which will get triggered when the Xml string data is sent from DataMan reader to the host computer.
     * @param event The event listener to set.
     */
    public void setOnXmlResultArrivedListener(OnXmlResultArrivedListener event)
    {
        listenerDispatcher.setXmlResultArrivedListener(event);
    }

    /**
     * Sets an event listener which will get triggered when the Xml string statistics data is sent from DataMan reader to the host computer.
     * @param event The event listener to set.
     */
    public void setOnXmlStatisticsArrivedListener(OnXmlStatisticsArrivedListener event)
    {
        listenerDispatcher.setXmlStatisticsArrivedListener(event);
    }

    /**
     * Sets an event listener which will get triggered when an image is sent from DataMan reader to the host computer.
     * @param event The event listener to set.
     */
    public void setOnImageArrivedListener(OnImageArrivedListener event)
    {
        listenerDispatcher.setImageArrivedListener(event);
    }

    /**
     * Sets an event listener which will get triggered when raw image data is sent from DataMan reader to the host computer.
     * @param event The event listener to set.
     */
    public void setOnImageDataArrivedListener(OnImageDataArrivedListener event)
    {
        listenerDispatcher.setImageDataArrivedListener(event);
    }

    /**
     * Sets an event listener which will get triggered when image graphics data is sent from DataMan reader to the host computer.
     * @param event The event listener to set.
     */
    public void setOnImageGraphicsArrivedListener(OnImageGraphicsArrivedListener event)
    {
        listenerDispatcher.setImageGraphicsArrivedListener(event);
    }

    /**
     * Sets an event listener which will get triggered when the training result is sent from DataMan reader to the host computer.
     * @param event The event listener to set.
     */
    public void setOnTrainingResultArrivedListener(OnTrainingResultArrivedListener event)
    {
        listenerDispatcher.setTrainingResultArrivedListener(event);
    }

    /**
     * Sets an event listener which will get triggered when code quality data is sent from DataMan reader to the host computer.
     * @param event The event listener to set.
     */
    public void setOnCodeQualityDataArrivedListener(OnCodeQualityDataArrivedListener event)
    {
        listenerDispatcher.setCodeQualityDataArrivedListener(event);
    }

    /**
     * Sets an event listener which will get triggered when status event is sent from DataMan reader to the host computer.
     * @param event The event listener to set.
     */
    public void setOnStatusEventArrivedListener(OnStatusEventArrivedListener event)
    {
        listenerDispatcher.setStatusEventArrivedListener(event);
    }

    /**
     * Sets an event listener which will get triggered when the DataMan reader goes online.
     * @param event The event listener to set.
     */
    public void setOnSystemWentOnlineListener(OnSystemWentOnlineListener event)
    {
        listenerDispatcher.setSystemWentOnlineListener(event);
    }

    /**
     * Sets an event listener which will get triggered when the DataMan reader goes offline.
     * @param event The event listener to set.
     */
    public void setOnSystemWentOfflineListener(OnSystemWentOfflineListener event)
    {
        listenerDispatcher.setSystemWentOfflineListener(event);
    }

    /**
     * Sets an event listener which will get triggered when a heartbeat response is missed.
     * @param event The event listener to set.
     */
    public void setOnHeartbeatResponseMissedListener(OnHeartbeatResponseMissedListener event)
    {
        listenerDispatcher.setHeartbeatResponseMissedListener(event);
    }

    //endregion

    //region Properties

    //Specifies for which results the reader should send decoded data.
    public EnumSet<ResultType> getResultTypes() {
        return resultTypes;
    }

    public void setResultTypes(EnumSet<ResultType> value) {
        // While connected, the new mask is sent asynchronously and the field is updated at once
        // without waiting for the device; otherwise the set is only stored for the next connect().
        if (connectionState == ConnectionState.Connected)
            sendCommand("SET DATA.RESULT-TYPE " + resultTypeMask(value), null);
        resultTypes = value;
    }

    // Specifies whether read strings are received with binary data.
    public void setExpectReadStringAsResponse(boolean value) {
        // parseInput reads this for every READ_STRING header, so a change affects how the next
        // read string is framed.
        expectReadStringAsResponse = value;
    }

    public boolean getExpectReadStringAsResponse() {
        return expectReadStringAsResponse;
    }

    /**
     * Specifies whether COM.BUFFER-START-SEND is sent when connecting.
     */
    public boolean isFlushBufferEnabled() {
        return flushBufferEnabled;
    }

    // Specifies whether COM.BUFFER-START-SEND is sent when connecting. Default value is true.
    public void setFlushBufferEnabled(boolean value) {
        // Read only during connect(), so a change applies from the next connection.
        flushBufferEnabled = value;
    }


    /**
     The charset which is used for converting DMCC responses from and to strings.
     */
    public Charset getCharset() {
        return charset;
    }

    public void setCharset(Charset value) {
        // Applies to commands enqueued afterwards and to strings decoded from later responses.
        charset = value;
    }

    public DataManDeviceClass getDeviceClass() {
        // Null for connector types the constructor does not recognise.
        return deviceClass;
    }

    //Specifies if heartbeat was enabled.
    public boolean isHeartbeatEnabled() {
        return this.heartbeatEnabled;
    }

    // Specifies if live image was enabled.
    public boolean isLiveImageEnabled() {
        return this.liveImageEnabled;
    }

    //Specifies current state of system connection.
    public ConnectionState getConnectionState() {
        return connectionState;
    }

    //Specifies current state of system connection.
    @Deprecated
    public ConnectionState getState() {
        return connectionState;
    }

    //Gets or sets a command timeout in ms.
    public int getTimeout() {
        return timeoutMs;
    }

    public void setTimeout(int value) {
        // Affects later short sendCommand calls, live image requests and the open timeout of the
        // next connect(); commands already queued keep their own timeout.
        timeoutMs = value;
    }

    public String getExtraHeaderData() {
        return extraHeaderData;
    }

    public void setExtraHeaderData(String value) {
        // Applies to commands enqueued afterwards.
        extraHeaderData = value;
    }

    //Sets logger to enable logging of the traffic.
    public void setLogger(Logger logger) {
        // The logger lives on the connector; log() and getLogger2 read it from there, so this also
        // controls logging in this class.
        connector.setLogger(logger);
    }

    //endregion

    //region Event Handlers
    private class ConnectionMessageHandler implements Handler.Callback {
        /**
         * Receives every message this class does not mark as handled, including DISCONNECTED after
         * it has been processed.
         */
        private final Handler.Callback userCallback;

        ConnectionMessageHandler(Handler.Callback userCallback) {
            this.userCallback = userCallback;
        }

        @Override
        public boolean handleMessage(Message message) {
            // Codes without a message type map to null and go straight to userCallback.
            SystemConnectorMessageType returnType = SystemConnectorMessageType.messageTypeFromCode(message.what);
            boolean handled = false;

            if (returnType != null) {
                switch(returnType) {
                    case DISCONNECTED:
                        // Acts only while not already Disconnected, so no second event follows a
                        // completed disconnect(); handled stays false, so userCallback sees the
                        // message too.
                        if (connectionState != ConnectionState.Disconnected) {
                            cleanupConnection();
                            connectionState = ConnectionState.Disconnected;
                            listenerDispatcher.notifyDisconnected(DataManSystem.this);
                        }
                        break;
                    case READ:
                        // Any incoming data counts as a sign of life: the pending heartbeat is
                        // cancelled and a fresh one scheduled, so probes are sent only after
                        // heartbeatIntervalMs of silence.
                        cancelHeartbeat();
                        if (heartbeatEnabled) {
                            scheduleHeartbeat();
                        }
                        byte[] data = (byte[])message.obj;
                        // parseInput is called only from here, so parser state advances on this
                        // handler's looper thread.
                        parseInput(data);
                        handled = true;
                        break;
                    default:
                        break;
                }
            }

            if (!handled && userCallback != null) {
                return userCallback.handleMessage(message);
            }

            return handled;
        }
    }

    private void parseInput(byte[] buffer) {
        // Walks one received chunk through the parser byte by byte and copies binary payloads in
        // bulk. Parser state persists between calls, so a message or a binary block may span
        // several chunks.
        int offset = 0;
        while (true) {
            if (parser.getState() == DmccParser.ParserState.BINARY_DATA) {
                // Bytes still owed to the current binary block. For example, a declared length of
                // 10000 with 4096 stored leaves 5904: a 3000-byte chunk is stored whole and the
                // loop ends; a following 8000-byte chunk supplies the last 2904, dispatches the
                // message and resumes parsing at offset 2904.
                int dataLeft = parser.getDeclaredLength() - this.parser.getMessage().getBinaryData().size();
                int byteLeft = buffer.length - offset;

                log("ParserTask.run", "Processing binary data chunk. Data left: " + dataLeft);

                if (byteLeft < dataLeft) {
                    log("ParserTask.run", "We have less bytes than we need, storing " + byteLeft + " bytes.");
                    parser.writeBinaryData(buffer, offset, byteLeft);
                    offset += byteLeft;
                } else {
                    log("ParserTask.run", "We have more bytes than we need, storing " + dataLeft + " bytes.");
                    parser.writeBinaryData(buffer, offset, dataLeft);
                    offset += dataLeft;

                    // Completion is reported as declared of declared before the response is
                    // dispatched.
                    listenerDispatcher.notifyBinaryDataTransferProgress(DataManSystem.this, TransferDirection.Incoming, parser.getDeclaredLength(), parser.getDeclaredLength());
                    dispatchResponse(parser.getMessage());
                    parser.reset();
                }
            }

            // The only exit, placed after the binary step so a chunk that ends exactly at the end
            // of a block still dispatches it.
            if (offset >= buffer.length) {
                break;
            }

            parser.parseByte(buffer[offset]);

            switch (parser.getState()) {
                case ERROR:
                    // A byte the parser rejects goes to the off-protocol listener and is then
                    // skipped.
                    listenerDispatcher.notifyOffProtocolByteReceived(DataManSystem.this, buffer[offset]);
                    break;
                case FOOTER_LF:
                    // At the end of a header the status and payload decide whether binary data
                    // follows; by default none does.
                    parser.setDeclaredLength(0);
                    boolean isBinary = false;

                    switch (parser.getMessage().getStatus()) {
                        case XML_RESULT:
                        case XML_STATISTICS:
                        case IMAGE:
                        case IMAGE_GRAPHICS:
                        case CODE_QUALITY_DATA:
                        case STATUS_EVENT:
                            // These statuses always carry their data as binary, with the byte
                            // count in the payload.
                            isBinary = true;
                            break;
                        case READ_STRING:
                            isBinary = expectReadStringAsResponse;
                            break;
                    }

                    if (isBinary) {
                        // Obtain binary data size from message's payload
                        try{
                            // For example, a payload of "1024" declares 1024 bytes; a non-numeric
                            // payload is logged and treated as 0, so no binary data is read.
                            parser.setDeclaredLength(Integer.parseInt(parser.getMessage().getPayload()));
                        }
                        catch (NumberFormatException e) {
                            parser.setDeclaredLength(0);
                            log("ParserTask.run", "Response not being able to be parsed as a number");
                        }
                    } else {
                        // if it's a command response, may need to get the length from the payload for binary data
                        if (parser.getMessage().getStatus() == DmccResponseStatus.NO_ERROR) {
                            // A normal command response carries binary data only if its command
                            // was sent with responseExpected, as requestLiveImage does; this
                            // lookup is why commands must be registered before their response
                            // arrives.
                            CommandInfo ci = (CommandInfo)pendingCommands.get(parser.getMessage().getCommandId());
                            if (ci != null && ci.isResponseExpected()) {
                                try{
                                    parser.setDeclaredLength(Integer.parseInt(parser.getMessage().getPayload()));
                                }
                                catch (NumberFormatException e) {
                                    parser.setDeclaredLength(0);
                                    log("ParserTask.run", "Response not being able to be parsed as a number");
                                }
                            }
                        }
                    }

                    // With a declared length of 0 the parser does not enter BINARY_DATA, which the
                    // check below relies on.
                    parser.startBinaryData(parser.getDeclaredLength());

                    // If there is no binary data, state won't have moved to binary data, so don't report progress.
                    if (parser.getState() == DmccParser.ParserState.BINARY_DATA) {
                        // Reports 0 of total at the start; the bytes themselves are taken at the
                        // top of the loop once offset has advanced.
                        listenerDispatcher.notifyBinaryDataTransferProgress(DataManSystem.this, TransferDirection.Incoming, parser.getDeclaredLength(), 0);
                    }
                    break;
            }

            // report progress every WRITE_CHUNK_SIZE bytes
            if (parser.getState() == DmccParser.ParserState.BINARY_DATA && offset % WRITE_CHUNK_SIZE == 0) {
                listenerDispatcher.notifyBinaryDataTransferProgress(DataManSystem.this, TransferDirection.Incoming, parser.getDeclaredLength(), parser.getMessage().getBinaryData().size());
            }

            if (parser.getState() == DmccParser.ParserState.AT_MESSAGE_END) {
                // The progress event is sent only when a length was declared.
                if (parser.getDeclaredLength() > 0) {
                    listenerDispatcher.notifyBinaryDataTransferProgress(DataManSystem.this, TransferDirection.Incoming, parser.getDeclaredLength(), parser.getDeclaredLength());
                }
                // Dispatch runs synchronously before parsing continues, and reset prepares the
                // parser for the next message.
                dispatchResponse(parser.getMessage());
                parser.reset();
            }

            offset++;
        }
    }

    private void dispatchResponse(DmccMessage message) {
        // A null binary buffer gives a response without a byte array. The command id passed first
        // is what getType is compared against below.
        DmccResponse dmccResponse = new DmccResponse(message.getCommandId(),
                message.getResponseId(),
                message.getStatus(),
                message.getPayload(),
                message.getBinaryData() != null ? message.getBinaryData().toByteArray() : null);

        // command id -1 marks an auto-response
        if (dmccResponse.getType() == -1) {
            processAutoResponse(dmccResponse);
        }
        else if (dmccResponse.getType() == bufferStartCommandId) {
            // Cleared before closing, so this id matches only once.
            bufferStartCommandId = -1;
            closeAndDisconnect();
        }
        else {
            // Any other id is taken as the answer to a command sent from this system.
            processCommandResponse(dmccResponse);
        }
    }

    private void processAutoResponse(DmccResponse dmccResponse) {
        log("processAutoResponse", String.format("Processing auto-response - CommandID = %d, Status = %d", dmccResponse.getType(), dmccResponse.getStatus().getValue()));
        // Each status goes to one handler; statuses not listed are dropped.
        switch (dmccResponse.getStatus()) {
            case XML_RESULT:
                handleXmlResult(dmccResponse);
                break;
            case XML_STATISTICS:
                handleXmlStatistics(dmccResponse);
                break;
            case IMAGE:
                handleImage(dmccResponse);
                break;
            case IMAGE_GRAPHICS:
                handleImageGraphics(dmccResponse);
                break;
            case CODE_QUALITY_DATA:
                handleCodeQualityData(dmccResponse);
                break;
            case STATUS_EVENT:
                handleStatusEvent(dmccResponse);
                break;
            case READ_STRING:
                handleReadString(dmccResponse);
                break;
            case TRAINIG_RESULT:
                handleTrainingResult(dmccResponse);
                break;
            default:
                break;
        }
    }

    private void processCommandResponse(DmccResponse dmccResponse) {
        // remove both finds and unregisters the command, so a second response with the same id is
        // treated as late.
        final CommandInfo pending = (CommandInfo)pendingCommands.remove(dmccResponse.getType());
        if (pending == null) {
            log("processCommandResponse", String.format("Response to command [#%d] arrived too late, ignoring response. Status: %s", dmccResponse.getType(), dmccResponse.getStatus().toString()));
            return;
        }

        // NO_ERROR completes the CommandInfo with the response; every other status completes it
        // with an exception named after that status, carrying the command text and the status.
        switch (dmccResponse.getStatus()) {
            case NO_ERROR:
                log("processCommandResponse", String.format("Completing command [#%d]", dmccResponse.getType()));
                pending.setComplete(dmccResponse);
                break;
            case INVALID_COMMAND:
                log("processCommandResponse", String.format("Completing command [#%d] with error, status=%d.", dmccResponse.getType(), dmccResponse.getStatus().getValue()));
                pending.setError(new InvalidCommandException(pending.getCommand(), dmccResponse.getStatus()));
                break;
            case INVALID_PARAM_OR_MISSING_FEATURE:
                log("processCommandResponse", String.format("Completing command [#%d] with error, status=%d.", dmccResponse.getType(), dmccResponse.getStatus().getValue()));
                pending.setError(new InvalidParameterException(pending.getCommand(), dmccResponse.getStatus()));
                break;
            case PARAMETER_REJECTED:
                log("processCommandResponse", String.format("Completing command [#%d] with error, status=%d.", dmccResponse.getType(), dmccResponse.getStatus().getValue()));
                pending.setError(new ParameterRejectedException(pending.getCommand(), dmccResponse.getStatus()));
                break;
            case READER_OFFLINE:
                log("processCommandResponse", String.format("Completing command [#%d] with error, status=%d.", dmccResponse.getType(), dmccResponse.getStatus().getValue()));
                pending.setError(new SystemOfflineException(pending.getCommand(), dmccResponse.getStatus()));
                break;
            case INCORRECT_CHECKSUM:
                log("processCommandResponse", String.format("Completing command [#%d] with error, status=%d.", dmccResponse.getType(), dmccResponse.getStatus().getValue()));
                pending.setError(new IncorrectChecksumException(pending.getCommand(), dmccResponse.getStatus()));
                break;
            default:
                log("processCommandResponse", String.format("Completing command [#%d] with error, status=%d.", dmccResponse.getType(), dmccResponse.getStatus().getValue()));
                pending.setError(new UnknownErrorException(pending.getCommand(), dmccResponse.getStatus()));
                break;
        }
    }

    private void handleXmlResult(DmccResponse dmccResponse) {
        try
        {
            // Any exception while decoding or notifying is swallowed here and in the similar
            // handlers below, so later messages are still processed.
            String xmlString = DmccUtils.retrieveStringFromDmccResponse(dmccResponse, charset);
            listenerDispatcher.notifyXmlResultArrived(DataManSystem.this, dmccResponse.getResponseId(), xmlString);
        }
        catch (Exception e)
        {
        }
    }

    private void handleXmlStatistics(DmccResponse dmccResponse){
        try
        {
            String xmlString = DmccUtils.retrieveStringFromDmccResponse(dmccResponse, charset);
            listenerDispatcher.notifyXmlStatisticsArrived(DataManSystem.this, xmlString);
        }
        catch (Exception e)
        {
        }
    }

    private void handleImage(DmccResponse dmccResponse) {
        // The whole response, image bytes included, goes to the dispatcher unconverted.
        listenerDispatcher.notifyImageArrived(DataManSystem.this, dmccResponse.getResponseId(), dmccResponse);
    }

    private void handleImageGraphics(DmccResponse dmccResponse) {
        try
        {
            String graphicsString = DmccUtils.retrieveStringFromDmccResponse(dmccResponse, charset);
            listenerDispatcher.notifyImageGraphicsArrived(DataManSystem.this, dmccResponse.getResponseId(), graphicsString);
        }
        catch (Exception e)
        {
        }
    }

    private void handleReadString(DmccResponse dmccResponse) {
        // Mirrors parseInput: in binary mode the text is decoded from the binary data with
        // charset; otherwise the payload string is used as is.
        if (expectReadStringAsResponse) {
            try
            {
                String readString = DmccUtils.retrieveStringFromDmccResponse(dmccResponse, charset);
                listenerDispatcher.notifyReadStringArrived(DataManSystem.this, dmccResponse.getResponseId(), readString);
            }
            catch (Exception e)
            {
            }
         }
         else {
            listenerDispatcher.notifyReadStringArrived(DataManSystem.this, dmccResponse.getResponseId(), dmccResponse.getPayLoad());
         }
    }

    private void handleStatusEvent(DmccResponse dmccResponse) {
        try
        {
            String statusString = DmccUtils.retrieveStringFromDmccResponse(dmccResponse, charset);

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Makes the parser reject any DOCTYPE declaration in the device-supplied XML, so no
            // external entities are resolved.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document statusEventDoc = builder.parse(new InputSource(new StringReader(statusString)));
            XPath xPath = XPathFactory.newInstance().newXPath();
            // Looks up event/connection/status. A value of online or offline, in any letter case,
            // becomes a dedicated event and ends here; any other event is passed on whole as a
            // status event.
            Node connectionStatusNode = (Node)xPath.evaluate("event/connection/status", statusEventDoc, XPathConstants.NODE);
            if (connectionStatusNode != null) {
                if ("online".equals(connectionStatusNode.getTextContent().toLowerCase(Locale.US))) {
                    listenerDispatcher.notifySystemWentOnline(DataManSystem.this);
                    return;
                } else if ("offline".equals(connectionStatusNode.getTextContent().toLowerCase(Locale.US))) {
                    listenerDispatcher.notifySystemWentOffline(DataManSystem.this);
                    return;
                }
            }

            listenerDispatcher.notifyStatusEventArrived(DataManSystem.this, statusString);
        }
        catch (Exception e)
        {
        }
    }

    private void handleTrainingResult(DmccResponse dmccResponse) {
        // Training results, like code quality data below, are taken from the payload, not from the
        // binary data.
        listenerDispatcher.notifyTrainingResultArrived(DataManSystem.this, dmccResponse.getPayLoad());
    }

    private void handleCodeQualityData(DmccResponse dmccResponse) {
       listenerDispatcher.notifyCodeQualityDataArrived(DataManSystem.this, dmccResponse.getPayLoad());
    }

    private class HeartbeatTask implements Runnable {
        /**
         * Reports the miss, then schedules another probe only if more than heartbeatIntervalMs has
         * passed since connector.getLastOperationTime. With a 2000 ms interval, 3500 ms since the
         * last operation reschedules, while 1500 ms schedules nothing here.
         */
        private void reportMissedHeartbeat(DataManSystem owner) {
            listenerDispatcher.notifyHeartbeatResponseMissed(owner);
            Date currentTime = new Date();
            long timeDiff = currentTime.getTime() - connector.getLastOperationTime().getTime();

            if (heartbeatEnabled && timeDiff > heartbeatIntervalMs) {
                scheduleHeartbeat();
            }
        }

        public void run() {
            // Bluetooth is probed through connector state alone, with no command; an open
            // connector just schedules the next check.
            if (deviceClass == DataManDeviceClass.Bluetooth) {
                if (connector.getState() != SystemConnectorState.Open) {
                    reportMissedHeartbeat(DataManSystem.this);
                } else {
                    scheduleHeartbeat();
                }
            } else {
                // Other devices get a query whose timeout equals the interval. A successful answer
                // is not handled here: its bytes arrive as a READ message, which reschedules the
                // heartbeat.
                sendCommand("GET DEVICE.TYPE", null, heartbeatIntervalMs, false, new OnResponseReceivedListener() {
                    @Override
                    public void onResponseReceived(DataManSystem dataManSystem, DmccResponse dmccResponse)
                    {
                        if (dmccResponse.getStatus() != DmccResponseStatus.NO_ERROR) {
                            // Failed
                            HeartbeatTask.this.reportMissedHeartbeat(dataManSystem);
                        }
                    }
                });
            }
        }
    }
    //endregion

    //region MXConnect methods

    // Battery reporting for MXConnect
    private class BatteryReportTask implements Runnable {
        @Override
        public void run() {
            // registerReceiver with a null receiver returns the current sticky battery intent
            // without registering anything; it needs context, so it works only for instances
            // created with one.
            IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = context.registerReceiver(null, batteryFilter);
            int current = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int max = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            // Level over scale as a truncated percentage; for example, level 45 of scale 50 gives
            // 90.
            int batteryLevel = (int)(((float)current / max) * 100);

            // Reported to the device without waiting for its answer.
            sendCommand("SET MOBILE-DEVICE.BATTERY-STATE " + batteryLevel);
            log(this.getClass().getSimpleName(), "Reporting Battery Percent: " + batteryLevel);
        }
    }

    private void pollBattery() {
        // The chain ends once the system is not Connected, because nothing is sent and nothing is
        // reposted.
        if (isConnected()) {
            sendCommand("GET BATTERY.CHARGE", new OnResponseReceivedListener() {
                @Override
                public void onResponseReceived(DataManSystem dataManSystem, DmccResponse dmccResponse) {
                    // Ignore error responses
                    if (dmccResponse.getError() == null) {
                        // A non-numeric payload is dropped by the catch below.
                        String result = dmccResponse.getPayLoad();
                        if (result != null) {
                            try {
                                int charge = Integer.valueOf(result);
                                if (connector instanceof MXConnectServiceConnector) {
                                    ((MXConnectServiceConnector)connector).sendBatteryPercentage(charge);
                                }
                            } catch (Exception e) {
                                // Do nothing
                            }
                        }
                    }

                    // Reposted after every response, error or not; disconnect() removes a pending
                    // post.
                    heartbeatHandler.postDelayed(batteryPollTask, 60000); // Poll every 60 seconds
                }
            });
        }
    }

    //endregion

    //region Utility methods

    private void log(String tag, String message) {
        // A message is written only when the connector has a logger that reports itself enabled.
        Logger logger = null;

        if (this.connector != null) {
            logger = connector.getLogger();
        }

        if (logger != null && logger.isEnabled()) {
            logger.log(tag, message);
        }
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable e) throws T {
        // The cast to a type variable is unchecked and erased, so any Throwable, checked or not,
        // is thrown as is; callers write throw rethrowUnchecked(e) so the compiler sees that the
        // statement never completes.
        throw (T)e;
    }

    //endregion

    //region Package Members

    Handler getCallbackHandler() {
        // Package access for code that must post on the same handler as the listeners.
        return callbackHandler;
    }

    Logger getLogger2() {
        return connector != null ? connector.getLogger() : null;
    }
    //endregion

    //region Package Members
    Map getPendingCommands() {
        // Returns the live synchronized map, not a copy, so package code that iterates it must
        // synchronize on it as cleanupConnection does.
        return pendingCommands;
    }

    //endregion

}
