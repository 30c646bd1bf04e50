/*
 * Wraps one DataManSystem behind a device-level API. Subclass constructors build the system and
 * hand it to attachDefaultSystem, which registers this object for the system's connection events
 * and creates a ResultCollector that reports back here; system must be attached before any other
 * method runs. connect and disconnect forward to the system, report any immediate state change,
 * and hold the completion callback until onConnected or onConnectionError fires. Complex results
 * are parsed with the chosen parser and encoding, then posted to the Handler's thread for the
 * ReaderDeviceListener. Configuration methods send DMCC text commands and turn each reply into a
 * typed callback.
 */
package com.solvilio.cmbsdk.readerdevice;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;

import com.solvilio.cmbsdk.DataManSystem;
import com.solvilio.cmbsdk.DmccResponse;
import com.solvilio.cmbsdk.cameramanager.SolvilioCameraManager;
import com.solvilio.cmbsdk.enums.ConnectionState;
import com.solvilio.cmbsdk.enums.DataManDeviceClass;
import com.solvilio.cmbsdk.enums.ReadStringEncoding;
import com.solvilio.cmbsdk.enums.ResultType;
import com.solvilio.cmbsdk.enums.Symbology;
import com.solvilio.cmbsdk.resultcollector.ComplexResult;
import com.solvilio.cmbsdk.resultcollector.ResultCollector;
import com.solvilio.cmbsdk.resultcollector.SimpleResult;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.EnumSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A ReaderDevice represents a physical bar code reading device.
 * It offers a simpler way to connect to a device than using a
 * {@link DataManSystem} directly, and gives access to the underlying
 * DataManSystem for more detailed control over the device.
 *
 * To obtain a ReaderDevice, use one of the static factory methods.
 */
