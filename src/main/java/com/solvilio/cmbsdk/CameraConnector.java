/*
 * Runs the device camera as a barcode reader behind a byte stream: the host writes || commands and
 * image data through writeStream and reads framed answers through readStream. processCommand
 * answers settings through SettingsManager and handles trigger, beep, reset, save, live-image and
 * image-load commands itself, appending every answer to responseBuffer, which readStream polls
 * while waiting on responseLock. Decoded frames arrive through processLiveResults, which builds a
 * group across frames, or processBatchResults, one frame per group; both filter results and emit
 * the outputs chosen in outputTypeEnabled. openStream must run first; startPreview, setTriggered,
 * finishDecoding and stopPreview then drive the preview, mostly on the UI thread.
 */
package com.solvilio.cmbsdk;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.solvilio.cmbsdk.cameramanager.SolvilioCameraManager;
import com.solvilio.cmbsdk.cameramanager.SolvilioCameraManagerFactory;
import com.solvilio.cmbsdk.enums.CameraPreviewResolution;
import com.solvilio.cmbsdk.exceptions.CameraPermissionException;
import com.solvilio.cmbsdk.mwoverlay.MWOverlay;
import com.solvilio.cmbsdk.utils.ThreadUtils;
import com.lormebex.BarcodeScanner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Camera connector connection. Handles connection and incoming and outgoing traffic.
 */
class CameraConnector extends AbstractSystemConnector {

    private final String className = CameraConnector.class.getCanonicalName();
    Context context;
    /**
     * Overlay that processLiveResults feeds with decoded corner points through showLocations. Its
     * static colours locationLineColor and targetRectLineColor also style the SVG graphics built
     * in buildGraphicsSvg.
     */
    MWOverlay overlayView;
    /**
     * Source of the camera's maximum zoom, current preview resolution and cameraInitialized flag;
     * closeStream and onActivityPaused release it with closeDriver.
     */
    SolvilioCameraManager cameraManager;

    final String sdkName = "MX-Mobile";

    /**
     * True once startPreview has built and started a preview; stopPreview and closeStream clear
     * it. startPreview checks it to choose between building the preview and just calling
     * setTriggered(true), and finishDecoding does nothing unless this or triggered is set.
     */
    boolean started = false;
    /**
     * True while decoding is armed: set by startPreview when no trigger button is shown and by
     * setTriggered(true), cleared by setTriggered(false), stopPreview and closeStream. The
     * volume-key listener reads it to choose between starting and finishing a session.
     */
    private boolean triggered = false;
    /**
     * Container holding the camera views. Null selects dialog mode, where startPreview creates a
     * fresh RelativeLayout for each dialog and the dismiss listener sets this back to null.
     */
    private ViewGroup previewContainer = null;
    boolean useDialogPreview;
    private Dialog dialog;
    /**
     * ScanResultHolder entries collected for the current output group. In live mode they
     * accumulate over several frames until acceptedCount reaches maxResultCount; clearResults
     * empties both lists after each emit and creates them if they were never built.
     */
    private ArrayList readResults;
    /**
     * ResponseData entries, one per accepted frame or failed batch, pairing an encoded image and
     * an SVG string with the sequence id they are reported under.
     */
    private ArrayList imageResults;
    private ResponseData currentImageResult;

    private ImageButton triggerButton;
    private RelativeLayout triggerLayout;

    private final String charsetName = "US-ASCII";
    /**
     * Preview controller created once in openStream and set to null inside closeStream's UI task.
     * Most methods check it for null first, since it can become null between scheduling and
     * running a UI-thread task.
     */
    ScannerPreview viewController = null;
    SettingsManager settingsHandler = null;
    /**
     * State of a pending IMAGE.LOAD request: the announced byte count (-1 when none), the
     * transaction id to answer with, and the status to report. writeStream consumes all three on
     * the next write that does not start with || and then resets them.
     */
    private int pendingImageLength = -1;
    private int pendingImageRequestId = -1;
    private DmccResponseStatus imageLoadStatus = DmccResponseStatus.NO_ERROR;
    /**
     * Guards the single result slot that the worker thread in captureImageBytes fills.
     */
    private final Object imageLock;
    private String licenseKey = null;
    private String customRegistrationData = null;

    int symbologySet = SymbologyConfig.processorCount;

    /**
     * Outbound bytes that readStream drains. Writers append framed responses; readOffset marks how
     * far readers have consumed, and readBuffered resets both once everything has been read.
     */
    private ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();

    /**
     * Used only for signalling: writers notify it around each append, and readStream waits on it
     * with a timeout between polls of responseBuffer, so a notify that comes before the bytes only
     * delays the read until the next poll.
     */
    private final Object responseLock;

    /**
     * Running id attached to reported results. A successful group adds its result count, plus one
     * more when it holds several results; a failed read adds one. All results accepted in one
     * frame share the same id.
     */
    private int sequenceId = 0;
    /**
     * Counters reported by wrapStatistics as bad_reads, good_reads and triggers_missed.
     * goodReadCount grows once per accepted frame or batch, not once per result.
     */
    private int failedReadCount = 0;
    private int goodReadCount = 0;
    private int missedTriggerCount = 0;

    /**
     * Behaviour switches that applyFlags derives from featureFlags when openStream runs; the
     * defaults written here hold only until then.
     */
    boolean continuousScan = true;
    boolean keepPreviewOpen = true;
    boolean torchButtonEnabled = false;
    boolean zoomButtonEnabled = false;
    boolean useActivityUi = true;
    boolean showPreviewUi = true;
    boolean bit32Enabled = false;
    boolean previewStateDeferred = false;
    boolean bit128Enabled = false;
    boolean frontCameraPreferred = false;
    boolean bit256Enabled = false;
    boolean bit512Enabled = false;
    /**
     * Milliseconds before autoStopTask fires after a trigger; zero or less means no automatic stop
     * is scheduled. The same value is passed to showProgress for the progress display.
     */
    int initialTimeoutMs = 60000;
    int batchLimit = 2;
    private int featureFlags = 0;
    /**
     * Camera selection passed to the constructor: 2 sets the static USE_FRONT_CAMERA there, and 1
     * forces the zoom button in applyFlags and makes isFrontCameraPreferred return true.
     */
    int cameraType = 0;
    /**
     * Framing of result output in writeResult: 0 writes bare payloads, 2 adds a length field after
     * the ids, and any other value writes a header without that extra length.
     */
    int outputFormat = 0;
    /**
     * When greater than zero, writeResult puts "::" and the sequence id right after the leading
     * ||.
     */
    int includeIndex = 1;
    int resultsPerFrame = 1;
    /**
     * Output channels by index as this class reads them: 0 and 7 the read string, 1 the XML
     * result, 2 XML statistics, 3 the image, 4 SVG graphics. Only index 0 starts enabled.
     */
    boolean [] outputTypeEnabled = new boolean [] { true, false, false, false, false, false, false, false, false, false, false };
    /**
     * Camera maximum zoom cached by updateMaxZoom; -1 means not yet known, so the next call asks
     * cameraManager again.
     */
    int lastMaxZoom = -1;
    int zoomLevel = 0;

    /**
     * Zoom steps that updateMaxZoom caps at the camera's maximum; a maximum of 200 leaves 150 as
     * it is and lowers 300 to 200.
     */
    int preferredZoomStep = 150;
    int maxZoomStep = 300;

    /**
     * Number of tones and the tone choice (0, 1 or 2, the same mapping as the BEEP command) played
     * for each accepted live frame; successive tones start 180 ms apart.
     */
    int beepCount = 1;
    int beepTone = 1;
    boolean vibrateEnabled = true;
    int imageTimeoutMs = 3000;
    boolean debugMode = false;
    Point previewResolution = null;
    /**
     * Preview region as {left, right, top, bottom} in pixels, taken from
     * viewController.getPreviewBounds in container mode once the camera reports initialized.
     * cropToRoi and the non-raw SVG path index it directly, so it must be set before they run.
     */
    int[] roiBounds = null;
    boolean fullFrameMode = false;
    boolean restartOnResume = true;
    Rect visibleRect = new Rect(0, 0, 0, 0);
    /**
     * ROI drawn in the SVG in percent of the canvas: left and top are offsets, while right and
     * bottom are added to them as extents, so the default spans 2% to 98% on both axes.
     */
    Rect roiPercentRect = new Rect(2, 2, 96, 96);
    /**
     * Custom ROI marker settings read by buildGraphicsSvg: the marker is drawn only when both
     * enable flags are on, and roiCornerStyle selects corner brackets sized from the centre and
     * size percentages instead of a crosshair over a 1% box at the frame centre.
     */
    boolean customRoiEnabled = false;
    int roiCenterX = 50;
    int roiCenterY = 50;
    int roiWidth = 10;
    int roiHeight = 10;
    boolean roiOverlayEnabled = false;
    boolean roiCornerStyle = true;
    /**
     * Mode 5 changes live handling: no vibration, a full group restarts autoStopTask instead of
     * stopping the preview, and decoding returns to PREVIEW afterwards.
     */
    int operationMode = 2;
    int previewDelayMs = 1000;
    /**
     * Encoding used by captureImageBytes: format 0 is BMP, 1 JPEG and 2 PNG; quality applies only
     * to JPEG, and imageScale halves each side that many times.
     */
    int imageFormat = 1;
    int jpegQuality = 50;
    int imageScale = 1;
    /**
     * Created on first use by the BEEP command or a live read and kept for later tones.
     */
    private ToneGenerator toneGenerator = null;
    /**
     * Bound to the Looper of the thread that constructs the connector; it runs the delayed tones
     * and autoStopTask.
     */
    final Handler handler = new Handler();
    /**
     * Fires initialTimeoutMs after a trigger. With the trigger button shown or bit256Enabled it
     * only un-triggers, counting a missed trigger and keeping the preview; otherwise
     * finishDecoding stops the preview and reports what was collected or a failed read.
     */
    final Runnable autoStopTask = new Runnable() {
        @Override
        public void run() {
            if (showPreviewUi || bit256Enabled) {
                setTriggered(false);
            } else {
                finishDecoding();
            }
        }
    };
    /**
     * When true, rotateBitmap turns every requested angle back by 180 degrees.
     */
    boolean rotated180 = false;

    public static enum State {
        STOPPED, PREVIEW, DECODING
    };
    /**
     * previewState is set by startPreview and stopPreview, decodeState by processLiveResults; both
     * start STOPPED.
     */
    State previewState = State.STOPPED,
            decodeState = previewState;

    /**
     * Result grouping: maxResultCount results make a complete read, allowPartialBatch lets smaller
     * groups count, duplicateWindow is how far back a same-text result of the same family is
     * dropped (0 turns that off), and the four limits cap results per family within one group.
     */
    int maxResultCount = 1;
    boolean allowPartialBatch = false;
    int duplicateWindow = 0;
    int dataMatrixLimit = 1;
    int qrLimit = 1;
    int oneDLimit = 1;
    int dotCodeLimit = 1;

    /**
     * Per-group counts checked against the family limits. clearResults zeroes them; in live mode
     * they persist across frames until the group is emitted.
     */
    private int acceptedCount = 0;
    private int oneDCount;
    private int dataMatrixCount, qrCount, dotCodeCount;

    private boolean keyListenerInstalled = false;
    private View.OnKeyListener keyListener;
    private ViewGroup keyTargetView = null;
    /**
     * Index of the next unread byte in responseBuffer; -1 after closeStream tells readStream to
     * report end of stream until openStream sets it back to 0.
     */
    private int readOffset = 0;

    /**
     * Sets overlay styling, creates the two locks and the SettingsManager, and records the camera
     * type and flags; nothing reads the flags until openStream calls applyFlags.
     */
    CameraConnector(Context context, int cameraType, int featureFlags) {

        this.context = context;
        overlayView = new MWOverlay(context);
        cameraManager = SolvilioCameraManagerFactory.getCameraManager(context);
        // These MWOverlay fields are static, so the styling applies to every overlay in the
        // process: legacy mode keeps thin white lines, the other mode hides the viewport and
        // blinking line and uses thicker yellow lines.
        if (MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_LEGACY) {
            MWOverlay.viewportLineColor = Color.WHITE;
            MWOverlay.blinkingLineWidth = 1.0f;
            MWOverlay.viewportLineWidth = 1.0f;
            MWOverlay.viewportLineAlpha = 1.0f;
        } else {
            MWOverlay.viewportLineColor = Color.rgb(0xfd, 0xec, 0x50);
            MWOverlay.isViewportVisible = false;
            MWOverlay.isBlinkingLineVisible = false;
            MWOverlay.viewportLineWidth = 3.0f;
            MWOverlay.blinkingLineAlpha = 0.0f;
        }
        this.responseLock = new Object();
        this.imageLock = new Object();
        this.featureFlags = featureFlags;
        this.cameraType = cameraType;
        // Static setting, so the most recently constructed connector decides front-camera use for
        // the whole camera manager class.
        SolvilioCameraManager.USE_FRONT_CAMERA = (cameraType == 2);
        this.settingsHandler = new SettingsManager(this);
        this.useDialogPreview = true;
    }

    /**
     * Always succeeds, whatever the arguments.
     */
    @Override
    protected boolean login(String username, String password, int timeoutMs) {
        return true;
    }

    /**
     * Loads stored settings through SettingsManager into this connector's fields.
     */
    void applySettings() {
        settingsHandler.loadSettings(context);
    }