public abstract class ReaderDevice implements
            DataManSystem.OnConnectedListener,
            DataManSystem.OnDisconnectedListener,
            DataManSystem.OnConnectionErrorListener,
            ResultCollector.ResultCollectorListener {

    /**
     * UNKNOWN is for when presence cannot be determined, as MxReaderDevice reports when a USB
     * lookup returns null.
     */
    public enum Availability {
        UNKNOWN,
        AVAILABLE,
        UNAVAILABLE
    }

    /**
     * The chosen value is passed to ReadResults.parse for every complex result. toString gives the
     * display name and getDescription gives the symbology requirements.
     */
    public enum ResultParser {
        NONE("None", ""),
        AUTO("Automatically detect and parse", ""),
        AAMVA("AAMVA", ""),
        GS1("GS1", "Requires QR, 128, Data Matrix or Databar to be enabled"),
        HIBC("HIBC", "Requires Data Matrix to be enabled"),
        ISBT128("ISBT 128", "Requires 128 and Data matrix to be enabled, No FIN remote look-up"),
        IUID("IUID", "Requires Data Matrix to be enabled"),
        SCM("Structured Carrier Message (SCM)", "Used predominantly by UPS. Requires MaxiCode to be enabled.");

        private String name;
        private String description;

        ResultParser(String name, String description) {
            this.name = name;
            this.description = description;
        }

        public String getDescription() {
            return description;
        }

        @Override
        public String toString() {
            return this.name;
        }
    }

    /**
     * error is null on success; on failure it carries the exception passed to onConnectionError.
     */
    public interface OnConnectionCompletedListener {
        void onConnectionCompleted(ReaderDevice readerDevice, Throwable error);
    }

    public interface OnResetConfigListener {
        void onResetConfigCompleted(ReaderDevice readerDevice, Throwable error);
    }

    /**
     * enabled is the requested value after a set and the value read back after a get.
     */
    public interface OnSymbologyListener {
        void onSymbologyEnabled(ReaderDevice readerDevice, Symbology symbology, Boolean enabled, Throwable error);
    }

    /**
     * lightsOn is null when a get fails; after a set it echoes the requested value.
     */
    public interface OnLightsListener {
        void onLightsOnCompleted(ReaderDevice readerDevice, Boolean lightsOn, Throwable error);
    }

    /**
     * batteryLevel is 0 when the reply had no payload or a non-numeric one.
     */
    public interface OnDeviceBatteryLevelListener {
        void onDeviceBatteryLevelReceived(ReaderDevice readerDevice, int batteryLevel, Throwable error);
    }

    /**
     * onConnectionStateChanged fires on state changes seen in connect or disconnect and on each
     * system connect, disconnect or error callback. Read results are delivered on the Handler's
     * thread.
     */
    public interface ReaderDeviceListener {
        void onConnectionStateChanged(ReaderDevice readerDevice);
        void onReadResultReceived(ReaderDevice readerDevice, ReadResults readResults);
        void onAvailabilityChanged(ReaderDevice readerDevice);
    }

    /**
     * Builds and interprets the DMCC commands that control the device lights.
     */
    protected interface LightCommand {
        String setAll(boolean lightsOn);
        String set(boolean[] lightsOn);
        boolean isOn(DmccResponse response);
        String get();
    }

    /**
     * Connection Callback to let user know
     * when a connection completed or failed
     */
    private SoftReference connectionCallback;

    /**
     * Device type reported by the reader after connecting
     */
    protected String deviceType;

    /**
     * Listener for ReaderDevice events on connection state, availability and read results
     */
    protected ReaderDeviceListener deviceListener;

    /**
     * Associated DataManSystem for ReaderDevice to tie in with
     * SDK methods
     */
    protected DataManSystem system;

    /**
     * ResultCollector to channel physical bar code read through
     */
    private ResultCollector resultCollector;

    /**
     * Custom result parsing and data string encoding on the part of a
     * ReaderDevice
     */
    private ResultParser resultParser = ResultParser.NONE;

    /**
     * Used by onComplexResultArrived for every result until setReadStringEncoding replaces it.
     */
    private ReadStringEncoding readStringEncoding = ReadResultsParser.DEFAULT_ENCODING;

    /**
     * The Handler is created with the constructing thread's Looper, so a device must be built on a
     * thread that has one, and read results are delivered on that thread.
     */
    private Handler handler = new Handler();

    /**
     * Every ResultCollector this device creates shares this executor, so replacing the collector
     * keeps the same single worker thread.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * The constructor is package-private, so only subclasses in this package can construct. Each
     * must call attachDefaultSystem or attachSystemWithTypes before system is used.
     */
    ReaderDevice() { }

    /**
     * Returns a MX ReaderDevice object as interfaced through MX Connect.
     */
    public static ReaderDevice getMXDevice(Context applicationContext) {
        return new MxReaderDevice(applicationContext);
    }

    /**
     * Returns a Bluetooth ReaderDevice object as interfaced through the
     * external Bluetooth BluetoothDevice passed in which has an associated
     * DataManSystem.
     */
    public static ReaderDevice getBluetoothReaderDevice(Context context, BluetoothDevice device) {
        return new BluetoothReaderDevice(context, device);
    }

    /**
     * Returns a ReaderDevice over the phone Camera as interfaced through
     * the passed in Activity.
     */
    public static ReaderDevice getPhoneCameraDevice(Activity activity, int protocol, int port) {
        return new PhoneCameraReaderDevice(activity, protocol, port);
    }

    public static ReaderDevice getPhoneCameraDevice(Context context, int protocol, int port, ViewGroup container) {
        // A null container is accepted only with an Activity context; any other context with no
        // container yields null and builds nothing. The two overloads below follow the same rule.
        if (container == null && !(context instanceof Activity)) {
            return null;
        }
        return new PhoneCameraReaderDevice(context, protocol, port, container);
    }

    public static ReaderDevice getPhoneCameraDevice(Context context, int protocol, int port, ViewGroup container, String keyFilename) {
        if (container == null && !(context instanceof Activity)) {
            return null;
        }
        return new PhoneCameraReaderDevice(context, protocol, port, container, keyFilename);
    }

    public static ReaderDevice getPhoneCameraDevice(Context context, int protocol, int port, ViewGroup container, String keyFilename, String password) {
        if (container == null && !(context instanceof Activity)) {
            return null;
        }
        return new PhoneCameraReaderDevice(context, protocol, port, container, keyFilename, password);
    }

    /**
     * Notifies the pending connection callback and the device listener of a failed connection.
     */
    @Override
    public void onConnectionError(DataManSystem system, Exception error) {
        // The callback is cleared after use, so one connect attempt is reported at most once. If
        // the soft reference was already cleared, no callback is told.
        if(connectionCallback != null) {
            OnConnectionCompletedListener cb = (OnConnectionCompletedListener)connectionCallback.get();
            if(cb != null) {
                cb.onConnectionCompleted(this, error);
            }
            connectionCallback = null;
        }

        if (deviceListener != null) {
            deviceListener.onConnectionStateChanged(this);
        }
    }

    private void replaceResultCollector(EnumSet types) {
        // The old collector is released first so only one collector is subscribed. The system's
        // result types are updated before the new collector is built with the same set.
        if (resultCollector != null) {
            resultCollector.release();
        }
        system.setResultTypes(types);
        resultCollector = new ResultCollector(system, types, this.executor);
        resultCollector.setResultCollectorListener(this);
    }

    @Override
    public void onComplexResultArrived(ComplexResult complexResult) {
        ReadResults readResults;
        try {
            // Parsing uses the parser, encoding and device class current when the result arrives.
            // Any exception yields an empty ReadResults, so the listener is still called.
            readResults = ReadResults.parse(complexResult, resultParser, readStringEncoding, getDeviceClass());
        } catch (Exception e) {
            readResults = new ReadResults();
        }
        final ReadResults finalResults = readResults;
        if (deviceListener != null) {
            // Delivery moves to the Handler's thread. The listener is checked again there because
            // it may have been cleared before the Runnable runs.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(deviceListener != null) {
                        deviceListener.onReadResultReceived(ReaderDevice.this, finalResults);
                    }
                }
            });
        }
    }

    public void setParser(ResultParser parser) {
        // Applies from the next result that arrives; results already parsed are unaffected.
        resultParser = parser;
    }

    /**
     * Sets the encoding used to decode the read strings of results.
     */
    public void setReadStringEncoding(ReadStringEncoding readStringEncoding) {
        this.readStringEncoding = readStringEncoding;
    }

    public void setReaderDeviceListener(ReaderDeviceListener listener) {
       deviceListener = listener;
    }

    /**
     * Connects to the device. The listener is notified when the connection
     * completes or fails.
     */
    public void connect(OnConnectionCompletedListener cb) {
        // A new connect replaces any callback still pending. Being softly held, the callback may
        // be cleared if the caller keeps no reference of its own.
        this.connectionCallback = new SoftReference<OnConnectionCompletedListener>(cb);
        // States are compared around connectSystem so that a change it makes at once is reported
        // immediately. The final outcome comes later through onConnected or onConnectionError.
        ConnectionState priorState = getConnectionState();
        connectSystem();
        ConnectionState connectionState = getConnectionState();
        if(connectionState != priorState) {
            if(deviceListener != null) {
                deviceListener.onConnectionStateChanged(this);
            }
        }
    }

    /**
     * Disconnects from the device and drops any pending connection callback.
     */
    public void disconnect() {
        ConnectionState priorState = getConnectionState();
        // The callback is dropped before disconnecting, so a pending connect gets no completion
        // callback, whether success or error.
        connectionCallback = null;
        system.disconnect();
        ConnectionState connectionState = getConnectionState();
        if(connectionState != priorState) {
            if(deviceListener != null) {
                deviceListener.onConnectionStateChanged(this);
            }
        }

    }

    /**
     * Controls a single on/off setting; isOn is true only for the exact payload "ON".
     */
    private static class InternalLightCommand implements LightCommand {

        @Override
        public String setAll(boolean lightsOn) {
            StringBuilder dmcc = new StringBuilder("SET LIGHT.INTERNAL-ENABLE ");
            dmcc.append(lightsOn ? "ON" : "OFF");

            return dmcc.toString();
        }

        @Override
        public String set(boolean[] lightsOn) {
            return null;
        }

        @Override
        public boolean isOn(DmccResponse response) {
            return "ON".equals(response.getPayLoad());
        }

        @Override
        public String get() {
            return "GET LIGHT.INTERNAL-ENABLE";
        }
    }

    /**
     * Provide a way for extending classes to control how to handle lights.
     */
    protected LightCommand createLightCommand() {
        // A new command is created for each lights request, so an override can choose by
        // deviceType, as MxReaderDevice does.
        return new InternalLightCommand();
    }

    public void enableImage(boolean enable) {
        setResultTypeEnabled(ResultType.IMAGE, enable);
    }

    public void enableImageGraphics(boolean enable) {
        setResultTypeEnabled(ResultType.IMAGE_GRAPHICS, enable);
    }

    private void setResultTypeEnabled(ResultType type, boolean on) {
        // The set from the system is changed in place and passed to replaceResultCollector.
        // Enabling a type already present does nothing, but disabling always rebuilds the
        // collector, even when the type was absent. For example, enableImage(true) on {READ_XML,
        // XML_CONTENT} adds IMAGE and builds a collector for all three.
        EnumSet resultTypes = system.getResultTypes();
        if (on) {
            if (!resultTypes.contains(type)) {
                resultTypes.add(type);
                replaceResultCollector(resultTypes);
            }
        } else {
            resultTypes.remove(type);
            replaceResultCollector(resultTypes);
        }
    }

    /**
     * Registers this device as the system's listener and sets up result
     * collection for the given result types.
     */
    protected void attachSystemWithTypes(DataManSystem system, EnumSet resultTypes) {
        // Listeners are set before the field is assigned. The field must be set before
        // replaceResultCollector, which reads this.system.
        system.setOnConnectedListener(this);
        system.setOnDisconnectedListener(this);
        system.setOnConnectionErrorListener(this);
        this.system = system;
        replaceResultCollector(resultTypes);
    }

    protected void attachDefaultSystem(DataManSystem system) {
        // By default the read XML and XML content types are requested, with no image data until
        // enableImage is called.
        attachSystemWithTypes(system, EnumSet.of(ResultType.READ_XML, ResultType.XML_CONTENT));
    }


    // ReaderDevice operational methods:

    /**
     * Returns the exposure compensation range of the camera.
     */
    public float[] getCameraExposureCompensationRange() {
        return this.system.getCameraExposureCompensationRange();
    }


    /**
     * Provides current ConnectionState of this ReaderDevice's associated DataManSystem
     */
    public ConnectionState getConnectionState() {
        return this.system.getConnectionState();
    }

    /**
     * Requests the battery charge level of the current device.
     */
    public void getDeviceBatteryLevel(final OnDeviceBatteryLevelListener listener) {

        // The payload is parsed as a decimal int: "85" gives 85, while null or "n/a" leave the
        // level at 0. The response error is passed on unchanged either way.
        this.system.sendCommand("GET BATTERY.CHARGE", new DataManSystem.OnResponseReceivedListener() {

            @Override
            public void onResponseReceived(DataManSystem dataManSystem, DmccResponse dmccResponse) {

                if (listener != null) {
                    int batteryLevel = 0;
                    try {
                        if (dmccResponse.getPayLoad() != null) {
                            batteryLevel = Integer.valueOf(dmccResponse.getPayLoad());
                        }
                    } catch (Exception e) {
                    }
                    listener.onDeviceBatteryLevelReceived(ReaderDevice.this, batteryLevel, dmccResponse.getError());
                }
            }
        });
    }

    public void setCameraPreviewContainer(ViewGroup viewGroup) {
        this.system.setCameraPreviewContainer(viewGroup);

    }

    /**
     * Restores the configuration of the current device to its defaults.
     */
    public void resetConfig(final OnResetConfigListener listener) {
        // The device is held weakly so the pending command does not keep it alive; if the device
        // has been collected, the listener receives null as the device. The other command methods
        // use the same pattern.
        final WeakReference readerDeviceRef = new WeakReference<ReaderDevice>(this);
        this.system.sendCommand("CONFIG.DEFAULT", new DataManSystem.OnResponseReceivedListener() {

            @Override
            public void onResponseReceived(DataManSystem dataManSystem, DmccResponse dmccResponse) {

                if (listener != null) {
                    listener.onResetConfigCompleted((ReaderDevice) readerDeviceRef.get(), dmccResponse.getError());
                }
            }
        });
    }

    public abstract boolean startAvailabilityListening();

    /**
     * Stops listening for changes of the device availability.
     */
    public abstract void stopAvailabilityListening();

    /**
     * This method gets the current device class of this current device.
     */
    public DataManDeviceClass getDeviceClass() {
        return this.system.getDeviceClass();
    }

    public DataManSystem getDataManSystem() {
        return system;
    }

    public ResultParser getParser() {
        return resultParser;
    }

    public ReadStringEncoding getReadStringEncoding() {
        return readStringEncoding;
    }

    public boolean isCameraDriverErrorShownAsToast() {
        return SolvilioCameraManager.SHOW_CAMERA_DRIVER_ERRORS_AS_TOAST;
    }

    public void isLightsOn(final OnLightsListener listener) {
        final WeakReference readerDeviceRef = new WeakReference<ReaderDevice>(this);
        // The same command object builds the request and reads the reply, so both follow one light
        // scheme.
        final LightCommand command = createLightCommand();
        this.system.sendCommand(command.get(), new DataManSystem.OnResponseReceivedListener() {

            @Override
            public void onResponseReceived(DataManSystem dataManSystem, DmccResponse dmccResponse) {

                if (listener != null) {
                    Boolean lightsOn = null;
                    // On an error lightsOn stays null rather than false, so a failed query is
                    // distinguishable from lights that are off.
                    if (dmccResponse.getError() == null) {
                        lightsOn = command.isOn(dmccResponse);
                    }
                    listener.onLightsOnCompleted((ReaderDevice) readerDeviceRef.get(), lightsOn, dmccResponse.getError());
                }
            }
        });
    }

    public void isSymbologyEnabled(final Symbology symbology, final OnSymbologyListener listener) {

        final WeakReference readerDeviceRef = new WeakReference<ReaderDevice>(this);
        this.system.sendCommand("GET " + symbology.getDMCC(), new DataManSystem.OnResponseReceivedListener() {

            @Override
            public void onResponseReceived(DataManSystem dataManSystem, DmccResponse dmccResponse) {

                if (listener != null) {
                    // Any payload other than the exact text "ON", including null, reports false.
                    boolean isEnabled = "ON".equals(dmccResponse.getPayLoad());
                    listener.onSymbologyEnabled((ReaderDevice) readerDeviceRef.get(), symbology, isEnabled, dmccResponse.getError());
                }
            }
        });
    }

    public void loadCameraConfig() {
        this.system.loadCameraConfig();
    }

    public void setCameraExposureCompensation(float exposure) {
        this.system.setCameraExposureCompensation(exposure);
    }

    public void setLightsOn(final boolean on, final OnLightsListener listener) {

        final WeakReference readerDeviceRef = new WeakReference<ReaderDevice>(this);
        LightCommand command = createLightCommand();
        this.system.sendCommand(command.setAll(on), new DataManSystem.OnResponseReceivedListener() {

            @Override
            public void onResponseReceived(DataManSystem dataManSystem, DmccResponse dmccResponse) {

                if (listener != null) {
                    // The requested value is reported, not a value read back, together with any
                    // error from the device.
                    listener.onLightsOnCompleted((ReaderDevice) readerDeviceRef.get(), on, dmccResponse.getError());
                }
            }
        });
    }

    public void setSymbologyEnabled(final Symbology symbology, final boolean boolValue, final OnSymbologyListener listener) {

        StringBuilder dmcc = new StringBuilder("SET ");
        // Builds "SET <name> ON" or "SET <name> OFF", where <name> comes from symbology.getDMCC().
        dmcc.append(symbology.getDMCC()).append(boolValue ? " ON" : " OFF");
        final WeakReference readerDeviceRef = new WeakReference<ReaderDevice>(this);
        this.system.sendCommand(dmcc.toString(), new DataManSystem.OnResponseReceivedListener() {

            @Override
            public void onResponseReceived(DataManSystem dataManSystem, DmccResponse dmccResponse) {

                if (listener != null) {
                    // As with lights, the requested value is echoed back rather than queried.
                    listener.onSymbologyEnabled((ReaderDevice) readerDeviceRef.get(), symbology, boolValue, dmccResponse.getError());
                }
            }
        });
    }

    public void showCameraDriverErrorAsToast(boolean on) {
        // This is a static flag in SolvilioCameraManager, so the setting is shared by every
        // ReaderDevice, not just this one.
        SolvilioCameraManager.SHOW_CAMERA_DRIVER_ERRORS_AS_TOAST = on;
    }

    public void beep() {
        // The command is sent without a response listener, so its success or failure is not
        // reported.
        this.system.sendCommand("BEEP 1 1");
    }
    public void startScanning() {
        // TRIGGER ON and TRIGGER OFF are likewise sent without a response listener.
        this.system.sendCommand("TRIGGER ON");
    }
    public void stopScanning() {
        this.system.sendCommand("TRIGGER OFF");
    }
    public abstract Availability getAvailability();
    protected abstract void connectSystem();

    /**
     * Simple results dropped by the collector are ignored; in this class only complex results
     * reach the listener.
     */
    @Override
    public void onSimpleResultDropped(SimpleResult simpleResult) {
        /* do nothing */
    }

    @Override
    public void onDisconnected(DataManSystem dataManSystem) {
        // No connection callback fires here; only the device listener learns of the disconnect.
        if(deviceListener != null) {
            deviceListener.onConnectionStateChanged(this);
        }
    }

    /**
     * Successful connection means onConnected runs.
     */
    @Override
    public void onConnected(DataManSystem dataManSystem) {
        final WeakReference readerDeviceRef = new WeakReference<ReaderDevice>(this);
        // Completion waits for the device type reply, so deviceType is set before the callback
        // runs. The payload is stored whether or not the reply carries an error, and the callback
        // always receives a null error from this path.
        dataManSystem.sendCommand("GET DEVICE.TYPE", new DataManSystem.OnResponseReceivedListener() {

            @Override
            public void onResponseReceived(DataManSystem dataManSystem, DmccResponse dmccResponse) {

                deviceType = dmccResponse.getPayLoad();

                if(connectionCallback != null) {
                    OnConnectionCompletedListener cb = (OnConnectionCompletedListener)connectionCallback.get();
                    if(cb != null) {
                        cb.onConnectionCompleted((ReaderDevice) readerDeviceRef.get(), null);
                    }

                    connectionCallback = null;
                }

                if (deviceListener != null) {
                    deviceListener.onConnectionStateChanged((ReaderDevice) readerDeviceRef.get());
                }
            }
        });
    }
}