    /** MAIN METHOD FOR HANDLING INPUT REQUESTS */
    private void processCommand(final String command) {
        // One-byte placeholder: any path that builds no real response leaves length 1, which the
        // check near the end turns into INVALID_COMMAND. Input that does not start with || skips
        // parsing entirely and this placeholder byte itself is written.
        byte[] response = new byte[1];
        // check if the command is of valid format
        if (command.startsWith("||")) {
            // Case-insensitive grammar: || and optional digits, an optional :id (group 1), an
            // optional ;part (group 2), then >, an optional GET or SET word (group 3), a keyword
            // (group 4) and the rest as parameters (group 5), ending in CRLF. For "||:12>SET
            // BEEP.GOOD 1 2" plus CRLF the groups give id 12, action SET, keyword BEEP.GOOD and
            // parameters "1 2".
            Matcher matcher = Pattern
                    .compile(
                            "(?i)\\|\\|\\d*(?::(\\d+)?)?(?:;(\\d+))?>(?:((?:GET)|(?:SET))\\s+)?(\\S+)\\s*(.*)\\r\\n")
                    .matcher(command);
            // parse the input command
            if (matcher.matches()) {
                int transId = -1;
                String transPartStr = null;
                String action = null;
                String keyword = null;
                String[] parameters = null;
                try {
                    // Group 1 is null when no :id is given; parseInt then throws and the id stays
                    // -1, which buildResponse renders without the :id part.
                    transId = Integer.parseInt(matcher.group(1));
                } catch (Exception ex) {
                    transId = -1;
                }
                transPartStr = matcher.group(2);
                if (transPartStr != null) {
                    transPartStr = transPartStr.toUpperCase();
                }
                // Action and keyword are upper-cased so the string comparisons below match
                // whatever case the host used; parameters keep their case.
                action = matcher.group(3);
                if (action != null) {
                    action = action.toUpperCase();
                }
                keyword = matcher.group(4);
                if (keyword != null) {
                    keyword = keyword.toUpperCase();
                }
                String params = matcher.group(5);
                // Blank parameter text becomes null rather than an empty array; several handlers
                // below require exactly that null.
                if ((params == null) || ("".equals(params.trim()))) {
                    parameters = null;
                }
                else {
                    params = params.trim();

                    // A value wrapped in double quotes stays one parameter, quotes included;
                    // anything else splits on runs of spaces and tabs, so "1  2" gives the two
                    // parameters 1 and 2.
                    if ((params.startsWith("\"")) && (params.endsWith("\""))) {
                        parameters = new String[] { params };
                    } else {
                        parameters = params.split("[ \\t]+");
                    }
                }

                // SET goes to SettingsManager first. Its reply is a code: 501 hands the keyword
                // back for local handling, here only LIVEIMG.MODE; 101, 102 and 104 map to error
                // statuses; any other string is sent as the response text with NO_ERROR.
                if ("SET".equals(action)) {
                    String res = settingsHandler.executeCommand(action, keyword != null ? keyword : "", parameters);
                    if ("501".equals(res)) {
                        // LIVEIMG.MODE takes one value: 0 stops the preview and anything else
                        // starts it with the preview kept visible. Both run later on the UI
                        // thread, so the NO_ERROR response is queued before the preview changes.
                        if ("LIVEIMG.MODE".equals(keyword)) {
                            if ((parameters == null) || (parameters.length != 1)) {
                                response = buildResponse(transId, DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            } else {
                                if ("0".equals(parameters[0])) {
                                    ThreadUtils.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            stopPreview();
                                        }
                                    });
                                }
                                else {
                                    ThreadUtils.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            startPreview(true);
                                        }
                                    });
                                }
                                response = buildResponse(transId, DmccResponseStatus.NO_ERROR, "");
                            }
                        }
                        else {
                            response = buildResponse(transId, DmccResponseStatus.INVALID_COMMAND, "");
                        }
                    } else {
                        switch (res) {
                            case "101":
                                response = buildResponse(transId, DmccResponseStatus.INVALID_COMMAND, "");
                                break;
                            case "102":
                                response = buildResponse(transId, DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE, "");
                                break;
                            case "104":
                                response = buildResponse(transId, DmccResponseStatus.PARAMETER_REJECTED, "");
                                break;
                            default:
                                response = buildResponse(transId, DmccResponseStatus.NO_ERROR, res);
                                break;
                        }
                    }
                }
                else if ("GET".equals(action)) {
                    // GET follows the same pattern without the 104 mapping; a 501 reply falls back
                    // to the local BATTERY.CHARGE query.
                    String res = settingsHandler.executeCommand(action, keyword != null ? keyword : "", parameters);
                    if ("501".equals(res)) {
                        if ("BATTERY.CHARGE".equals(keyword)) {
                            if ((parameters == null)) {
                                // Registering a null receiver for the sticky battery broadcast
                                // returns its last Intent without subscribing. The percentage is
                                // level divided by scale times 100, truncated, so level 45 on
                                // scale 100 answers "45".
                                IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                                Intent batteryStatus = context.registerReceiver(null, ifilter);

                                int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                                int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                                float batteryPct = (float) (level / (float) scale * 100.0);
                                response = buildResponse(transId, DmccResponseStatus.NO_ERROR, String.valueOf((int) batteryPct));
                            } else {
                                response = buildResponse(transId, DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }
                        }
                        else {
                            response = buildResponse(transId, DmccResponseStatus.INVALID_COMMAND, "");
                        }
                    }
                    else {
                        switch (res) {
                            case "101":
                                response = buildResponse(transId, DmccResponseStatus.INVALID_COMMAND, "");
                                break;
                            case "102":
                                response = buildResponse(transId, DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE, "");
                                break;
                            default:
                                response = buildResponse(transId, DmccResponseStatus.NO_ERROR, res);
                                break;
                        }
                    }
                }
                else if ("BEEP".equals(keyword)) {
                    if ((parameters == null) || (parameters.length != 2)) {
                        response = buildResponse(transId, DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE, "");
                    }
                    else {
                        int cnt = -1;
                        int snd_num = -1;
                        try {
                            cnt = Integer.valueOf(parameters[0]);
                            snd_num = Integer.valueOf(parameters[1]);
                        } catch (NumberFormatException e) {
                        }
                        if ((cnt < 0) || (cnt > 3) || (snd_num < 0) || (snd_num > 2)) {
                            response = buildResponse(transId, DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE, "");
                        }
                        else {
                            response = buildResponse(transId, DmccResponseStatus.NO_ERROR, "");
                            if (toneGenerator == null) {
                                toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
                            }
                            for (int i = 0; i < cnt; i++) {
                                switch (snd_num) {
                                    case 0:
                                        playToneAt(ToneGenerator.TONE_CDMA_SOFT_ERROR_LITE, i);
                                        break;
                                    case 1:
                                        playToneAt(ToneGenerator.TONE_DTMF_D, i);
                                        break;
                                    case 2:
                                        playToneAt(ToneGenerator.TONE_CDMA_MED_SS, i);
                                        break;
                                }
                            }
                        }
                    }
                } else if (("CONFIG.DEFAULT".equals(keyword)) || ("DEVICE.DEFAULT".equals(keyword))) {
                    // Both reset keywords accept no parameters. The flag passed on is true only
                    // for DEVICE.DEFAULT, and applyActiveCodes runs before clearSettings.
                    if (parameters == null) {
                        boolean useDefaults = "DEVICE.DEFAULT".equals(keyword);
                        settingsHandler.applyActiveCodes(useDefaults);
                        settingsHandler.clearSettings(context, useDefaults);
                        response = buildResponse(transId, DmccResponseStatus.NO_ERROR, "");
                    }
                    else {
                        response = buildResponse(transId, DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE, "");
                    }
                } else if ("CONFIG.SAVE".equals(keyword)) {
                    if (parameters == null) {
                        settingsHandler.saveSettings(context);
                        response = buildResponse(transId, DmccResponseStatus.NO_ERROR, "");
                    }
                    else {
                        response = buildResponse(transId, DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE, "");
                    }
                }
                else {
                    // Remaining keywords split on dots: "IMAGE.LOAD" gives IMAGE and LOAD, while a
                    // keyword without a dot such as TRIGGER leaves command1 empty and command2
                    // equal to the keyword. Keywords matching no branch keep the placeholder and
                    // get INVALID_COMMAND.
                    String[] tokens = (keyword == null) || (!keyword.contains(".")) ? null : keyword.split("\\.");
                    String command1 = "";
                    String command2 = keyword;
                    if (tokens != null) {
                        command1 = tokens.length > 0 ? tokens[0] : "";
                        command2 = tokens.length > 1 ? tokens[1] : "";
                    }
                    if (command1.equals("")) {
                        if ("TRIGGER".equals(command2)) {
                            // TRIGGER needs exactly one parameter, ON or OFF in any case. ON
                            // starts the preview, or only re-triggers it if one is already
                            // running; OFF finishes decoding. The response is queued before that
                            // UI-thread work runs.
                            if ((parameters == null) || (parameters.length != 1) || ((!"ON".equalsIgnoreCase(parameters[0])) && (!"OFF".equalsIgnoreCase(parameters[0])))) {
                                response = buildResponse(transId, DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }
                            else {
                                if ("ON".equalsIgnoreCase(parameters[0])) {
                                    response = buildResponse(transId, DmccResponseStatus.NO_ERROR, "");
                                    ThreadUtils.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            startPreview(false);
                                        }
                                    });
                                } else {
                                    response = buildResponse(transId, DmccResponseStatus.NO_ERROR, "");
                                    ThreadUtils.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            finishDecoding();
                                        }
                                    });
                                }
                            }
                        } else {
                            response = buildResponse(transId, DmccResponseStatus.INVALID_COMMAND, "");
                        }
                    }
                    else if (command1.equals("IMAGE")) {
                        if ("LOAD".equals(command2)) {
                            // IMAGE.LOAD writes no response now. It records the id and the
                            // expected length, or an error status for a missing or non-numeric
                            // length, and writeStream answers when the image bytes arrive in a
                            // later write.
                            pendingImageRequestId = transId;
                            if (parameters != null && parameters.length == 1) {
                                try {
                                    pendingImageLength = Integer.parseInt(parameters[0]);
                                    imageLoadStatus = DmccResponseStatus.NO_ERROR;
                                }
                                catch (Exception e) {
                                    imageLoadStatus = DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE;
                                }
                            }
                            else {
                                imageLoadStatus = DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE;
                            }
                            return; // don't set response to anything (will be set later when image loads completely)
                        }
                    }
                    else if (command1.equals("LIVEIMG")) {
                        // LIVEIMG.SEND needs scale 0 to 3, format 0 (BMP) or 1 (JPEG) and quality
                        // 0 to 100; failed parsing leaves -1 and is rejected. sendLiveImage writes
                        // its own image response later, so this returns without writing anything.
                        if ("SEND".equals(command2)) {
                            if ((parameters == null) || (parameters.length != 3)) {
                                response = buildResponse(transId, DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }
                            else {
                                int scaleFactor = -1;
                                int imageFormat = -1;
                                int quality = -1;
                                try {
                                    scaleFactor = Integer.parseInt(parameters[0]);
                                    imageFormat = Integer.parseInt(parameters[1]);
                                    quality = Integer.parseInt(parameters[2]);
                                } catch (NumberFormatException e) {
                                }
                                if ((scaleFactor < 0) || (scaleFactor > 3) || (imageFormat < 0) || (imageFormat > 1) || (quality < 0) || (quality >100)) {
                                    response = buildResponse(transId, DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE, "");
                                }
                                else {
                                    sendLiveImage(transId, scaleFactor, imageFormat, quality);
                                    return;
                                }
                            }
                        }
                    }
                }
                // Reached, for example, by IMAGE or LIVEIMG keywords with an unknown second part.
                if (response.length == 1) {
                    response = buildResponse(transId, DmccResponseStatus.INVALID_COMMAND, "");
                }
            }
            else {
                // A || line that fails the grammar, for example one without the >, is rejected
                // without a transaction id.
                response = buildResponse(-1, DmccResponseStatus.INVALID_COMMAND, "");
            }
        }
        writeResponseBytes(response);
    }

    /**
     * Schedules one 90 ms tone offset by 180 ms per index, so index 2 starts at 360 ms. Tones play
     * on the handler's thread, and any ToneGenerator failure is ignored.
     */
    private void playToneAt(final int toneType, int index) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (toneGenerator != null) {
                        toneGenerator.startTone(toneType, 90);
                    }
                } catch (Exception e) {}
            }
        }, index * 180L);
    }

    /**
     * True only when every bit of flag is set in featureFlags: with featureFlags 24, hasFlag(8)
     * and hasFlag(16) are true and hasFlag(4) is false.
     */
    private boolean hasFlag(int flag) {
        return (featureFlags & flag) == flag;
    }

    /**
     * Types for which the XML result adds a symbologyExtra element carrying the result's typeName.
     * symbologyName labels these numbers Databar, UPC/EAN, Interleaved 2 of 5, Code 25 or QR,
     * though not every number with those labels is in this list.
     */
    private boolean hasTypeName(int detectedType) {
        boolean voi = (detectedType == 24) || (detectedType == 21) ||
                (detectedType == 25) || (detectedType == 26) ||
                (detectedType == 27) || (detectedType == 28) ||
                (detectedType == 7) || (detectedType == 8) ||
                (detectedType == 9) || (detectedType == 10) ||
                (detectedType == 4) || (detectedType == 6) ||
                (detectedType == 5);
        return voi;
    }

    /**
     * Runs in openStream before the trigger button and key listener are set up, since both read
     * its results. A non-zero featureFlags maps bit values 1 through 512 onto the switches and
     * keeps keepPreviewOpen equal to continuousScan; zero restores continuous scanning with
     * everything else off and clears frontCameraPreferred.
     */
    private void applyFlags() {

        if (featureFlags != 0)
        {
            torchButtonEnabled = hasFlag(1);
            zoomButtonEnabled = hasFlag(2);
            // The activity UI also needs an Activity context, because the key listener attaches to
            // that activity's content view.
            useActivityUi = (hasFlag(4)) && ((context instanceof Activity));
            showPreviewUi = hasFlag(8);
            continuousScan = hasFlag(16);
            keepPreviewOpen = continuousScan;
            bit32Enabled = hasFlag(32);
            previewStateDeferred = hasFlag(64);
            bit128Enabled = hasFlag(128);
            bit256Enabled = hasFlag(256);
            bit512Enabled = hasFlag(512);
        }
        else
        {
            continuousScan = true;
            keepPreviewOpen = false;

            torchButtonEnabled = false;
            zoomButtonEnabled = false;
            useActivityUi = false;

            showPreviewUi = false;
            frontCameraPreferred = false;
            bit32Enabled = false;
            previewStateDeferred = false;
            bit128Enabled = false;
            bit256Enabled = false;
            bit512Enabled = false;
        }

        // Camera type 1 overrides the flags and always enables the zoom button.
        // isFrontCameraPreferred also returns true for this type.
        if (cameraType == 1) {
            zoomButtonEnabled = true;
        }
    }

    /**
     * Optionally downscales, encodes as BMP (0), JPEG (1) or PNG (2) and recycles the bitmap it
     * encoded; any other format returns null. The size check keeps a 1x1 placeholder from being
     * scaled to zero pixels, which createScaledBitmap rejects.
     */
    private byte[] encodeImage(Bitmap image, int format, int quality, int scaleFactor) {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        if ((scaleFactor > 0) && (image.getWidth() > 1) && (image.getHeight() > 1)) {
            image = downscaleBitmap(image, scaleFactor);
        }
        switch (format) {
            case 0:
                byte[] result = BmpEncoder.encodeBmp(image, true);
                image.recycle();
                return result;
            case 1:
                image.compress(Bitmap.CompressFormat.JPEG, quality, bout);
                image.recycle();
                return bout.toByteArray();
            case 2:
                image.compress(Bitmap.CompressFormat.PNG, 100, bout);
                image.recycle();
                return bout.toByteArray();
        }
        return null;
    }

    /**
     * Shrinks each side by 2 to the power amount without filtering, truncating the result: amount
     * 2 turns 1280x720 into 320x180.
     */
    private Bitmap downscaleBitmap(Bitmap image, int amount) {
        double ratio = 1.0D / Math.pow(2.0D, amount);
        Bitmap scaledImage = Bitmap.createScaledBitmap(image, (int)(image.getWidth() * ratio),
                (int)(image.getHeight() * ratio), false);
        return scaledImage;
    }

    /**
     * Encodes like encodeImage but writes the bytes out at once through writeImageResponse under
     * transId. It has no 1x1 guard, so callers pass scale 0 for the placeholder; an unknown format
     * writes nothing.
     */
    private void sendImage(final int transId, Bitmap image, int format, int quality, int scale) {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();

        if (scale > 0) {
            image = downscaleBitmap(image, scale);
        }

        switch (format) {
            case 0:
                byte[] result = BmpEncoder.encodeBmp(image, true);
                writeImageResponse(transId, DmccResponseStatus.NO_ERROR, result);
                image.recycle();
                break;
            case 1:
                image.compress(Bitmap.CompressFormat.JPEG, quality, bout);
                writeImageResponse(transId, DmccResponseStatus.NO_ERROR, bout.toByteArray());
                image.recycle();
                break;
            case 2:
                image.compress(Bitmap.CompressFormat.PNG, 100, bout);
                writeImageResponse(transId, DmccResponseStatus.NO_ERROR, bout.toByteArray());
                image.recycle();
                break;
        }
    }

    /**
     * Answers LIVEIMG.SEND on the UI thread: renders the latest preview frame, turns it upright
     * for the last rotation, crops it to roiBounds and encodes it. Without a frame or controller
     * it sends a 1x1 placeholder unscaled, so the host still gets an answer for transId.
     */
    private void sendLiveImage(final int transId, final int scaleFactor, final int format, final int quality) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bitmap image = null;
                if (viewController != null) {
                    image = viewController.renderLastFrame();
                }
                if ((image == null) || (viewController == null)) {
                    image = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                    sendImage(transId, image, format, quality, 0);
                    return;
                }
                int rotation = viewController.lastRotation;

                // Rotation 1 needs no turn, except with rotated180 where rotateBitmap turns the 0
                // into -180; 2 turns 270, 3 turns 180, and 0 or any other value 90 degrees.
                // captureImageBytes uses the same table.
                switch (rotation) {
                    case 1:
                        if (rotated180) {
                            image = rotateBitmap(image, 0F);
                        }
                        image = cropToRoi(image);
                        break;
                    case 2:
                        image = rotateBitmap(image, 270F);
                        image = cropToRoi(image);
                        break;
                    case 3:
                        image = rotateBitmap(image, 180F);
                        image = cropToRoi(image);
                        break;
                    default:
                        image = rotateBitmap(image, 90F);
                        image = cropToRoi(image);
                        break;
                }
                sendImage(transId, image, format, quality, scaleFactor);
            }
        });
    }

    /**
     * Encodes the last decoded frame (when a result is given) or the last preview frame on a
     * worker thread, while the caller polls every 10 ms. After 500 polls, 5000 ms, it gives up and
     * returns a 1x1 placeholder. graphicsMode skips rotation and cropping, so the image keeps the
     * raw frame coordinates that buildGraphicsSvg uses in raw mode.
     */
    private byte[] captureImageBytes(final BarcodeScanner.MWResult result, final boolean graphicsMode) {
        // Single-element list used as the result slot shared with the worker; null means the
        // worker has not finished.
        final ArrayList imageResults = new ArrayList();
        imageResults.add(null);
        new Thread(new Runnable() {
            public void run() {
                Bitmap image = null;
                if (viewController != null) {
                    if (result != null) {
                        image = viewController.renderLastDecoded();
                    } else {
                        image = viewController.renderLastFrame();
                    }

                }
                if ((image == null) || (viewController == null)) {
                    image = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                    synchronized (imageLock) {
                        imageResults.set(0, encodeImage(image, imageFormat, jpegQuality, 0));
                    }
                    return;
                }
                // The rotation must match the frame used: the decoded frame's rotation when a
                // result is given, the live rotation otherwise.
                int rotation = result != null ? viewController.lastDecodedRotation : viewController.lastRotation;

                if (!graphicsMode) {
                    switch (rotation) {
                        case 1:
                            if (rotated180) {
                                image = rotateBitmap(image, 0F);
                            }
                            image = cropToRoi(image);
                            break;
                        case 2:
                            image = rotateBitmap(image, 270F);
                            image = cropToRoi(image);
                            break;
                        case 3:
                            image = rotateBitmap(image, 180F);
                            image = cropToRoi(image);
                            break;
                        default:
                            image = rotateBitmap(image, 90F);
                            image = cropToRoi(image);
                            break;
                    }
                }
                synchronized (imageLock) {
                    imageResults.set(0, encodeImage(image, imageFormat, jpegQuality, imageScale));
                }
            }
        }).start();
        // Blocks the calling thread; an interrupt skips the count for that pass, so the wait can
        // run longer than 5000 ms.
        int size = 0;
        while (imageResults.get(0) == null) {
            try {
                Thread.sleep(10L);
                size += 10;
                if (size == 5000) {
                    Bitmap noImg = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                    imageResults.set(0, encodeImage(noImg, imageFormat, jpegQuality, 0));
                    break;
                }
            } catch (InterruptedException exc) {
            }
        }
        return (byte[])imageResults.get(0);
    }

    /**
     * Rotates by degree, less 180 when rotated180 (90 becomes -90, 0 becomes -180), with
     * filtering. An empty source, or an IllegalArgumentException from createBitmap, yields a 1x1
     * placeholder instead.
     */
    private Bitmap rotateBitmap(Bitmap bitmap, float degree) {
        float drgr = degree;
        if (rotated180) {
            drgr = degree - 180F;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(drgr);

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if ((width <= 0) || (height <= 0)) {
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        try {
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        catch (IllegalArgumentException e) {
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
    }

    /**
     * Registers the scanner library during openStream. A key set through setLicenseKey wins;
     * otherwise it is read from the application's manifest meta-data, and a missing entry or
     * failed lookup logs an error and returns without registering. A version string is saved under
     * cmbVer in the default shared preferences first, and custom data, if set, selects the custom
     * registration call.
     */
    private void registerLicense() {
        if (licenseKey == null) {
            try {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle aBundle = ai.metaData;
                if ((aBundle != null) && (aBundle.containsKey("MX_MOBILE_LICENSE"))) {
                    licenseKey = ai.metaData.getString("MX_MOBILE_LICENSE");
                }
                else {
                    Log.e("REG_ERROR", "MX-Mobile - Please add your license key in your AndroidManifest.xml file under MX_MOBILE_LICENSE");
                    return;
                }
            }
            catch (Exception e) {
                Log.e("REG_ERROR", "MX-Mobile - There is no meta-data element named MX_MOBILE_LICENSE for your license key in your AndroidManifest.xml file");
                e.printStackTrace();
                Log.e("REG_ERROR", "MX-Mobile - Please add your license key in your AndroidManifest.xml file under MX_MOBILE_LICENSE");
                return;
            }
        }
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().putString("cmbVer", DataManSystem.getVersion()).apply();

        int result = -1;
        if (this.customRegistrationData == null) {
            result = BarcodeScanner.MWBregisterSDK(licenseKey, context.getApplicationContext());
        }
        else {
            result = BarcodeScanner.MWBregisterSDKCustom(licenseKey, this.customRegistrationData, context.getApplicationContext());
        }
        Log.i("REG_INFO", "MX-Mobile - SDK registration status: " + describeRegistrationStatus(result));
    }

    //region Registration Status
    private String describeRegistrationStatus(int result) {
        // Turns a registration result code into log text; codes not listed read as Unknown Error.
        switch (result) {
            case -7:
                return "Key Expired";
            case -6:
                return "Invalid Platform";
            case -5:
                return "Invalid Key Version";
            case -4:
                return "Invalid SDK Version";
            case -3:
                return "Invalid Application";
            case -2:
                return "Invalid Checksum";
            case -1:
                return "Invalid Key";
            case 0:
                return "OK";
            case -100:
                return "OK, Warning: Custom data max size exceeded (MAX: 50 characters).";
        }
        return "Unknown Error";
    }
    //endregion

    private void showTriggerButton(boolean animate) {
        // Builds the trigger button once and installs it as the preview's top overlay. Its click
        // toggles triggering from the button's selected state, and the parameter only chooses
        // between VISIBLE and GONE.
        if (triggerLayout == null) {
            triggerLayout = (RelativeLayout)LayoutInflater.from(context).inflate(R.layout.btn_soft_trigger, null);
            triggerButton = (ImageButton) triggerLayout.findViewById(R.id.btnTrigger);

            triggerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setTriggered(!triggerButton.isSelected());
                }
            });
        }
        triggerButton.setVisibility(animate ? View.VISIBLE : View.GONE);
        if (viewController != null) {
            viewController.setTopOverlay(triggerLayout);
        }
    }


    /**
     * Reapplies zoom on the UI thread, passing whether a preview is running.
     */
    void refreshPreview() {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (viewController != null) {
                    viewController.applyZoom(started);
                }
            }
        });
    }

    /**
     * Caches the camera maximum zoom on first success and caps both zoom steps by it. While
     * getMaxZoom keeps returning -1 nothing is capped and each call asks again.
     */
    void updateMaxZoom() {
        if (lastMaxZoom == -1) {
            lastMaxZoom = cameraManager.getMaxZoom();
        }
        if (lastMaxZoom != -1) {
            maxZoomStep = (lastMaxZoom < maxZoomStep) ? lastMaxZoom : maxZoomStep;
            preferredZoomStep = (lastMaxZoom < preferredZoomStep) ? lastMaxZoom : preferredZoomStep;
        }
    }

    /**
     * Switches between container mode and dialog mode, where null selects the dialog. The preview
     * is stopped and views detached before the controller is attached to the new container.
     */
    void setPreviewContainer(ViewGroup container) {
        previewContainer = container;
        useDialogPreview = container == null;
        stopPreview();
        if (viewController != null) {
            viewController.releaseViews();
        }
        if ((viewController != null) && (previewContainer != null)) {
            viewController.setContainer(previewContainer);
        }
    }

    /**
     * Stores the preview size in display orientation. Rotation 0 or 180 counts as portrait and
     * swaps the camera's width and height, so 1920x1080 becomes 1080x1920; a null display counts
     * as landscape, and an unknown camera resolution falls back to HD.
     */
    void updatePreviewResolution(Display display) {
        previewResolution = cameraManager.getCurrentResolution();

        boolean portrait = (display != null)
                && ((display.getRotation() == Surface.ROTATION_0) || (Surface.ROTATION_180 == display.getRotation()));

        if (previewResolution == null) {
            previewResolution = portrait ? CameraPreviewResolution.HD.toRotatedPoint() : CameraPreviewResolution.HD.toPoint();
        } else if (portrait) {
            previewResolution = new Point(previewResolution.y, previewResolution.x);
        }
    }

    /**
     * Frames one image answer as "||0:id[status]length" plus CRLF, then the raw bytes; transId 7
     * with 1024 bytes gives "||0:7[s]1024" where s is status.getValue(). Readers are notified
     * before each append; since readStream re-polls after every timed wait, bytes appended just
     * after the notify are still read.
     */
    private void writeImageResponse(final int transID, final DmccResponseStatus status,
                                    final byte[] imageArray) {
        int postLength = imageArray.length;

        String prefix = "||0:" + transID + "[" + status.getValue() + "]" + postLength + "\r\n";
        if (prefix != null) {
            byte[] temp = prefix.getBytes(Charset.forName(charsetName));

            synchronized (responseLock) {
                responseLock.notify();
            }

            synchronized (responseBuffer) {
                try {
                    responseBuffer.write(temp);
                } catch (Exception ex) {
                }
            }
        }
        synchronized (responseLock) {
            responseLock.notify();
        }

        synchronized (responseBuffer) {
            try {
                responseBuffer.write(imageArray);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Builds a text answer: "||0", then ":id" only for ids of zero or more, then "[status]", the
     * text and CRLF, so buildResponse(-1, status, "") gives "||0[s]" plus CRLF. Encoding uses the
     * platform default charset.
     */
    private byte[] buildResponse(int transID, DmccResponseStatus status, final String text) {
        String response_text = "||0";
        if (transID >= 0) {
            response_text = response_text + ":" + transID;
        }
        response_text = response_text + "[" + status.getValue() + "]" + text + "\r\n";

        return response_text.getBytes();
    }

    /**
     * Ends a trigger session and reports it; does nothing unless a preview is started or
     * triggered. With maxResultCount above 1, allowPartialBatch and at least one collected result,
     * it emits the partial group; in every other case it counts a failed read, advances sequenceId
     * by one and emits empty outputs with a fresh frame capture. Results are cleared either way.
     */
    void finishDecoding() {
        if ((started) || (triggered)) {
            stopPreview();
            if ((maxResultCount > 1) && (allowPartialBatch)
                    && (readResults != null) && (readResults.size() > 0)) {
                // A group of several results takes one extra id for the XML wrapper, as
                // processLiveResults does.
                if (readResults.size() > 1) {
                    sequenceId += 1;
                }
                if (outputTypeEnabled[1]) {
                    writeXmlResult(readResults, sequenceId);
                }
                if (outputTypeEnabled[2]) {
                    writeStatistics(sequenceId);
                }
                if ((outputTypeEnabled[0]) || (outputTypeEnabled[7])) {
                    String readString = "";
                    for (int i = 0; i < readResults.size(); i++) {
                        readString += ((ScanResultHolder)readResults.get(i)).getResult().text + ((i < readResults.size() - 1) ? "\r\n" : "");
                    }
                    writeResult(DmccResponseStatus.READ_STRING, readString, null, sequenceId);
                }
                if ((imageResults != null) && ((outputTypeEnabled[3]) || (outputTypeEnabled[4]))) {
                    Iterator param = imageResults.iterator();
                    while (param.hasNext()) {
                        ResponseData imageResult = (ResponseData)param.next();
                        if (outputTypeEnabled[3]) {
                            writeResult(DmccResponseStatus.IMAGE, "", imageResult.getImage(), imageResult.getId());
                        }
                        if (outputTypeEnabled[4]) {
                            try {
                                writeResult(DmccResponseStatus.IMAGE_GRAPHICS, imageResult.getGraphics(), imageResult.getGraphics().getBytes("US-ASCII"), imageResult.getId());
                            } catch (UnsupportedEncodingException ex) {
                            }
                        }
                    }
                }
            } else {
                failedReadCount += 1;
                sequenceId += 1;
                if (outputTypeEnabled[1]) {
                    writeXmlResult(null, sequenceId);
                }
                if (outputTypeEnabled[2]) {
                    writeStatistics(sequenceId);
                }
                if ((outputTypeEnabled[0]) || (outputTypeEnabled[7])) {
                    writeResult(DmccResponseStatus.READ_STRING, "", null, sequenceId);
                }
                if (outputTypeEnabled[3]) {
                    // No result exists, so the image is the last preview frame, rotated and
                    // cropped.
                    byte[] image = captureImageBytes(null, false);
                    writeResult(DmccResponseStatus.IMAGE, "", image, sequenceId);
                }
                if (outputTypeEnabled[4]) {
                    // Builds an SVG with the ROI but no result outlines.
                    String extended_image = buildGraphicsSvg(null, sequenceId, false);
                    try {
                        writeResult(DmccResponseStatus.IMAGE_GRAPHICS, extended_image, extended_image.getBytes("US-ASCII"), sequenceId);
                    } catch (UnsupportedEncodingException ex) {
                    }
                }
            }
            clearResults();
        }
    }

    /**
     * Resets the group: acceptedCount and the per-family counts go to zero and both lists are
     * emptied, created first if they were never built.
     */
    private void clearResults() {
        acceptedCount = 0;
        oneDCount = 0;
        dataMatrixCount = 0;
        qrCount = 0;
        dotCodeCount = 0;
        if (readResults == null) {
            readResults = new ArrayList();
        } else {
            readResults.clear();
        }
        if (imageResults == null) {
            imageResults = new ArrayList();
        } else {
            imageResults.clear();
        }
    }

    /**
     * Emits a standalone statistics document: an XML declaration, a status element with version 2
     * and the block from wrapStatistics, sent as XML_STATISTICS under scanId.
     */
    private void writeStatistics(int scanId) {
        String rule_text = appendCloseTag(wrapStatistics(appendOpenTag(appendOpenTag("", "?xml version=\"1.0\"?", "\r\n"), "status version = \"2\"", "\r\n")), "status");
        try {
            writeResult(DmccResponseStatus.XML_STATISTICS, rule_text, rule_text.getBytes("US-ASCII"), scanId);
        } catch (Exception ex) {
        }
    }

    /**
     * Appends the statistics block. Only good reads, bad reads and missed triggers come from
     * counters; the remaining fields are constant zeros.
     */
    private String wrapStatistics(String text) {
        text = appendOpenTag(text, "statistics", "\r\n");
        text = appendOpenTag(text, "read_stats", "\r\n");
        text = appendOpenTag(text, "good_reads", String.valueOf(goodReadCount));
        text = appendCloseTag(text, "good_reads");
        text = appendOpenTag(text, "bad_reads", String.valueOf(failedReadCount));
        text = appendCloseTag(text, "bad_reads");
        text = text + "<passed_validations>" + 0 + "</passed_validations>\r\n";
        text = text + "<failed_validations>" + 0 + "</failed_validations>\r\n";
        text = text + "<triggers_missed>" + missedTriggerCount + "</triggers_missed>\r\n";
        text = text + "<trigger_overruns>" + 0 + "</trigger_overruns>\r\n";
        text = text + "<buffer_overflows>" + 0 + "</buffer_overflows>\r\n";
        text = text + "<item_count>" + 0 + "</item_count>\r\n";
        text = appendCloseTag(text, "read_stats");
        return appendCloseTag(text, "statistics");
    }

    /**
     * Closing tags always end with a single LF, while most opening tags here carry CRLF.
     */
    private String appendCloseTag(String text, String tag) {
        return text + "</" + tag + ">\n";
    }

    /**
     * Appends an opening tag followed by txt, which is either the element's content or a CRLF when
     * child elements follow.
     */
    private String appendOpenTag(String text, String tag, String txt) {
        return text + "<" + tag + ">" + txt;
    }

    /**
     * Emits one XML_RESULT document for a group. With several results each gets a nested result
     * element first, with ids counting down from scanId minus one (scanId 10 with three results
     * gives 9, 8, 7), and the outer image_id is -1. The outer general block then holds GOOD READ
     * or BAD READ, the joined data, single-result details and the statistics.
     */
    private void writeXmlResult(ArrayList resultArray, int scanId) {
        String text = "";
        text = appendOpenTag(text, "?xml version=\"1.0\"?", "\r\n");
        text = appendOpenTag(text, "result id=\"" + scanId + "\" image_id=\"" + ((resultArray != null) && (resultArray.size() > 1) ? -1 : scanId) + "\" version=\"1\"", "\r\n");
        String resultTag;
        if ((resultArray != null) && (resultArray.size() > 1)) {
            for (int i = 0; i < resultArray.size(); i++) {
                resultTag = "result id=\"" + (scanId - i - 1) + "\" image_id=\"" + ((ScanResultHolder)resultArray.get(i)).getImageId() + "\"";
                text = appendOpenTag(text, resultTag, "\r\n");
                text = appendOpenTag(text, "general", "\r\n");
                text = appendOpenTag(text, "status", "GOOD READ");
                text = appendCloseTag(text, "status");
                text = appendOpenTag(text, "readStringEncoding", ((ScanResultHolder)resultArray.get(i)).getResult().textEncoding);
                text = appendCloseTag(text, "readStringEncoding");
                // Flag 0 is Base64.DEFAULT, whose output wraps lines.
                text = appendOpenTag(text, "full_string encoding=\"base64\"", Base64.encodeToString(((ScanResultHolder)resultArray.get(i)).getResult().bytes, 0));
                text = appendCloseTag(text, "full_string");
                text = appendOpenTag(text, "isGS1", ((ScanResultHolder)resultArray.get(i)).getResult().isGS1 ? "1" : "0");
                text = appendCloseTag(text, "isGS1");
                text = appendOpenTag(text, "symbology", symbologyName(((ScanResultHolder)resultArray.get(i)).getResult().type));
                text = appendCloseTag(text, "symbology");
                if (hasTypeName(((ScanResultHolder)resultArray.get(i)).getResult().type)) {
                    text = appendOpenTag(text, "symbologyExtra", ((ScanResultHolder)resultArray.get(i)).getResult().typeName);
                    text = appendCloseTag(text, "symbologyExtra");
                }
                text = appendOpenTag(text, "decode_time", String.valueOf(((ScanResultHolder)resultArray.get(i)).getDecodeTime()));
                text = appendCloseTag(text, "decode_time");
                text = appendCloseTag(text, "general");
                text = appendCloseTag(text, "result");
            }
        }

        text = appendOpenTag(text, "general", "\r\n");
        text = appendOpenTag(text, "status", (resultArray != null) && (resultArray.size() > 0) ? "GOOD READ" : "BAD READ");
        text = appendCloseTag(text, "status");
        if ((resultArray != null) && (resultArray.size() > 0)) {
            // The encoding element is written only when the group holds exactly one result.
            if (resultArray.size() == 1) {
                text = appendOpenTag(text, "readStringEncoding", ((ScanResultHolder)resultArray.get(0)).getResult().textEncoding);
                text = appendCloseTag(text, "readStringEncoding");
            }
            // full_string is every result's raw bytes joined by CRLF and Base64-encoded; an empty
            // group or a write failure leaves it empty.
            ByteArrayOutputStream fullString = new ByteArrayOutputStream();
            try {
                for (int i = 0; i < resultArray.size(); i++) {
                    fullString.write(((ScanResultHolder)resultArray.get(i)).getResult().bytes);
                    if (i < resultArray.size() - 1) {
                        fullString.write(new String("\r\n").getBytes("UTF-8"));
                    }
                }
                text = appendOpenTag(text, "full_string encoding=\"base64\"", fullString.size() > 0 ? Base64.encodeToString(fullString.toByteArray(), 0) : "");
            } catch (IOException ioe) {
                text = appendOpenTag(text, "full_string encoding=\"base64\"", "");
            } finally {
                try {
                    fullString.close();
                } catch (IOException ioe) {
                }
            }
        } else {
            text = appendOpenTag(text, "full_string encoding=\"base64\"", "");
        }
        text = appendCloseTag(text, "full_string");
        if ((resultArray != null) && (resultArray.size() == 1)) {
            text = appendOpenTag(text, "isGS1", ((ScanResultHolder)resultArray.get(0)).getResult().isGS1 ? "1" : "0");
            text = appendCloseTag(text, "isGS1");
            text = appendOpenTag(text, "symbology", symbologyName(((ScanResultHolder)resultArray.get(0)).getResult().type));
            text = appendCloseTag(text, "symbology");
            if (hasTypeName(((ScanResultHolder)resultArray.get(0)).getResult().type)) {
                text = appendOpenTag(text, "symbologyExtra", ((ScanResultHolder)resultArray.get(0)).getResult().typeName);
                text = appendCloseTag(text, "symbologyExtra");
            }
            text = appendOpenTag(text, "decode_time", String.valueOf(((ScanResultHolder)resultArray.get(0)).getDecodeTime()));
            text = appendCloseTag(text, "decode_time");
        }
        text = wrapStatistics(text);
        text = appendCloseTag(text, "general");
        text = appendCloseTag(text, "result");
        try {
            writeResult(DmccResponseStatus.XML_RESULT, text, text.getBytes("US-ASCII"), scanId);
        } catch (Exception ex) {
        }
    }

    // Builds the SVG graphics (ROI, aimer and result outlines with labels) for the given results.
    private String buildGraphicsSvg(ArrayList resultArray, int scanId, boolean rawMode) {
        // Canvas size: the container's measured size, else the first result's frame size; with
        // neither, a minimal SVG with an empty group is returned. The list here holds
        // BarcodeScanner.MWResult objects.
        int width;
        int height;
        if (previewContainer != null) {
            height = previewContainer.getMeasuredHeight();
            width = previewContainer.getMeasuredWidth();
        }
        else if ((resultArray != null) && (resultArray.size() > 0)) {
            height = ((BarcodeScanner.MWResult)resultArray.get(0)).imageHeight;
            width = ((BarcodeScanner.MWResult)resultArray.get(0)).imageWidth;
        }
        else {
            return "<svg id=\"" + scanId +
                    "\" xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">" +
                    "<g xml:space=\"preserve\" stroke=\"#00FF00\" id=\"" + scanId + "\">" +
                    "</g></svg>";
        }
        // Four points per result, in the order p1 to p4.
        PointF [] pt = null;
        int cnt = (resultArray != null) ? resultArray.size() * 4 : 0;
        pt = new PointF[cnt];

        // Overlay colours as #RRGGBB with the alpha byte masked off.
        String implLocColor = String.format("#%06X", 0xFFFFFF & MWOverlay.locationLineColor);
        String viewColor = String.format("#%06X", 0xFFFFFF & MWOverlay.targetRectLineColor);
        if ((resultArray != null) && (resultArray.size() > 0)) {
            // Raw mode maps frame coordinates onto the container as an aspect fill: the scale
            // makes the frame cover the container and the overflow is split evenly on both sides.
            // A 1280x720 frame in a 1080x1920 container scales by 1920/720, about 2.667, with an x
            // offset of about 1166.7, so the frame centre (640, 360) lands at (540, 960).
            if (rawMode) {
                int idwz = ((BarcodeScanner.MWResult)resultArray.get(0)).imageWidth;
                int iht = ((BarcodeScanner.MWResult)resultArray.get(0)).imageHeight;
                float preAR = (float) idwz / iht;
                float actAR = (float) width / height;
                float imMult = (float) width / idwz;
                float imOffset_x = 0F;
                float imOffset_y = 0F;
                if (actAR > preAR) {
                    imOffset_y = (iht * imMult - height) / 2F;
                } else if (actAR < preAR) {
                    imMult = (float) height / iht;
                    imOffset_x = (idwz * imMult - width) / 2F;
                }
                for (int i = 0; i < resultArray.size(); i++) {
                    pt[(i * 4)] = new PointF(((BarcodeScanner.MWResult)resultArray.get(i)).locationPoints.p1.x * imMult - imOffset_x, ((BarcodeScanner.MWResult)resultArray.get(i)).locationPoints.p1.y * imMult - imOffset_y);
                    pt[(i * 4 + 1)] = new PointF(((BarcodeScanner.MWResult)resultArray.get(i)).locationPoints.p2.x * imMult - imOffset_x, ((BarcodeScanner.MWResult)resultArray.get(i)).locationPoints.p2.y * imMult - imOffset_y);
                    pt[(i * 4 + 2)] = new PointF(((BarcodeScanner.MWResult)resultArray.get(i)).locationPoints.p3.x * imMult - imOffset_x, ((BarcodeScanner.MWResult)resultArray.get(i)).locationPoints.p3.y * imMult - imOffset_y);
                    pt[(i * 4 + 3)] = new PointF(((BarcodeScanner.MWResult)resultArray.get(i)).locationPoints.p4.x * imMult - imOffset_x, ((BarcodeScanner.MWResult)resultArray.get(i)).locationPoints.p4.y * imMult - imOffset_y);
                }
            } else {
                // Non-raw mode draws in ROI coordinates: the canvas becomes the ROI size, both
                // axes scale by the larger preview dimension over the frame width, and the ROI's
                // left and top are subtracted. For rotation 0 or 2 each point is also given a
                // quarter turn, x from imageHeight minus y and y from x. A 1920x1080 preview with
                // a 1280-wide frame scales by 1.5.
                width = roiBounds[1] - roiBounds[0];
                height = roiBounds[3] - roiBounds[2];
                if (viewController != null) {
                    float scaleX = (float) Math.max(this.previewResolution.x, this.previewResolution.y) / ((BarcodeScanner.MWResult)resultArray.get(0)).imageWidth;
                    float scaleY = (float) Math.max(this.previewResolution.x, this.previewResolution.y) / ((BarcodeScanner.MWResult)resultArray.get(0)).imageWidth;
                    if ((viewController.lastDecodedRotation == 0) || (viewController.lastDecodedRotation == 2)) {
                        for (int i = 0; i < resultArray.size(); i++) {
                            pt[(i * 4)] = new PointF((((BarcodeScanner.MWResult)resultArray.get(i)).imageHeight - ((BarcodeScanner.MWResult)resultArray.get(i)).locationPoints.p1.y) * scaleX - roiBounds[0], ((BarcodeScanner.MWResult)resultArray.get(i)).locationPoints.p1.x * scaleY - roiBounds[2]);
                            pt[(i * 4 + 1)] = new PointF((((BarcodeScanner.MWResult)resultArray.get(i)).imageHeight - ((BarcodeScanner.MWResult)resultArray.get(i)).locationPoints.p2.y) * scaleX - roiBounds[0], ((BarcodeScanner.MWResult)resultArray.get(i)).locationPoints.p2.x * scaleY - roiBounds[2]);
                            pt[(i * 4 + 2)] = new PointF((((BarcodeScanner.MWResult)resultArray.get(i)).imageHeight - ((BarcodeScanner.MWResult)resultArray.get(i)).locationPoints.p3.y) * scaleX - roiBounds[0], ((BarcodeScanner.MWResult)resultArray.get(i)).locationPoints.p3.x * scaleY - roiBounds[2]);
                            pt[(i * 4 + 3)] = new PointF((((BarcodeScanner.MWResult)resultArray.get(i)).imageHeight - ((BarcodeScanner.MWResult)resultArray.get(i)).locationPoints.p4.y) * scaleX - roiBounds[0], ((BarcodeScanner.MWResult)resultArray.get(i)).locationPoints.p4.x * scaleY - roiBounds[2]);
                        }
                    }
                    else {
                        for (int i = 0; i < resultArray.size(); i++) {
                            pt[(i * 4)] = new PointF(((BarcodeScanner.MWResult)resultArray.get(i)).locationPoints.p1.x * scaleX - roiBounds[0], ((BarcodeScanner.MWResult)resultArray.get(i)).locationPoints.p1.y * scaleY - roiBounds[2]);
                            pt[(i * 4 + 1)] = new PointF(((BarcodeScanner.MWResult)resultArray.get(i)).locationPoints.p2.x * scaleX - roiBounds[0], ((BarcodeScanner.MWResult)resultArray.get(i)).locationPoints.p2.y * scaleY - roiBounds[2]);
                            pt[(i * 4 + 2)] = new PointF(((BarcodeScanner.MWResult)resultArray.get(i)).locationPoints.p3.x * scaleX - roiBounds[0], ((BarcodeScanner.MWResult)resultArray.get(i)).locationPoints.p3.y * scaleY - roiBounds[2]);
                            pt[(i * 4 + 3)] = new PointF(((BarcodeScanner.MWResult)resultArray.get(i)).locationPoints.p4.x * scaleX - roiBounds[0], ((BarcodeScanner.MWResult)resultArray.get(i)).locationPoints.p4.y * scaleY - roiBounds[2]);
                        }
                    }
                }
            }
        }
        String text = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n";
        text = text + "<svg id=\"" + scanId + "\" xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" width=\"" + width + "px\" height=\"" + height + "px\" viewBox=\"0 0 " + width + " " + height + "\" fill=\"none\">\r\n";
        // Outlines the ROI in blue from roiPercentRect, treating right and bottom as extents: the
        // default 2, 2, 96, 96 on a 1000x500 canvas spans x 20 to 980 and y 10 to 490.
        if (!rawMode) {
            float sp_x = roiPercentRect.right / 100F * width + roiPercentRect.left / 100F * width;
            float sp_y = roiPercentRect.bottom / 100F * height + roiPercentRect.top / 100F * height;
            text = text + "<g xml:space=\"preserve\" stroke=\"#0000FF\" id=\"" + scanId + "\">\n";
            text = text + "<polygon class=\"ROI\" fill=\"none\" points=\"" + (roiPercentRect.left / 100F * width) + "," + (roiPercentRect.top / 100F * height) + " " + sp_x + "," + (roiPercentRect.top / 100F * height) + " " + sp_x + "," + sp_y + " " + (roiPercentRect.left / 100F * width) + "," + sp_y + "\" />\r\n";
            text = text + "</g>\r\n";
        }
        // Draws the custom ROI marker, clipped to the canvas in percent. A centre of 95 with width
        // 20 gives left 85 and the width trimmed to 15; a centre of 5 with width 20 gives left -5,
        // so the width drops to 15 and left becomes 0.
        if ((customRoiEnabled) && (roiOverlayEnabled) && (!rawMode)) {
            float roi_w = 1F;
            float roi_h = 1F;
            float roi_cx = 50F;
            float roi_cy = 50F;
            if (roiCornerStyle) {
                roi_cx = roiCenterX;
                roi_cy = roiCenterY;
                roi_w = roiWidth;
                roi_h = roiHeight;
            }
            float roi_l = roi_cx - roi_w / 2F;
            float roi_t = roi_cy - roi_h / 2F;
            if (roi_l >= 0F) {
                if (roi_l + roi_w > 100F) {
                    roi_w = 100F - roi_l;
                }
            } else {
                roi_w += roi_l;
            }
            if (roi_t >= 0F) {
                if (roi_t + roi_h > 100F) {
                    roi_h = 100F - roi_t;
                }
            } else {
                roi_h += roi_t;
            }
            if (roi_l < 0F) {
                roi_l = 0F;
            }
            if (roi_t < 0F) {
                roi_t = 0F;
            }
            float roi_px = roi_l / 100F * width;
            float roi_py = roi_t / 100F * height;
            float roi_pw = roi_w / 100F * width;
            float roi_ph = roi_h / 100F * height;
            text = text + "<g xml:space=\"preserve\" stroke=\"" + viewColor + "\" id=\"" + scanId + "\">\n";
            // Corner style draws on each side a full vertical edge with one-third horizontal stubs
            // at top and bottom, like brackets; the other style draws a crosshair through the box
            // centre.
            if (roiCornerStyle) {
                float roi_pl = roi_px;
                float roi_pt = roi_py;
                float roi_pr = roi_px + roi_pw;
                float roi_pb = roi_py + roi_ph;
                text = text + "<line x1=\"" + roi_pl + "\" y1=\"" + roi_pt + "\" x2=\"" + (roi_pl + roi_pw / 3F) + "\" y2=\"" + roi_pt + "\" stroke-width=\"4\"/>\n";
                text = text + "<line x1=\"" + roi_pl + "\" y1=\"" + roi_pt + "\" x2=\"" + roi_pl + "\" y2=\"" + roi_pb + "\" stroke-width=\"4\"/>\n";
                text = text + "<line x1=\"" + (roi_pl + roi_pw / 3F) + "\" y1=\"" + roi_pb + "\" x2=\"" + roi_pl + "\" y2=\"" + roi_pb + "\" stroke-width=\"4\"/>\n";
                text = text + "<line x1=\"" + roi_pr + "\" y1=\"" + roi_pt + "\" x2=\"" + (roi_pl + roi_pw / 3F * 2F) + "\" y2=\"" + roi_pt + "\" stroke-width=\"4\"/>\n";
                text = text + "<line x1=\"" + roi_pr + "\" y1=\"" + roi_pt + "\" x2=\"" + roi_pr + "\" y2=\"" + roi_pb + "\" stroke-width=\"4\"/>\n";
                text = text + "<line x1=\"" + roi_pr + "\" y1=\"" + roi_pb + "\" x2=\"" + (roi_pl + roi_pw / 3F * 2F) + "\" y2=\"" + roi_pb + "\" stroke-width=\"4\"/>\r\n";
            } else {
                text = text + "<line x1=\"" + roi_px + "\" y1=\"" + (roi_ph / 2F + roi_py) + "\" x2=\"" + (roi_px + roi_pw) + "\" y2=\"" + (roi_ph / 2F + roi_py) + "\" stroke-width=\"4\"/>\n";
                text = text + "<line x1=\"" + (roi_px + roi_pw / 2F) + "\" y1=\"" + roi_py + "\" x2=\"" + (roi_px + roi_pw / 2F) + "\" y2=\"" + (roi_py + roi_ph) + "\" stroke-width=\"4\"/>\r\n";
            }
            text = text + "</g>\r\n";
        }
        // Places a two-line label per result. minX is the smallest x and minY ends up holding the
        // largest y, so the label goes 60 px below the outline's bottom edge.
        for (int i = 0; (resultArray != null) && (i < resultArray.size()); i++) {
            int minX = (int)pt[(i * 4)].x;
            int minY = (int)pt[(i * 4)].y;

            int maxY = (int)pt[(i * 4)].y;
            if ((int)pt[(i * 4 + 1)].x < minX) {
                minX = (int)pt[(i * 4 + 1)].x;
            }
            if ((int)pt[(i * 4 + 2)].x < minX) {
                minX = (int)pt[(i * 4 + 2)].x;
            }
            if ((int)pt[(i * 4 + 3)].x < minX) {
                minX = (int)pt[(i * 4 + 3)].x;
            }
            if ((int)pt[(i * 4 + 1)].y > minY) {
                minY = (int)pt[(i * 4 + 1)].y;
            }
            if ((int)pt[(i * 4 + 2)].y > minY) {
                minY = (int)pt[(i * 4 + 2)].y;
            }
            if ((int)pt[(i * 4 + 3)].y > minY) {
                minY = (int)pt[(i * 4 + 3)].y;
            }
            Point textPoint = new Point(minX, minY);
            textPoint.y += 60;
            // When that would pass the canvas bottom, the label moves to the top edge: 30 px above
            // it when the edge is greater than 60, at it between 31 and 60, and 30 px below it at
            // 30 or less, with x from p1 or p4, whichever is smaller. On a 500 px canvas an
            // outline spanning y 380 to 450 puts the lines at 320 and 350.
            if (textPoint.y + 30 > height) {
                int maxY2 = maxY;
                if ((int)pt[(i * 4 + 1)].y < maxY2) {
                    maxY2 = (int)pt[(i * 4 + 1)].y;
                }
                if ((int)pt[(i * 4 + 2)].y < maxY2) {
                    maxY2 = (int)pt[(i * 4 + 2)].y;
                }
                if ((int)pt[(i * 4 + 3)].y < maxY2) {
                    maxY2 = (int)pt[(i * 4 + 3)].y;
                }
                maxY = maxY2;
                int offset = 0;
                if (maxY > 60) {
                    offset = 30;
                }
                else if (maxY <= 30) {
                    offset = -30;
                }

                textPoint = new Point((int)pt[(i * 4 + 3)].x < (int)pt[(i * 4)].x ? (int)pt[(i * 4 + 3)].x : (int)pt[(i * 4)].x, maxY - offset);
            }

            // Label text on one line, font 24, shrinking to 22 past 10 characters and 20 past 20;
            // past 30 characters it keeps 29 and adds "..." at size 18, so 35 characters become
            // 32.
            String sym_text = ((BarcodeScanner.MWResult)resultArray.get(i)).text.replaceAll("\n", " ").replaceAll("\r", " ");
            int fontsize = 24;
            if (sym_text.length() > 10) {
                fontsize = 22;
            }
            if (sym_text.length() > 20) {
                fontsize = 20;
            }
            if (sym_text.length() > 30) {
                sym_text = sym_text.substring(0, 29) + "...";
                fontsize = 18;
            }
            String ppm_val = "";
            // Pixels per module, shown only when module count and size both exceed 0.01. Types 1,
            // 13, 14, 19, 28 and 29 average the X and Y sizes, others use X alone: sizes 4.0 and
            // 5.0 on type 1 give ", 4.50 PPM". The default locale may use a comma as decimal
            // separator.
            if ((((BarcodeScanner.MWResult)resultArray.get(i)).modulesCountX > 0.01D) &&
                    (((BarcodeScanner.MWResult)resultArray.get(i)).moduleSizeX > 0.01D)) {
                boolean isType2D = (((BarcodeScanner.MWResult)resultArray.get(i)).type == 13) ||
                        (((BarcodeScanner.MWResult)resultArray.get(i)).type == 28) ||
                        (((BarcodeScanner.MWResult)resultArray.get(i)).type == 14) ||
                        (((BarcodeScanner.MWResult)resultArray.get(i)).type == 1) ||
                        (((BarcodeScanner.MWResult)resultArray.get(i)).type == 19) ||
                        (((BarcodeScanner.MWResult)resultArray.get(i)).type == 29);


                float ppm = isType2D ? (((BarcodeScanner.MWResult)resultArray.get(i)).moduleSizeX + ((BarcodeScanner.MWResult)resultArray.get(i)).moduleSizeY) / 2F : ((BarcodeScanner.MWResult)resultArray.get(i)).moduleSizeX;
                ppm_val = String.format(Locale.getDefault(), ", %.2f PPM", new Object[]{Float.valueOf(ppm)});
            }
            // With several results each group id counts down from scanId; a single result uses
            // scanId itself.
            if (resultArray.size() > 1) {
                text = appendOpenTag(text, "g xml:space=\"preserve\" stroke=\"" + implLocColor + "\" id=\"" + (scanId - i) + "\"", "\r\n");
            }
            else {
                text = appendOpenTag(text, "g xml:space=\"preserve\" stroke=\"" + implLocColor + "\" id=\"" + scanId + "\"", "\r\n");
            }
            text = text + String.format(Locale.getDefault(), "<polygon class=\"result\" fill=\"none\" points=\"%d,%d %d,%d %d,%d %d,%d\" stroke-width=\"4\" />\r\n", new Object[]{Integer.valueOf((int)pt[(i * 4)].x), Integer.valueOf((int)pt[(i * 4)].y), Integer.valueOf((int)pt[(i * 4 + 1)].x), Integer.valueOf((int)pt[(i * 4 + 1)].y), Integer.valueOf((int)pt[(i * 4 + 2)].x), Integer.valueOf((int)pt[(i * 4 + 2)].y), Integer.valueOf((int)pt[(i * 4 + 3)].x), Integer.valueOf((int)pt[(i * 4 + 3)].y)});
            // The decoded text sits 30 px above textPoint and the symbology name with PPM at
            // textPoint; only the decoded text is XML-escaped, the names being fixed strings.
            text = text + "<text x=\"" + textPoint.x + "\" y=\"" + (textPoint.y - 30) + "\" font-family=\"monospace\" font-size=\"" + fontsize + "\">" + escapeXml(sym_text) + "</text>\r\n";
            text = text + "<text x=\"" + textPoint.x + "\" y=\"" + textPoint.y + "\" font-family=\"monospace\" font-size=\"" + fontsize + "\">" + symbologyName(((BarcodeScanner.MWResult)resultArray.get(i)).type) + ppm_val + "</text>\r\n";
            text = appendCloseTag(text, "g");
        }
        text = appendCloseTag(text, "svg");
        return text;
    }

    /**
     * Ampersands are replaced first so the entities added afterwards are not escaped again.
     */
    private String escapeXml(String text) {
        String escaped = text;
        escaped = escaped.replaceAll("&", "&amp;");
        escaped = escaped.replaceAll("\"", "&quot;");
        escaped = escaped.replaceAll("'", "&#39;");
        escaped = escaped.replaceAll(">", "&gt;");
        escaped = escaped.replaceAll("<", "&lt;");
        return escaped;
    }

    /**
     * Groups type numbers into the four families that carry separate limits: 1, 19 and 13/14/28/29
     * form their own families, and every other number, unknown ones included, counts as 1D,
     * stacked or postal.
     */
    private SymbologyConfig.BarcodeDetail toBarcodeFamily(int barcodeType) {
        switch (barcodeType) {
            case 1:
                return SymbologyConfig.BarcodeDetail.DATA_MATRIX;
            case 19:
                return SymbologyConfig.BarcodeDetail.DOT_CODE;
            case 13:
            case 14:
            case 28:
            case 29:
                return SymbologyConfig.BarcodeDetail.QR_MAXI_AZTEC_CODE;
        }
        return SymbologyConfig.BarcodeDetail.ONED_STACKED_POSTAL;
    }

    /**
     * Treats all results of one frame as a complete group, unlike processLiveResults, which
     * accumulates. It clears earlier state, trims to maxResultCount and, with maxResultCount above
     * 1, applies the family limits and duplicate window inside this list. A non-empty group that
     * is full, or any non-empty group when partial groups are allowed, is a good read, otherwise a
     * failed read; outputs are written and state cleared before returning.
     */
    void processBatchResults(ArrayList resultList, int rotation) {
        clearResults();
        // Trimming drops from the end, so the earliest results in the decoder's order survive.
        while (resultList.size() > maxResultCount) {
            resultList.remove(resultList.size() - 1);
        }
        if (maxResultCount > 1) {
            Iterator i$ = resultList.iterator();
            while(i$.hasNext()) {
                BarcodeScanner.MWResult result = (BarcodeScanner.MWResult)i$.next();

                if (toBarcodeFamily(result.type) == SymbologyConfig.BarcodeDetail.DATA_MATRIX) {
                    dataMatrixCount += 1;
                }
                else if (toBarcodeFamily(result.type) == SymbologyConfig.BarcodeDetail.DOT_CODE) {
                    dotCodeCount += 1;
                }
                else if (toBarcodeFamily(result.type) == SymbologyConfig.BarcodeDetail.QR_MAXI_AZTEC_CODE) {
                    qrCount += 1;
                }
                else {
                    oneDCount += 1;
                }
            }
            // Walks backwards and stops before index 0, so the first result is never removed. A
            // result is dropped while its family is over its limit, so two Data Matrix results
            // with a limit of 1 lose the later one; otherwise, with a window, it is dropped when
            // the nearest earlier same-family result with equal text is at most duplicateWindow
            // positions back.
            for (int i = resultList.size() - 1; i > 0; i--) {
                if (toBarcodeFamily(((BarcodeScanner.MWResult)resultList.get(i)).type) == SymbologyConfig.BarcodeDetail.DATA_MATRIX) {
                    if (dataMatrixCount > dataMatrixLimit) {
                        resultList.remove(i);
                        dataMatrixCount -= 1;
                    } else if (duplicateWindow > 0) {
                        for (int j = i - 1; j >= 0; j--) {
                            if ((toBarcodeFamily(((BarcodeScanner.MWResult)resultList.get(j)).type) == SymbologyConfig.BarcodeDetail.DATA_MATRIX) &&
                                    (((BarcodeScanner.MWResult)resultList.get(j)).text.equals(((BarcodeScanner.MWResult)resultList.get(i)).text))) {
                                if (i - j <= duplicateWindow) {
                                    resultList.remove(i);
                                    dataMatrixCount -= 1;
                                }
                                break;
                            }
                        }
                    }
                } else if (toBarcodeFamily(((BarcodeScanner.MWResult)resultList.get(i)).type) == SymbologyConfig.BarcodeDetail.DOT_CODE) {
                    if (dotCodeCount > dotCodeLimit) {
                        resultList.remove(i);
                        dotCodeCount -= 1;
                    } else if (duplicateWindow > 0) {
                        for (int j = i - 1; j >= 0; j--) {
                            if ((toBarcodeFamily(((BarcodeScanner.MWResult)resultList.get(j)).type) == SymbologyConfig.BarcodeDetail.DOT_CODE) &&
                                    (((BarcodeScanner.MWResult)resultList.get(j)).text.equals(((BarcodeScanner.MWResult)resultList.get(i)).text))) {
                                if (i - j <= duplicateWindow) {
                                    resultList.remove(i);
                                    dotCodeCount -= 1;
                                }
                                break;
                            }
                        }
                    }
                } else if (toBarcodeFamily(((BarcodeScanner.MWResult)resultList.get(i)).type) == SymbologyConfig.BarcodeDetail.QR_MAXI_AZTEC_CODE) {
                    if (qrCount > qrLimit) {
                        resultList.remove(i);
                        qrCount -= 1;
                    } else if (duplicateWindow > 0) {
                        for (int j = i - 1; j >= 0; j--) {
                            if ((toBarcodeFamily(((BarcodeScanner.MWResult)resultList.get(j)).type) == SymbologyConfig.BarcodeDetail.QR_MAXI_AZTEC_CODE) &&
                                    (((BarcodeScanner.MWResult)resultList.get(j)).text.equals(((BarcodeScanner.MWResult)resultList.get(i)).text))) {
                                if (i - j <= duplicateWindow) {
                                    resultList.remove(i);
                                    qrCount -= 1;
                                }
                                break;
                            }
                        }
                    }
                } else {
                    if (oneDCount > oneDLimit) {
                        resultList.remove(i);
                        oneDCount -= 1;
                    } else if (duplicateWindow > 0) {
                        for (int j = i - 1; j >= 0; j--) {
                            if ((toBarcodeFamily(((BarcodeScanner.MWResult)resultList.get(j)).type) == SymbologyConfig.BarcodeDetail.ONED_STACKED_POSTAL) &&
                                    (((BarcodeScanner.MWResult)resultList.get(j)).text.equals(((BarcodeScanner.MWResult)resultList.get(i)).text))) {
                                if (i - j <= duplicateWindow) {
                                    resultList.remove(i);
                                    oneDCount -= 1;
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }
        if ((resultList.size() > 0) && ((resultList.size() == maxResultCount) || (allowPartialBatch))) {
            goodReadCount += 1;

            // All results of the group share the advanced id: sequenceId 5 with three results
            // gives ids of 8, and the extra step below makes it 9 for the XML wrapper, whose inner
            // ids become 8, 7, 6.
            sequenceId += resultList.size();
            for (int i = 0; i < resultList.size(); i++) {
                ScanResultHolder rh = new ScanResultHolder(sequenceId, (BarcodeScanner.MWResult)resultList.get(i), rotation);
                readResults.add(rh);
            }
            if ((outputTypeEnabled[3]) || (outputTypeEnabled[4])) {
                currentImageResult = new ResponseData();
                currentImageResult.setId(sequenceId);
                // Graphics mode keeps the raw frame so it lines up with the raw-mode SVG built
                // next.
                currentImageResult.setImage(outputTypeEnabled[3] ? captureImageBytes((BarcodeScanner.MWResult)resultList.get(0), true) : null);
                currentImageResult.setGraphics(outputTypeEnabled[4] ? buildGraphicsSvg(resultList, sequenceId, true) : "");
                imageResults.add(currentImageResult);
            }
            if (readResults.size() > 1) {
                sequenceId += 1;
            }
        } else {
            // A failed batch still reports the frame, under a fresh id.
            failedReadCount += 1;
            sequenceId += 1;
            if ((outputTypeEnabled[3]) || (outputTypeEnabled[4])) {
                currentImageResult = new ResponseData();
                currentImageResult.setId(sequenceId);
                currentImageResult.setImage(outputTypeEnabled[3] ? captureImageBytes(null, true) : null);
                currentImageResult.setGraphics(outputTypeEnabled[4] ? buildGraphicsSvg(null, sequenceId, true) : "");
                imageResults.add(currentImageResult);
            }
        }
        // After a failure readResults is empty, so the XML reads BAD READ and the read string is
        // empty.
        if (outputTypeEnabled[1]) {
            writeXmlResult(readResults, sequenceId);
        }
        if (outputTypeEnabled[2]) {
            writeStatistics(sequenceId);
        }
        if ((outputTypeEnabled[0]) || (outputTypeEnabled[7])) {
            String readString = "";
            for (int i = 0; i < readResults.size(); i++) {
                readString = readString + ((ScanResultHolder)readResults.get(i)).getResult().text + ((i < readResults.size() - 1) ? "\r\n" : "");
            }
            writeResult(DmccResponseStatus.READ_STRING, readString, null, sequenceId);
        }
        if ((outputTypeEnabled[3]) || (outputTypeEnabled[4])) {
            Iterator i$ = imageResults.iterator();
            while (i$.hasNext()) {
                ResponseData imageResult = (ResponseData)i$.next();
                if (outputTypeEnabled[3]) {
                    writeResult(DmccResponseStatus.IMAGE, "", imageResult.getImage(), imageResult.getId());
                }
                if (outputTypeEnabled[4]) {
                    try {
                        writeResult(DmccResponseStatus.IMAGE_GRAPHICS, imageResult.getGraphics(), imageResult.getGraphics().getBytes("US-ASCII"), imageResult.getId());
                    } catch (UnsupportedEncodingException ex) {
                    }
                }
            }
        }
        clearResults();
    }

    /**
     * Display names used in XML and SVG labels; several numbers share a name, and unlisted numbers
     * give Unknown.
     */
    private String symbologyName(int symbologyNumber) {
        switch (symbologyNumber) {
            case 0:
                return "None";
            case 1:
                return "Data Matrix";
            case 3:
            case 4:
            case 5:
            case 6:
                return "Databar";
            case 7:
            case 8:
            case 9:
            case 10:
                return "UPC/EAN";
            case 2:
                return "Code 39";
            case 20:
            case 11:
                return "Code 128";
            case 12:
                return "PDF417";
            case 34:
                return "Micro PDF417";
            case 18:
                return "Codabar";
            case 13:
            case 28:
                return "QR";
            case 19:
                return "DotCode";
            case 29:
                return "MaxiCode";
            case 14:
                return "AztecCode";
            case 15:
            case 21:
            case 24:
                return "Interleaved 2 of 5";
            case 22:
                return "Code 11";
            case 16:
            case 27:
                return "Code 25";
            case 17:
                return "Code 93";
            case 23:
                return "MSI";
            case 31:
                return "PLANET";
            case 30:
                return "POSTNET";
            case 32:
                return "IMB";
            case 33:
                return "British Post";
            case 35:
                return "C39 to C32";
            case 36:
                return "Australia Post";
            case 37:
                return "Telepen";
            case 25:
                return "Code 25";
            case 26:
                return "Code 25";
        }
        return "Unknown";
    }

    /**
     * Accumulates results across live frames until acceptedCount reaches maxResultCount, then
     * emits the whole group. Each frame is trimmed so the total never passes the maximum and, with
     * maxResultCount above 1, filtered against running per-family counts and against readResults
     * from earlier frames. An empty remainder sets decodeState to PREVIEW for the next frame;
     * otherwise the frame is signalled with overlay, tones and vibration and recorded.
     */
    void processLiveResults(ArrayList resultList, int rotation) {
        if (readResults == null) {
            readResults = new ArrayList();
        }
        if (imageResults == null) {
            imageResults = new ArrayList();
        }
        // With maxResultCount 3, two already accepted and two incoming, only the first incoming
        // result is kept.
        while (acceptedCount + resultList.size() > maxResultCount) {
            resultList.remove(resultList.size() - 1);
        }
        if (maxResultCount > 1) {
            // Unlike the batch path, the limit test is >= against counts that include earlier
            // frames, index 0 is checked too, and duplicates are measured from the end of
            // readResults, where a match at the last held entry is distance 1. Counts grow only
            // for results that survive.
            for (int i = resultList.size() - 1; i >= 0; i--) {
                if (toBarcodeFamily(((BarcodeScanner.MWResult)resultList.get(i)).type) == SymbologyConfig.BarcodeDetail.DATA_MATRIX) {
                    boolean duplicateFound = false;
                    if (dataMatrixCount >= dataMatrixLimit) {
                        resultList.remove(i);
                    } else {
                        if (duplicateWindow > 0) {
                            for (int j = readResults.size() - 1; j >= 0; j--) {
                                if ((((ScanResultHolder)readResults.get(j)).getFamily() == SymbologyConfig.BarcodeDetail.DATA_MATRIX) &&
                                        (((ScanResultHolder)readResults.get(j)).getResult().text.equals(((BarcodeScanner.MWResult)resultList.get(i)).text))) {
                                    if (readResults.size() - j <= duplicateWindow) {
                                        resultList.remove(i);
                                        duplicateFound = true;
                                    }
                                    break;
                                }
                            }
                        }
                        if (!duplicateFound) {
                            dataMatrixCount += 1;
                        }
                    }
                } else if (toBarcodeFamily(((BarcodeScanner.MWResult)resultList.get(i)).type) == SymbologyConfig.BarcodeDetail.DOT_CODE) {
                    boolean duplicateFound = false;
                    if (dotCodeCount >= dotCodeLimit) {
                        resultList.remove(i);
                    } else {
                        if (duplicateWindow > 0) {
                            for (int j = readResults.size() - 1; j >= 0; j--) {
                                if ((((ScanResultHolder)readResults.get(j)).getFamily() == SymbologyConfig.BarcodeDetail.DOT_CODE) &&
                                        (((ScanResultHolder)readResults.get(j)).getResult().text.equals(((BarcodeScanner.MWResult)resultList.get(i)).text))) {
                                    if (readResults.size() - j <= duplicateWindow) {
                                        resultList.remove(i);
                                        duplicateFound = true;
                                    }
                                    break;
                                }
                            }
                        }
                        if (!duplicateFound) {
                            dotCodeCount += 1;
                        }
                    }
                } else if (toBarcodeFamily(((BarcodeScanner.MWResult)resultList.get(i)).type) == SymbologyConfig.BarcodeDetail.QR_MAXI_AZTEC_CODE) {
                    boolean duplicateFound = false;
                    if (qrCount >= qrLimit) {
                        resultList.remove(i);
                    } else {
                        if (duplicateWindow > 0) {
                            for (int j = readResults.size() - 1; j >= 0; j--) {
                                if ((((ScanResultHolder)readResults.get(j)).getFamily() == SymbologyConfig.BarcodeDetail.QR_MAXI_AZTEC_CODE) &&
                                        (((ScanResultHolder)readResults.get(j)).getResult().text.equals(((BarcodeScanner.MWResult)resultList.get(i)).text))) {
                                    if (readResults.size() - j <= duplicateWindow) {
                                        resultList.remove(i);
                                        duplicateFound = true;
                                    }
                                    break;
                                }
                            }
                        }
                        if (!duplicateFound) {
                            qrCount += 1;
                        }
                    }
                } else {
                    boolean duplicateFound = false;
                    if (oneDCount >= oneDLimit) {
                        resultList.remove(i);
                    } else {
                        if (duplicateWindow > 0) {
                            for (int j = readResults.size() - 1; j >= 0; j--) {
                                if ((((ScanResultHolder)readResults.get(j)).getFamily() == SymbologyConfig.BarcodeDetail.ONED_STACKED_POSTAL) &&
                                        (((ScanResultHolder)readResults.get(j)).getResult().text.equals(((BarcodeScanner.MWResult)resultList.get(i)).text))) {
                                    if (readResults.size() - j <= duplicateWindow) {
                                        resultList.remove(i);
                                        duplicateFound = true;
                                    }
                                    break;
                                }
                            }
                        }
                        if (!duplicateFound) {
                            oneDCount += 1;
                        }
                    }
                }
            }
        }
        if (resultList.size() == 0) {
            decodeState = State.PREVIEW;
            return;
        }
        // Several results are ordered by BarcodeResultComparator for the decoded frame's rotation;
        // without a controller they stay in decoder order.
        if (resultList.size() > 1) {
            if (viewController != null) {
                Collections.sort(resultList, new BarcodeResultComparator(viewController.lastDecodedRotation));
            }
        }
        // Outline points go to the overlay in frame coordinates together with the frame size, and
        // only once a camera resolution is known and a controller exists.
        PointF[] pt = new PointF[resultList.size() * 4];
        for (int i = 0; i < resultList.size(); i++) {
            pt[(i * 4)] = ((BarcodeScanner.MWResult)resultList.get(i)).locationPoints.p1;
            pt[(i * 4 + 1)] = ((BarcodeScanner.MWResult)resultList.get(i)).locationPoints.p2;
            pt[(i * 4 + 2)] = ((BarcodeScanner.MWResult)resultList.get(i)).locationPoints.p3;
            pt[(i * 4 + 3)] = ((BarcodeScanner.MWResult)resultList.get(i)).locationPoints.p4;
        }
        if (resultList.size() > 0) {
            if ((cameraManager.getCurrentResolution() != null) && (this.viewController != null)) {
                overlayView.showLocations(pt, ((BarcodeScanner.MWResult)resultList.get(0)).imageWidth, ((BarcodeScanner.MWResult)resultList.get(0)).imageHeight);
            }
        }
        // One round of beepCount tones per accepted frame; a failure creating or playing tones is
        // ignored.
        try {
            if (toneGenerator == null) {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
            }
            for (int i = 0; i < beepCount; i++) {
                switch (beepTone) {
                    case 0:
                        playToneAt(ToneGenerator.TONE_CDMA_SOFT_ERROR_LITE, i);
                        break;
                    case 1:
                        playToneAt(ToneGenerator.TONE_DTMF_D, i);
                        break;
                    case 2:
                        playToneAt(ToneGenerator.TONE_CDMA_MED_SS, i);
                        break;
                }
            }
        } catch (Exception e) {}
        // Vibrates 200 ms unless in mode 5; "vibrator" is the system service name for Vibrator.
        if ((vibrateEnabled) && (operationMode != 5)) {
            Vibrator v = (Vibrator)context.getSystemService("vibrator");
            if (v != null) {
                v.vibrate(200L);
            }
        }
        // A full group ends the session: with bit256Enabled it un-triggers after 10 ms, in mode 5
        // it restarts autoStopTask and the progress display, otherwise it stops the preview after
        // 10 ms. The new Handler() calls bind to the current thread's Looper, so this must run on
        // a thread that has one.
        acceptedCount += resultList.size();
        if (acceptedCount == maxResultCount) {
            if (bit256Enabled) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setTriggered(false);
                    }
                }, 10L);
            } else {
                if (operationMode == 5) {
                    try {
                        handler.removeCallbacks(autoStopTask);
                    } catch (Exception ex) {
                    }
                    if (initialTimeoutMs > 0) {
                        handler.postDelayed(autoStopTask, initialTimeoutMs);
                    }
                    if (viewController != null) {
                        viewController.showProgress(initialTimeoutMs);
                    }
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            stopPreview();
                        }
                    }, 10L);
                }
            }
        }
        // Counted once per accepted frame, and all of this frame's results share the advanced id.
        goodReadCount += 1;
        sequenceId += resultList.size();
        for (int i = 0; i < resultList.size(); i++) {
            ScanResultHolder rh = new ScanResultHolder(sequenceId, (BarcodeScanner.MWResult)resultList.get(i), rotation);
            // The family is stored so later frames can test duplicates against held results
            // without reclassifying them.
            rh.setFamily(toBarcodeFamily(((BarcodeScanner.MWResult)resultList.get(i)).type));
            readResults.add(rh);
        }
        if ((outputTypeEnabled[3]) || (outputTypeEnabled[4])) {
            currentImageResult = new ResponseData();
            currentImageResult.setId(sequenceId);
            // The image is the last result's decoded frame, rotated and cropped to match the
            // non-raw SVG built next.
            currentImageResult.setImage(this.outputTypeEnabled[3] ? captureImageBytes((BarcodeScanner.MWResult)resultList.get(resultList.size() - 1), false) : null);
            currentImageResult.setGraphics(this.outputTypeEnabled[4] ? buildGraphicsSvg(resultList, sequenceId, false) : "");
            imageResults.add(currentImageResult);
        }
        // Only a complete group is emitted, and the extra id for several results goes to the XML
        // wrapper. In mode 5 without bit256Enabled decoding returns to PREVIEW so scanning
        // continues with a fresh group.
        if (acceptedCount == maxResultCount) {
            if (readResults.size() > 1) {
                sequenceId += 1;
            }
            if (outputTypeEnabled[1]) {
                writeXmlResult(readResults, sequenceId);
            }
            if (outputTypeEnabled[2]) {
                writeStatistics(sequenceId);
            }
            if ((outputTypeEnabled[0]) || (outputTypeEnabled[7])) {
                String readString = "";
                for (int i = 0; i < readResults.size(); i++) {
                    readString = readString + ((ScanResultHolder)readResults.get(i)).getResult().text + ((i < readResults.size() - 1) ? "\r\n" : "");
                }
                writeResult(DmccResponseStatus.READ_STRING, readString, null, sequenceId);
            }
            if ((outputTypeEnabled[3]) || (outputTypeEnabled[4])) {
                for (int i = 0; i < imageResults.size(); i++) {
                    ResponseData imageResult = (ResponseData)imageResults.get(i);
                    if (outputTypeEnabled[3]) {
                        writeResult(DmccResponseStatus.IMAGE, "", imageResult.getImage(), imageResult.getId());
                    }
                    if (outputTypeEnabled[4]) {
                        try {
                            writeResult(DmccResponseStatus.IMAGE_GRAPHICS, imageResult.getGraphics(), imageResult.getGraphics().getBytes("US-ASCII"), imageResult.getId());
                        } catch (UnsupportedEncodingException ex) {
                        }
                    }
                }
            }
            clearResults();

            if ((operationMode == 5) && (!bit256Enabled)) {
                decodeState = State.PREVIEW;
            }
        }
        else {
            // An incomplete group keeps collecting on later frames.
            decodeState = State.PREVIEW;
        }
    }

    /**
     * Camera type 1 always counts as preferring the front camera; otherwise the field decides.
     */
    boolean isFrontCameraPreferred() {
        if (cameraType == 1) {
            return true;
        }
        return frontCameraPreferred;
    }

    /**
     * Queues one complete response: notifies waiting readers, then appends under the buffer's own
     * lock.
     */
    private void writeResponseBytes(final byte[] response) {
        try {
            new String(response, charsetName);
        } catch (UnsupportedEncodingException e) {}
        synchronized (responseLock) {
            responseLock.notify();
        }
        synchronized (responseBuffer) {
            try {
                responseBuffer.write(response);
            }
            catch (Exception ex) {
            }
        }
    }

    /**
     * Writes one result. When imageData is given (images, and XML or SVG text passed as bytes) the
     * header carries its length, the bytes follow and the text argument is not written; otherwise
     * text plus CRLF is the payload. With outputFormat 1 and includeIndex 1, id 4 and 1000 bytes
     * give "||::4[s]1000" plus CRLF, then the bytes.
     */
    private void writeResult(DmccResponseStatus status, String text, byte[] imageData, int scanId) {
        String response_data = text + "\r\n";

        if (imageData != null) {
            int status_code = status.getValue();
            int dataLength = imageData.length;
            String ids = includeIndex > 0 ? "::" + String.valueOf(scanId) : "";
            String response_hdr;
            switch (outputFormat) {
                case 0:
                    response_hdr = null;
                    break;
                case 2:
                    ids = includeIndex > 0 ? "::" + String.valueOf(scanId) : "::";
                    // Format 2 adds the byte length of the data length line with its CRLF: for
                    // 1000 bytes that line is 6 bytes, giving "||::4:6[s]1000". Without an index
                    // it still writes "::".
                    int responseDataLength = (String.valueOf(dataLength) + "\r\n").getBytes().length;
                    response_hdr = "||" + ids + ":" + responseDataLength + "[" + String.valueOf(status_code) + "]" + String.valueOf(dataLength) + "\r\n";
                    break;
                default:
                    response_hdr = "||" + ids + "[" + String.valueOf(status_code) + "]" + String.valueOf(dataLength) + "\r\n";
                    break;
            }

            if (response_hdr != null) {
                byte[] temp = response_hdr.getBytes(Charset.forName("US-ASCII"));
                synchronized (responseLock) {
                    responseLock.notify();
                }
                synchronized (responseLock) {
                    responseLock.notify();
                }
                try {
                    responseBuffer.write(temp);
                } catch (Exception ex) {
                }
            }
            synchronized (responseLock) {
                responseLock.notify();
            }
            synchronized (responseLock) {
                responseLock.notify();
            }
            try {
                responseBuffer.write(imageData);
            } catch (Exception ex) {
            }
        } else {
            if ((!this.outputTypeEnabled[0]) && (!this.outputTypeEnabled[7])) {
                response_data = "";
            }
            String ids = includeIndex > 0 ? "::" + String.valueOf(scanId) : "";
            int status_code = status.getValue();
            int responseLength = response_data.getBytes().length;

            // Text framing mirrors the data case: "ABC" under id 4 gives "||::4[s]ABC" in format 1
            // and "||::4:5[s]ABC" in format 2, where 5 counts ABC and its CRLF; format 0 sends the
            // bare text.
            switch (outputFormat) {
                case 0:
                    break;
                case 2:
                    ids = includeIndex > 0 ? "::" + String.valueOf(scanId) : "::";
                    response_data = "||" + ids + ":" + String.valueOf(responseLength) + "[" + String.valueOf(status_code) + "]" + response_data;
                    break;
                default:
                    response_data = "||" + ids + "[" + String.valueOf(status_code) + "]" + response_data;
                    break;
            }

            byte[] temp = response_data.getBytes(Charset.forName("US-ASCII"));
            synchronized (responseLock) {
                responseLock.notify();
            }
            try {
                responseBuffer.write(temp);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Posts viewController.setTorch(state) to the main thread after 1 ms; callers pass false when
     * stopping and the front-camera preference when triggering.
     */
    void schedulePreviewState(boolean state) {
        Handler handler = new Handler(Looper.getMainLooper());
        final boolean ts = state;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (viewController != null) {
                    viewController.setTorch(ts);
                }
            }
        }, 1L);
    }

    /**
     * Cuts the roiBounds rectangle out of the frame: {100, 500, 50, 350} gives a 400x300 bitmap
     * taken from (100, 50). An empty rectangle or an IllegalArgumentException gives a 1x1 bitmap,
     * and a rectangle reaching past the frame gives a blank bitmap of the ROI size.
     */
    private Bitmap cropToRoi(Bitmap src) {
        int l = roiBounds[0];
        int t = roiBounds[2];
        int w2 = roiBounds[1] - roiBounds[0];
        int h2 = roiBounds[3] - roiBounds[2];
        if ((w2 <= 0) || (h2 <= 0)) {
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        boolean wOver = l + w2 > src.getWidth();
        boolean hOver = t + h2 > src.getHeight();
        try {
            if ((!wOver) && (!hOver)) {
                return Bitmap.createBitmap(src, l, t, w2, h2);
            }
        }
        catch (IllegalArgumentException e)
        {
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        return Bitmap.createBitmap(w2, h2, Bitmap.Config.ARGB_8888);
    }

    /**
     * Prepares the connector and returns the milliseconds that took. Apps targeting M or later
     * must hold the CAMERA permission, otherwise CameraPermissionException is thrown before any
     * state changes. The controller is created only once, and with an Activity context the
     * connector registers for activity callbacks, which lets onActivityPaused release the camera.
     */
    @Override
    protected int openStream(int timeout) throws CameraPermissionException {
        long startTime = System.currentTimeMillis();
        if (context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M &&
                context.getPackageManager().checkPermission(Manifest.permission.CAMERA,
                        context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
           throw new CameraPermissionException("You need to allow access to the Camera");
        }
        // Setting readOffset to 0 also reopens a stream that closeStream left at -1.
        synchronized (responseBuffer) {
            readOffset = 0;
            responseBuffer.reset();
        }

        if (viewController == null) {
            viewController = new ScannerPreview(previewContainer, (WindowManager) context.getSystemService(Context.WINDOW_SERVICE), context.getResources().getDisplayMetrics(), this);
            if ((context instanceof Activity)) {
                ((Activity)context).getApplication().registerActivityLifecycleCallbacks(this);
            }
        }

        // License and flags come before the trigger button and key listener because those read the
        // flags; the buffer is reset again afterwards so the reader starts empty.
        registerLicense();
        applyFlags();
        if ((showPreviewUi) || (bit256Enabled)) {
            showTriggerButton(showPreviewUi);
        }
        if ((useActivityUi)) {
            installKeyListener();
        }
        synchronized (responseBuffer) {
            responseBuffer.reset();
        }
        int totalTime = (int) (System.currentTimeMillis() - startTime);

        return totalTime;
    }

    /**
     * Takes effect only when set before openStream, which performs registration.
     */
    void setCustomData(String customData) {
        this.customRegistrationData = customData;
    }


    /**
     * A key set here before openStream replaces the manifest lookup.
     */
    void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    /**
     * Installs, once and on the UI thread, a key listener on the activity's content view.
     * Releasing either volume key starts a preview when not triggered and finishes decoding when
     * triggered; both keys' events are consumed. The installed flag is set only when a content
     * view was found, so a later openStream can try again.
     */
    private void installKeyListener() {
        if (!keyListenerInstalled) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    keyListener = new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View view, int keyCode, KeyEvent event) {
                            if ((event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) || (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP)) {
                                if (event.getAction() == KeyEvent.ACTION_UP) {
                                    if (!triggered) {
                                        startPreview(false);
                                    } else {
                                        finishDecoding();
                                    }
                                }
                                return true;
                            }
                            return false;
                        }
                    };
                    if ((context instanceof Activity)) {
                        try {
                            keyTargetView = (ViewGroup)((Activity)context).findViewById(android.R.id.content);
                        } catch (Exception ex) {
                            keyTargetView = (ViewGroup)((Activity)context).getWindow().getDecorView().findViewById(android.R.id.content);
                        }
                    }
                    if (keyTargetView != null) {
                        keyTargetView.setOnKeyListener(keyListener);
                        keyTargetView.setFocusableInTouchMode(true);
                        keyTargetView.requestFocus();
                        keyListenerInstalled = true;
                    }
                }
            });
        }
    }

    /**
     * Detaches the listener and the focus setting from installKeyListener; does nothing when none
     * was installed.
     */
    private void clearKeyListener() {
        if (keyListenerInstalled) {
            keyTargetView.setOnKeyListener(null);
            keyListener = null;
            keyTargetView.setFocusableInTouchMode(false);
            keyTargetView = null;
            keyListenerInstalled = false;
        }
    }

    /**
     * Shuts the stream down: clears pending output, posts camera and view teardown to the UI
     * thread, removes the key listener, turns the torch off, cancels the auto-stop timer and
     * resets the trigger state. readOffset becomes -1 last, and the final notify wakes a blocked
     * readStream so it returns -1.
     */
    @Override
    protected void closeStream() {
        synchronized (responseBuffer) {
            readOffset = 0;
            responseBuffer.reset();
        }

        synchronized (responseLock) {
            responseLock.notify();
        }
        // viewController is nulled inside the UI task, so code running before that task still sees
        // the old controller.
        if (viewController != null) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopPreview();
                    if (viewController != null) {
                        viewController.releaseViews();
                    }
                    if ((context instanceof Activity)) {
                        ((Activity)context).getApplication().unregisterActivityLifecycleCallbacks(CameraConnector.this);
                    }
                    cameraManager.closeDriver();
                    viewController = null;
                }
            });
        }
        if ((useActivityUi)) {
            clearKeyListener();
        }


        schedulePreviewState(false);
        try {
            handler.removeCallbacks(autoStopTask);
        } catch (Exception ex) {
        }
        try {
            if (triggerButton != null) {
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        triggerButton.setSelected(false);
                    }
                });
            }
        } catch (Exception ex) {
        }
        triggered = false;
        started = false;

        synchronized (responseBuffer) {
            readOffset = -1;
        }
        synchronized (responseLock) {
            responseLock.notify();
        }
    }

    /**
     * Copies up to length bytes from a snapshot of the buffer starting at readOffset; the caller
     * holds the buffer's lock. When the copy reaches the end the buffer is reset and the offset
     * returns to 0: with 10 bytes buffered, offset 6 and length 8 it copies 4 and resets. With
     * nothing new it returns 0.
     */
    private int readBuffered(final byte[] buffer, final int offset, int length) {
        byte[] itemArray = this.responseBuffer.toByteArray();
        if (this.readOffset + length > itemArray.length) {
            length = itemArray.length - this.readOffset;
        }
        System.arraycopy(itemArray, this.readOffset, buffer, offset, length);
        this.readOffset = (this.readOffset + length);
        if (this.readOffset >= itemArray.length) {
            this.responseBuffer.reset();
            this.readOffset = 0;
        }
        return length;
    }

    /**
     * Blocks until response bytes exist or the stream closes. readTimeout, or 10 ms when not
     * positive, only bounds each wait between polls, not the whole call. It returns the byte
     * count, 0 for a zero-length request, and -1 after closeStream or on an exception such as an
     * interrupt.
     */
    @Override
    protected int readStream(byte[] buffer, int offset, int length, int readTimeout) {
        if (length == 0) {
            return 0;
        }
        int localReadTimeout = readTimeout;
        if (localReadTimeout <= 0) {
            localReadTimeout = 10;
        }
        try {
            while (true) {
                synchronized (this.responseBuffer) {
                    if (this.readOffset == -1) {
                        return -1;
                    }
                    int readLen = readBuffered(buffer, offset, length);
                    if (readLen > 0) {
                        log("MXConnectServiceConnector.readImpl", "ReadLen " + readLen);
                        return readLen;
                    }
                }
                synchronized (this.responseLock) {
                    this.responseLock.wait(localReadTimeout);
                }
            }
        } catch (Exception e) {
        }
        return -1;
    }

    private void forwardImageData(byte[] data) {
        if (viewController != null) {
            viewController.decodeStillImage(data, data.length);
        }
    }

    /**
     * Entry point for host writes. Text starting with || is one or more commands: a message
     * without CRLF gets one appended, and a message with CRLF is split and each part
     * re-terminated. Anything else is the data for a pending IMAGE.LOAD, answered under its id
     * with the stored status.
     */
    @Override
    protected void writeStream(byte[] buffer, int offset, int length) {
        String message = "";
        try {
            message = new String(buffer, offset, length, charsetName);
        } catch (UnsupportedEncodingException ex) {
        }
        // A write is classed only by its first two characters, so data starting with || is parsed
        // as commands even while an image load is pending.
        if (message.startsWith("||")) {
            if (!message.contains("\r\n")) {
                processCommand(message + "\r\n");
            } else {
                String[]commands = message.split("\r\n");
                for (int i = 0; i< commands.length; i++)
                {
                    processCommand(commands[i] + "\r\n");
                }
            }
        } else {
            // Stray data with no pending IMAGE.LOAD has length -1 and id -1, so it is answered
            // INVALID_PARAM_OR_MISSING_FEATURE without an id.
            byte[] response = buildResponse(pendingImageRequestId, imageLoadStatus, "");
            if (imageLoadStatus == DmccResponseStatus.NO_ERROR) {
                // The announced length is compared with the length argument, and only that range
                // of the array is forwarded. One write must deliver exactly the announced number of bytes.
                if (pendingImageLength != -1 && pendingImageLength == length) {
                    // IMAGE.LOAD 5000 followed by one 5000-byte write forwards the data for
                    // decoding; a 4000-byte write is refused and nothing is forwarded.
                    response = buildResponse(pendingImageRequestId, DmccResponseStatus.NO_ERROR, "");
                    forwardImageData(Arrays.copyOfRange(buffer, offset, offset + length));
                }
                else {
                    response = buildResponse(pendingImageRequestId, DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE, "");
                }
            }
            // The pending request is cleared whatever the outcome, so a retry needs a new
            // IMAGE.LOAD.
            pendingImageLength = -1;
            pendingImageRequestId = -1;
            imageLoadStatus = DmccResponseStatus.NO_ERROR;
            writeResponseBytes(response);
        }
    }

    /**
     * Releases the camera and views when the host activity pauses but keeps the controller and the
     * stream open, unlike closeStream.
     */
    @Override
    public void onActivityPaused(Activity activity) {
        if (viewController != null) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopPreview();
                    if (viewController != null) {
                        viewController.releaseViews();
                    }
                    cameraManager.closeDriver();
                }
            });
        }
    }

    /**
     * Stops scanning and resets trigger state. started and triggered are cleared first, so when
     * dismissing the dialog leads to finishDecoding it finds both false and writes nothing, unless
     * a new preview started in between. previewState and the dialog are touched only when a
     * controller exists.
     */
    void stopPreview() {
        started = false;
        triggered = false;
        schedulePreviewState(false);
        try {
            handler.removeCallbacks(autoStopTask);
        } catch (Exception ex) {
        }
        try {
            if (triggerButton != null) {
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        triggerButton.setSelected(false);
                    }
                });
            }
        } catch (Exception ex) {
        }
        if (viewController != null) {
            previewState = State.STOPPED;

            viewController.stopScanning();
            if (this.dialog != null) {
                this.dialog.dismiss();
            }
        }
    }
    /**
     * Starts or re-arms scanning. Without the trigger button and without keepPreviewVisible the
     * session is triggered at once and autoStopTask scheduled; otherwise previewState is STOPPED
     * until the button or a command triggers. A fresh start builds a fullscreen dialog or uses the
     * container, and a call while already started only triggers.
     */
    private void startPreview(boolean keepPreviewVisible) {
        if (((!showPreviewUi) && (!keepPreviewVisible))) {
            previewState = State.PREVIEW;
            triggered = true;
            if (initialTimeoutMs > 0) {
                handler.postDelayed(autoStopTask, initialTimeoutMs);
            }
        } else {
            previewState = State.STOPPED;
        }
        if (!started) {
            if (useDialogPreview) {

                // Dialog mode gets a new full-size container for each session; the dismiss
                // listener drops it again.
                previewContainer = new RelativeLayout(context);
                previewContainer.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));

                dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

                layoutParams.copyFrom(dialog.getWindow().getAttributes());
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;


                this.dialog.addContentView(previewContainer, previewContainer.getLayoutParams());

                // Whatever dismisses the dialog, this detaches the key listener from the
                // container, reports through finishDecoding, and clears container and dialog so
                // the next start builds new ones.
                this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (keyTargetView != null) {
                            previewContainer.setOnKeyListener(null);
                            previewContainer.setFocusableInTouchMode(false);
                        }
                        finishDecoding();
                        previewContainer = null;
                        CameraConnector.this.dialog = null;
                    }

                });


                // The camera starts only once the dialog is shown and the container attached, so
                // getDisplay on the container can return the display used for the preview
                // resolution.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        if (viewController != null) {
                            viewController.setContainer(previewContainer);
                        }
                        if ((viewController != null) && ((showPreviewUi) || (bit256Enabled))) {
                            viewController.setTopOverlay(triggerLayout);
                            if (triggerButton != null) {
                                triggerButton.setVisibility(showPreviewUi ? View.VISIBLE : View.GONE);
                            }
                        }
                        updatePreviewResolution(previewContainer.getDisplay());
                        if (viewController != null) {
                            viewController.startCamera();
                        }

                        if (keyTargetView != null) {
                            previewContainer.setOnKeyListener(keyListener);
                            previewContainer.setFocusableInTouchMode(true);
                            previewContainer.requestFocus();
                        }
                        if (!showPreviewUi && viewController != null) {
                            viewController.showProgress(initialTimeoutMs);
                        }
                        if (viewController != null) {
                            if (viewController.closeButton != null) {
                                viewController.closeButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        finishDecoding();
                                    }
                                });
                            }
                        }
                    }
                });
                dialog.getWindow().setAttributes(layoutParams);
                dialog.show();

            } else {
                // Container mode starts at once; roiBounds is read only when the camera reports
                // initialized.
                if (triggerButton != null) {
                    triggerButton.setVisibility(showPreviewUi ? View.VISIBLE : View.GONE);
                }
                updatePreviewResolution(previewContainer.getDisplay());
                if (viewController != null) {
                    viewController.startCamera();
                }

                if ((viewController != null) && (!showPreviewUi)) {
                    viewController.showProgress(initialTimeoutMs);
                }
                if ((cameraManager.cameraInitialized)) {
                    if (!showPreviewUi) {
                        // Without the trigger button, the torch is set from
                        // isFrontCameraPreferred.
                        schedulePreviewState(isFrontCameraPreferred());
                    }
                    if (viewController != null) {
                        roiBounds = viewController.getPreviewBounds();
                    }
                }
                if (viewController != null) {
                    if (viewController.closeButton != null) {
                        viewController.closeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                finishDecoding();
                            }
                        });
                    }
                }
            }
        } else {
                // Already running, so only the trigger and its timeout are re-armed.
                setTriggered(true);
        }
        started = true;
    }

    /**
     * Arms or disarms a trigger session, always cancelling a pending auto-stop first. Arming
     * restarts the timeout and progress display and turns the torch on only if
     * frontCameraPreferred; disarming turns the torch off, counts a missed trigger and clears the
     * progress. The button shows the new state and becomes visible, and setPaused receives the new
     * state.
     */
    private void setTriggered(boolean newState) {
        schedulePreviewState((newState) && (this.frontCameraPreferred));
        try {
            handler.removeCallbacks(autoStopTask);
        } catch (Exception ex) {
        }

        if (newState) {
            triggered = true;
            if (initialTimeoutMs > 0) {
                handler.postDelayed(autoStopTask, initialTimeoutMs);
            }
            if (viewController != null) {
                viewController.showProgress(initialTimeoutMs);
            }
        } else {
            triggered = false;
            missedTriggerCount += 1;

            if (viewController != null) {
                viewController.showProgress(0);
            }
        }

        if (triggerButton != null) {
            triggerButton.setSelected(newState);
            triggerButton.setVisibility(View.VISIBLE);
        }

        if (viewController != null) {
            viewController.setPaused(newState);
        }
    }
}
