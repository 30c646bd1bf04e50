/*
 * Drives a live barcode-scanning camera preview inside a host container. showScanner builds the
 * view tree on the UI thread: a root layout, a scroll view that ignores touches, and a content
 * layout holding a TextureView plus buttons or an inflated scanner view. Once the texture surface
 * exists the camera opens and preview frames arrive as messages on callbackHandler. decodeFrame
 * passes copies of them to background BarcodeScanner threads, no more at once than
 * connector.symbologySet. The first thread with results sets connector.decodeState to STOPPED and
 * posts them back for connector.processLiveResults. previewResolution, roiBounds, roiPercentRect,
 * zoomLevel and decodeState live on the connector and are shared with LayoutTask and ScrollTask,
 * while decodeStillImage is a separate synchronous path for still images.
 */
package com.solvilio.cmbsdk;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.solvilio.cmbsdk.cameramanager.SolvilioCameraManager;
import com.solvilio.cmbsdk.enums.CameraPreviewResolution;
import com.solvilio.cmbsdk.mwoverlay.MWOverlay;
import com.solvilio.cmbsdk.utils.ScalingFrameAsBytesUtil;
import com.solvilio.cmbsdk.utils.ThreadUtils;
import com.lormebex.BarcodeScanner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Listens to the texture surface, so the camera opens only once the preview surface exists and the
 * surface is released after a delay when destroyed.
 */
class ScannerPreview implements TextureView.SurfaceTextureListener {
    private final int codeOne = 1;
    private final int codeTwo = 2;
    private final int codeThree = 3;
    private final int codeFour = 4;
    /**
     * Scan region in percent of the visible preview. Once set from applyRegion's conversion or by
     * updateScanRect, its right and bottom hold width and height rather than edges, which is how
     * rotateRect reads them.
     */
    private Rect scanRect = new Rect();
    /**
     * True after applyRegion stored a pixel region with fullRegion false; getRoiPercent(false)
     * then returns connector.visibleRect in pixels instead of converting percentages.
     */
    private boolean useCustomRect = false;
    private boolean torchOn = false;
    /**
     * Count of decode threads started and not yet finished, read and changed only under
     * decodeLock. decodeFrame raises it before starting a thread, and each thread lowers it once
     * through endDecode on each of its return paths.
     */
    private int activeDecodes = 0;
    private final Object decodeLock = new Object();
    /**
     * Latest preview or still frame, with its size and the display rotation at that moment, read
     * by renderLastFrame. decodeFrame, storeMessageFrame and decodeStillImage overwrite it.
     */
    private byte[] lastFrame = null;
    public int lastRotation = 0;
    private int lastFrameWidth = 0;
    private int lastFrameHeight = 0;
    /**
     * Copy of the frame that last produced results, read by renderLastDecoded; a decode thread
     * writes it only after winning the STOPPED check.
     */
    private byte[] lastDecodedFrame = null;
    public int lastDecodedRotation = 0;
    private int lastDecodedWidth = 0;
    private int lastDecodedHeight = 0;
    /**
     * Set by the first storeMessageFrame call; once true, later calls store nothing.
     */
    private boolean frameLocked = false;
    private final int timeoutMs = 3000;
    /**
     * Threshold for decodeFrame: a frame at least this wide or at least this high is downscaled
     * and scanned at half width and half height.
     */
    private final int frameWidth = CameraPreviewResolution.QHD.getWidth();
    private final int frameHeight = CameraPreviewResolution.QHD.getHeight();
    private final WindowManager windowManager;
    /**
     * Used for dp-to-pixel conversions here and in LayoutTask.
     */
    final DisplayMetrics displayMetrics;
    final CameraConnector connector;
    /**
     * Host view group. This field and the package-private views below are read and resized by
     * LayoutTask and ScrollTask.
     */
    ViewGroup container;
    RelativeLayout topOverlay;
    RelativeLayout rootLayout;
    ScrollView scrollView;
    RelativeLayout contentLayout;
    TextureView textureView;
    RelativeLayout scannerView;
    ImageButton zoomButton;
    ImageButton flashButton;
    public ImageButton closeButton;
    private Toast toast;
    /**
     * Both exist only while a countdown runs. stopProgress nulls them, which also stops
     * ProgressTicker from posting again.
     */
    private Handler progressHandler;
    private ProgressTicker progressTask;
    /**
     * The spinner shows until the next preview message arrives. progressBar is assigned only when
     * the scanner view is inflated, so without that view no countdown is shown.
     */
    private ProgressBar loadingSpinner;
    private ProgressBar progressBar;
    /**
     * Milliseconds elapsed in the countdown, raised by 250 per tick.
     */
    private int progressValue = 0;
    /**
     * Receives preview frames (what 1) and live results (what 3) on the looper of the thread that
     * created it. resetScanner nulls it, so the next openCamera builds a fresh one.
     */
    private Handler callbackHandler;
    /**
     * Each value is passed as the first argument of MWBsetScanningRect. These are the same
     * seventeen values configureScanner sets one by one.
     */
    private final int[] scanFlags = new int[]{32, 256, 8, 512, 128, 2, 16, 64, 1, 4, 1024, 2048, 4096, 8192, 16384, 32768, 65536};
    /**
     * Acts only when the container's bounds really change. The camera display and
     * previewResolution are refreshed first, because LayoutTask and getPreviewBounds both read
     * previewResolution.
     */
    private final View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                if (connector.cameraManager.cameraInitialized) {
                    connector.cameraManager.setCameraDisplay();
                }

                if (container != null) {
                    Display display = container.getDisplay();
                    if (display != null) {
                        connector.updatePreviewResolution(display);
                        scheduleLayout();
                        connector.roiBounds = getPreviewBounds();
                        // With store false the zero array and the flag are not read; the call only
                        // reruns updateScanRect so the engine's scan rectangles follow the new
                        // size.
                        if (!connector.restartOnResume) {
                            applyRegion(new int[4], connector.restartOnResume, false);
                        }
                    }
                }

            }
        }
    };

    /**
     * The connector gets a default HD previewResolution if it has none. Then roiBounds is
     * computed, the scan engine is configured and the preview state is set to STOPPED.
     */
    public ScannerPreview(ViewGroup container, WindowManager windowManager, DisplayMetrics displayMetrics, CameraConnector connector) {
        this.windowManager = windowManager;
        this.displayMetrics = displayMetrics;
        this.connector = connector;
        if (connector.previewResolution == null) {
            int rotation = this.getDisplayRotation();
            // Surface rotations 1 and 3 are the quarter turns away from natural orientation and
            // get HD.toPoint(); rotations 0 and 2 get the rotated point.
            if (rotation != 0 && 2 != rotation) {
                connector.previewResolution = CameraPreviewResolution.HD.toPoint();
            } else {
                connector.previewResolution = CameraPreviewResolution.HD.toRotatedPoint();
            }
        }

        // The container must be set before getPreviewBounds, because computePreviewRect measures
        // it and falls back to the display metrics only when it is null.
        this.setContainer(container);
        connector.roiBounds = this.getPreviewBounds();
        this.configureScanner();
        // startPreview copies previewState into decodeState, so with STOPPED here no frame is
        // decoded until previewState is changed elsewhere.
        connector.previewState = CameraConnector.State.STOPPED;
    }

    /**
     * connector.debugMode follows the torch state. With no torch available the button is hidden
     * (GONE) and debugMode is forced false, but torchOn keeps its toggled value.
     */
    private void updateTorchButton() {
        if (this.connector.cameraManager.isTorchAvailable()) {
            if (this.flashButton != null) {
                if (this.torchOn) {
                    this.flashButton.setImageResource(R.drawable.flashbuttonon);
                } else {
                    this.flashButton.setImageResource(R.drawable.flashbuttonoff);
                }

                this.flashButton.postInvalidate();
            }

            this.connector.cameraManager.setTorch(this.torchOn);
            this.connector.debugMode = this.torchOn;
        } else {
            if (this.flashButton != null) {
                this.flashButton.setVisibility(8);
            }

            this.connector.debugMode = false;
        }

    }

    /**
     * Turns compressed image bytes that BitmapFactory can read into an 8-bit luminance
     * ImageBuffer. The image is sampled down by a power of two until neither side exceeds 3000 px.
     * It returns null when dataSize differs from the array length, when the bounds pass finds no
     * size, or when the full decode fails.
     */
    private ImageBuffer toGreyscaleFrame(byte[] data, int dataSize) {
        if (data.length != dataSize) {
            return null;
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // The bounds-only pass reads width and height without allocating pixels.
            BitmapFactory.decodeByteArray(data, 0, dataSize, options);
            if (options.outHeight > 0 && options.outWidth > 0) {
                int scale;
                int imageHeight;
                int imageWidth;

                // halve the size until both sides fit in 3000 pixels
                for(scale = 1; options.outHeight > 3000 || options.outWidth > 3000; scale *= 2) {
                    options.outHeight /= 2;
                    options.outWidth /= 2;
                }

                // scale doubles once per halving: a 6000x4000 image ends at 3000x2000 with scale
                // 2, and 7000 px on a side needs scale 4.
                imageHeight = options.outHeight;
                imageWidth = options.outWidth;
                options.inJustDecodeBounds = false;
                options.inSampleSize = scale;
                Bitmap colored = BitmapFactory.decodeByteArray(data, 0, dataSize, options);
                if (colored == null) {
                    return null;
                } else {
                    // Drawing the decoded bitmap into one of the computed size fixes the pixel
                    // array at imageWidth * imageHeight, even if the decoder's sampled size
                    // differs slightly; any gap stays transparent and turns into grey 0.
                    Bitmap grey = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(grey);
                    canvas.drawBitmap(colored, 0.0F, 0.0F, new Paint());
                    int[] pixels = new int[imageWidth * imageHeight];
                    grey.getPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
                    ImageBuffer result = new ImageBuffer(imageWidth, imageHeight);

                    for(int i = 0; i < pixels.length; ++i) {
                        // Luma weights 0.299, 0.587 and 0.114 on red, green and blue, with alpha
                        // ignored. E.g. 0xFF336699 gives 0.299*51 + 0.587*102 + 0.114*153 = 92.6,
                        // truncated to 92.
                        int greyPixel = (int)(0.299 * (double)(pixels[i] >> 16 & 255) + 0.587 * (double)(pixels[i] >> 8 & 255) + 0.114 * (double)(pixels[i] & 255));
                        if (greyPixel < 0) {
                            greyPixel = 0;
                        }

                        if (greyPixel > 255) {
                            greyPixel = 255;
                        }

                        // Values above 127 are stored as negative bytes, but the low eight bits
                        // still hold the 0..255 grey level.
                        result.getPixels()[i] = (byte)greyPixel;
                    }

                    // Both bitmaps are recycled once the luminance bytes are copied out, freeing
                    // their pixel memory without waiting for garbage collection.
                    grey.recycle();
                    colored.recycle();
                    return result;
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Runs when the camera driver reports it is open. The resolution is refreshed before the
     * layout is scheduled and roiBounds recomputed, since both read previewResolution. The preview
     * then starts, and the preview state is scheduled here unless previewStateDeferred is set.
     */
    private void refreshDisplay() {
        if (this.container != null) {
            Display display = this.container.getDisplay();
            if (display != null) {
                this.connector.updatePreviewResolution(display);
                this.scheduleLayout();
                this.connector.roiBounds = this.getPreviewBounds();
                this.startPreview();
                if (!this.connector.previewStateDeferred) {
                    this.connector.schedulePreviewState(this.connector.isFrontCameraPreferred());
                }

            }
        }
    }

    /**
     * Handles each preview frame (what 1) on callbackHandler's looper. The frame is recorded, and
     * a decode thread is started only if a slot is free and decoding is not STOPPED; otherwise the
     * frame is dropped.
     */
    private void decodeFrame(final byte[] frame, final int width, final int height) {
        // symbologySet is the cap on concurrent decode threads and is clamped to
        // SymbologyConfig.processorCount. E.g. 8 against a processorCount of 4 becomes 4, so at
        // most four frames decode at once.
        if (this.connector.symbologySet > SymbologyConfig.processorCount) {
            this.connector.symbologySet = SymbologyConfig.processorCount;
        }

        // The frame is recorded even when no decode starts, so renderLastFrame shows the latest
        // preview.
        if (frame != null) {
            this.lastFrame = frame;
            this.lastFrameWidth = width;
            this.lastFrameHeight = height;
            if (this.container != null) {
                Display display = this.container.getDisplay();
                if (display != null) {
                    this.lastRotation = display.getRotation();
                }
            }
        }

        boolean startDecode;
        synchronized (this.decodeLock) {
            // Both the check and the increment sit under decodeLock, so two frames arriving
            // together cannot both take the last free slot.
            startDecode = this.activeDecodes < this.connector.symbologySet && this.connector.decodeState != CameraConnector.State.STOPPED;
            if (startDecode) {
                // Counted before the thread starts so the cap holds while frames arrive quickly.
                ++this.activeDecodes;
            }
        }

        if (startDecode) {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    if (frame != null) {
                        long startTime = 0L;
                        // Each thread scans its own copy, so later writes to the array passed in
                        // cannot change a scan in progress. This copy is also what
                        // lastDecodedFrame keeps.
                        byte[] clone = frame.clone();
                        byte[] result;
                        // Frames below frameWidth and frameHeight are scanned at full size. Larger
                        // ones are downscaled and scanned with the dimensions width / 2 and height
                        // / 2 in integer division, e.g. 3001x2001 is passed as 1500x1000.
                        if (width < ScannerPreview.this.frameWidth && height < ScannerPreview.this.frameHeight) {
                            startTime = System.currentTimeMillis();
                            result = BarcodeScanner.MWBscanGrayscaleImage(clone, width, height);
                        } else {
                            byte[] downscaled = ScalingFrameAsBytesUtil.downscaleFrameAsBytes(clone, width, height);
                            // startTime is taken after downscaling, so timeSpent measures only the
                            // BarcodeScanner call.
                            startTime = System.currentTimeMillis();
                            result = BarcodeScanner.MWBscanGrayscaleImage(downscaled, width / 2, height / 2);
                        }

                        long endTime = System.currentTimeMillis();
                        int timeSpent = (int)(endTime - startTime);
                        // Another thread may have delivered results, or resetScanner stopped
                        // decoding, while this scan ran, so the result is dropped. endDecode runs
                        // here because the return skips the endDecode at the end.
                        if (ScannerPreview.this.connector.decodeState == CameraConnector.State.STOPPED) {
                            ScannerPreview.this.endDecode();
                            return;
                        }

                        ArrayList<BarcodeScanner.MWResult> rawResults = new ArrayList<>();
                        // Results are parsed only when the engine reports result type 2, the type
                        // configureScanner selects; otherwise the frame counts as having no
                        // result.
                        if (result != null && BarcodeScanner.MWBgetResultType() == 2) {
                            BarcodeScanner.MWResults mwResults = new BarcodeScanner.MWResults(result);

                            for(int i = 0; i < mwResults.count; ++i) {
                                rawResults.add(mwResults.getResult(i));
                            }
                        }

                        if (rawResults.size() > 0) {
                            // Checked again under decodeLock, so only the first thread with
                            // results switches decodeState to STOPPED and delivers them; any later
                            // thread sees STOPPED and drops its own.
                            synchronized (ScannerPreview.this.decodeLock) {
                                if (ScannerPreview.this.connector.decodeState == CameraConnector.State.STOPPED) {
                                    ScannerPreview.this.endDecode();
                                    return;
                                }

                                ScannerPreview.this.connector.decodeState = CameraConnector.State.STOPPED;
                            }
                            ScannerPreview.this.lastDecodedFrame = clone;
                            ScannerPreview.this.lastDecodedWidth = width;
                            ScannerPreview.this.lastDecodedHeight = height;
                            if (ScannerPreview.this.container != null) {
                                Display display = ScannerPreview.this.container.getDisplay();
                                if (display != null) {
                                    ScannerPreview.this.lastDecodedRotation = display.getRotation();
                                }
                            }

                            for (BarcodeScanner.MWResult rawResult : rawResults) {
                                BarcodeScanner.MWBsetDuplicate(rawResult.bytes, rawResult.bytesLength);
                            }

                            // what 3 carries the result list, with the scan time in arg1. If
                            // callbackHandler is null, Message.obtain returns a message with no
                            // target, and it is not sent.
                            Message message = Message.obtain(ScannerPreview.this.callbackHandler, 3, rawResults);
                            if (message != null) {
                                message.arg1 = timeSpent;
                                if (message.getTarget() != null) {
                                    message.sendToTarget();
                                }
                            }
                        } else if (ScannerPreview.this.callbackHandler != null) {
                            // what 4 reports an empty scan. The handler's switch has no case for
                            // it, so it only runs the shared UI step and storeMessageFrame, which
                            // ignores the null obj.
                            Message message = Message.obtain(ScannerPreview.this.callbackHandler, 4);
                            if (message != null && message.getTarget() != null) {
                                message.sendToTarget();
                            }
                        }
                    }

                    // Reached for a null frame and after either message is sent, releasing this
                    // thread's slot.
                    ScannerPreview.this.endDecode();
                }
            })).start();
        }

    }

    /**
     * Shows the message as a toast or logs it, depending on SHOW_CAMERA_DRIVER_ERRORS_AS_TOAST,
     * then tears the scanner down. Any earlier toast is cancelled first, so a new message replaces
     * it instead of queueing.
     */
    private void reportError(String message) {
        if (SolvilioCameraManager.SHOW_CAMERA_DRIVER_ERRORS_AS_TOAST) {
            if (this.toast != null) {
                this.toast.cancel();
            }

            this.toast = Toast.makeText(this.connector.context, message, Toast.LENGTH_LONG);
            this.toast.show();
        } else {
            Log.e(SolvilioCameraManager.TAG, message);
        }

        // The teardown is posted to the main looper 100 ms later, so it runs on the UI thread even
        // when called from a camera callback. It ends decoding, removes all views and closes the
        // driver.
        android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ScannerPreview.this.connector.finishDecoding();
                ScannerPreview.this.releaseViews();
                ScannerPreview.this.connector.cameraManager.closeDriver();
            }
        }, 100L);
    }

    /**
     * frameLocked is set on the first call whatever the message holds, so only that first message
     * can be stored. A non-null obj is taken as a frame byte array, with width in arg1 and height
     * in arg2 as in what 1 messages.
     */
    private void storeMessageFrame(Message message, int type) {
        if (!this.frameLocked) {
            this.frameLocked = true;
            if (message.obj != null) {
                this.lastFrame = (byte[]) message.obj;
                this.lastFrameWidth = message.arg1;
                this.lastFrameHeight = message.arg2;
                if (this.container != null) {
                    Display display = this.container.getDisplay();
                    if (display != null) {
                        this.lastRotation = display.getRotation();
                    }
                }
            }

        }
    }

    /**
     * Rotation of the default display in quarter turns, 0 to 3; used by the constructor's default
     * resolution and by rotateRect.
     */
    private int getDisplayRotation() {
        return this.windowManager.getDefaultDisplay().getRotation();
    }

    /**
     * Must run exactly once for each thread decodeFrame starts, or the count of running decodes
     * drifts from the cap.
     */
    private void endDecode() {
        synchronized (this.decodeLock) {
            --this.activeDecodes;
        }
    }

    /**
     * Creates callbackHandler if needed. With attach, it sets the preview size, opens the driver,
     * reads the zoom limit and camera orientation and configures the engine to match. Without
     * attach, it only restarts the preview.
     */
    private void openCamera(boolean attach) {
        if (this.callbackHandler == null) {
            // Handler(Callback) binds to the calling thread's looper; both callers run openCamera
            // inside UI-thread runnables, so frame and result messages are handled on the main
            // thread. Returning false lets the handler's own handleMessage run as well.
            this.callbackHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    // Every message, frame or result, makes the content layout visible if it was
                    // INVISIBLE and hides the spinner, ending the loading state that showScanner
                    // sets when it reuses views.
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ScannerPreview.this.contentLayout != null && ScannerPreview.this.contentLayout.getVisibility() == 4) {
                                ScannerPreview.this.contentLayout.setVisibility(0);
                            }

                            if (ScannerPreview.this.loadingSpinner != null && ScannerPreview.this.loadingSpinner.getVisibility() == 0) {
                                ScannerPreview.this.loadingSpinner.setVisibility(8);
                            }

                        }
                    });
                    ScannerPreview.this.storeMessageFrame(message, 1);
                    switch(message.what) {
                        case 1:
                            ScannerPreview.this.decodeFrame((byte[]) message.obj, message.arg1, message.arg2);
                            break;
                        case 3:
                            // Set again on the UI thread before the results are processed, so a
                            // frame handled meanwhile cannot start a new scan.
                            ScannerPreview.this.connector.decodeState = CameraConnector.State.STOPPED;
                            ScannerPreview.this.connector.processLiveResults((ArrayList)message.obj, message.arg1);
                    }

                    return false;
                }
            });
        }

        if (attach) {
            try {
                // Preview size choice: bit512Enabled picks QHD, otherwise bit32Enabled picks FHD,
                // otherwise HD; it is set before openDriver opens the camera.
                if (this.connector.bit512Enabled) {
                    this.connector.cameraManager.setDesiredPreviewSize(CameraPreviewResolution.QHD);
                } else if (this.connector.bit32Enabled) {
                    this.connector.cameraManager.setDesiredPreviewSize(CameraPreviewResolution.FHD);
                } else {
                    this.connector.cameraManager.setDesiredPreviewSize(CameraPreviewResolution.HD);
                }

                // Opening finishes through the callback: onOpened calls refreshDisplay, which
                // starts the preview, and a failure goes to reportError, which tears everything
                // down.
                this.connector.cameraManager.openDriver(this.textureView, new SolvilioCameraManager.CameraStateCallback() {
                    @Override
                    public void onOpened() {
                        ScannerPreview.this.refreshDisplay();
                    }

                    @Override
                    public void onFailedToOpen(RuntimeException exception) {
                        ScannerPreview.this.reportError(exception.getMessage());
                    }
                });
                // -1 marks a maximum not yet read. The first value read is cached on the connector
                // and reused on later openings.
                if (this.connector.lastMaxZoom == -1) {
                    this.connector.lastMaxZoom = this.connector.cameraManager.getMaxZoom();
                }

                // Zoom values put no zoom at 100 (applyZoom level 0 sets 100), so a maximum of 100
                // or less hides the zoom button; otherwise it is shown only if enabled.
                if (this.connector.lastMaxZoom <= 100) {
                    if (this.zoomButton != null) {
                        this.zoomButton.setVisibility(8);
                    }
                } else if (this.connector.zoomButtonEnabled && this.zoomButton != null) {
                    this.zoomButton.setVisibility(0);
                }

                // rotated180 is reset on each opening and set only when the sensor orientation of
                // camera id 1 (USE_FRONT_CAMERA) or id 0 is 270. The flag value passed to
                // MWBenableFlag differs between the two cases.
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                this.connector.rotated180 = false;
                Camera.getCameraInfo(SolvilioCameraManager.USE_FRONT_CAMERA ? 1 : 0, cameraInfo);
                if (cameraInfo.orientation == 270) {
                    BarcodeScanner.MWBenableFlag(0, 24);
                    this.connector.rotated180 = true;
                } else {
                    BarcodeScanner.MWBenableFlag(0, 16);
                }
            } catch (RuntimeException e) {
                this.reportError(e.getMessage());
            }
        } else {
            this.startPreview();
        }

    }

    /**
     * Maps an ROI given as left, top, width, height in percent to the display rotation. The
     * returned RectF holds width and height in right and bottom, swapped at rotations 0 and 2.
     * E.g. (10, 20, 30, 40) becomes (20, 60, 40, 30) at 0, (40, 10, 40, 30) at 2 and (60, 40, 30,
     * 40) at 3, and stays unchanged at 1.
     */
    private RectF rotateRect(float left, float top, float width, float height) {
        RectF result = null;
        switch(this.getDisplayRotation()) {
            case 0:
                result = new RectF(top, 100.0F - (left + width), height, width);
                break;
            case 1:
            default:
                result = new RectF(left, top, width, height);
                break;
            case 2:
                result = new RectF(100.0F - (top + height), left, height, width);
                break;
            case 3:
                result = new RectF(100.0F - (left + width), 100.0F - (top + height), width, height);
        }

        return result;
    }

    /**
     * Finds the part of the previewResolution frame that stays visible when the frame is scaled to
     * cover the container. The container size is used if there is one, else the display metrics,
     * and the result is in frame pixels.
     */
    private Rect computePreviewRect() {
        float deviceWidth;
        float deviceHeight;
        if (this.container == null) {
            Point windowSize = new Point(this.displayMetrics.widthPixels, this.displayMetrics.heightPixels);
            deviceWidth = (float)windowSize.x;
            deviceHeight = (float)windowSize.y;
        } else {
            deviceWidth = (float)this.container.getWidth();
            deviceHeight = (float)this.container.getHeight();
        }

        float actualRatio = deviceWidth / deviceHeight;
        float wantedRatio = (float)this.connector.previewResolution.x / (float)this.connector.previewResolution.y;
        int margin = 0;
        Rect previewRect = new Rect(0, 0, (int)this.connector.previewResolution.x, (int)this.connector.previewResolution.y);
        float ratio;
        float fw;
        float fh;
        float w;
        // When the ratios match exactly, the whole frame is returned. If both container sides are
        // 0, the ratio is NaN, neither comparison holds, and the whole frame is returned too.
        if (actualRatio != wantedRatio) {
            // A container wider than the frame: the frame is scaled to the container width and
            // rows are cropped equally top and bottom. left stays 0 because margin is still 0 when
            // it is assigned.
            if (actualRatio > wantedRatio) {
                w = deviceWidth / (float)this.connector.previewResolution.x;
                fh = w * (float)this.connector.previewResolution.y;
                ratio = (fh - deviceHeight) / fh;
                previewRect.left = margin;
                margin = Math.round(ratio / 2.0F * (float)this.connector.previewResolution.y);
                previewRect.top = margin;
                previewRect.right = (int)this.connector.previewResolution.x;
                previewRect.bottom = Math.round(margin + (1.0F - ratio) * (float)this.connector.previewResolution.y);
            } else if (actualRatio < wantedRatio) {
                // A narrower container crops columns. E.g. frame 720x1280 in a 1080x2340
                // container: scale 2340/1280 = 1.828, scaled width 1316.25, cropped share 0.1795.
                // That gives margin round(0.0897 * 720) = 65 and right round(65 + 0.8205 * 720) =
                // 656, so the rect is (65, 0, 656, 1280).
                w = deviceHeight / (float)this.connector.previewResolution.y;
                fw = w * (float)this.connector.previewResolution.x;
                ratio = (fw - deviceWidth) / fw;
                margin = Math.round(ratio / 2.0F * (float)this.connector.previewResolution.x);
                previewRect.left = margin;
                previewRect.top = 0;
                previewRect.right = Math.round(margin + (1.0F - ratio) * (float)this.connector.previewResolution.x);
                previewRect.bottom = (int)this.connector.previewResolution.y;
            }
        }

        return previewRect;
    }

    /**
     * The bar counts down, showing max minus elapsed; e.g. with max 3000, four ticks leave it at
     * 2000.
     */
    private void advanceProgress() {
        this.progressValue += 250;
        if (this.progressBar != null) {
            this.progressBar.setProgress(this.progressBar.getMax() - this.progressValue);
        }

    }

    /**
     * LayoutTask reads measured sizes and changes view params, so it runs on the UI thread.
     */
    private void scheduleLayout() {
        ThreadUtils.runOnUiThread(new LayoutTask(this));
    }

    /**
     * decodeState takes previewState, so decoding resumes only if the preview state allows it. The
     * next frame goes to callbackHandler as what 1, and zoom is reapplied without animation so the
     * connector's zoomLevel carries over to the restarted preview.
     */
    private void startPreview() {
        try {
            this.connector.cameraManager.startPreview();
            this.connector.decodeState = this.connector.previewState;
            this.connector.cameraManager.requestPreviewFrame(this.callbackHandler, 1);
            this.applyZoom(false);
        } catch (RuntimeException e) {
            this.reportError(e.getMessage());
        }

    }

    /**
     * The first tick runs at once on the caller's thread; ProgressTicker then posts itself on
     * progressHandler every 250 ms.
     */
    private void startProgress() {
        this.progressHandler = new Handler();
        this.progressTask = new ProgressTicker(this);
        this.progressTask.run();
    }

    /**
     * Starts scanning on the UI thread, but only with the CAMERA permission granted; without it
     * nothing happens and no error is reported.
     */
    private void showScanner() {
        if (this.connector.context.getPackageManager().checkPermission("android.permission.CAMERA", this.connector.context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            this.connector.overlayView.setPaused(false);
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The first start builds the view tree. Later starts reuse it: they show the
                    // spinner, keep the content INVISIBLE until the next frame message arrives,
                    // and restart the preview without reopening the driver.
                    if (ScannerPreview.this.rootLayout == null) {
                        ScannerPreview.this.rootLayout = new RelativeLayout(ScannerPreview.this.connector.context);
                        ScannerPreview.this.container.addView(ScannerPreview.this.rootLayout);
                        if (ScannerPreview.this.contentLayout == null) {
                            ScannerPreview.this.contentLayout = new RelativeLayout(ScannerPreview.this.connector.context);
                        }

                        if (ScannerPreview.this.scrollView == null) {
                            ScannerPreview.this.scrollView = new ScrollView(ScannerPreview.this.connector.context);
                            ScannerPreview.this.scrollView.setClipToPadding(true);
                            ScannerPreview.this.scrollView.setFillViewport(true);
                            ScannerPreview.this.scrollView.setVerticalScrollBarEnabled(false);
                            // Consuming every touch stops the user from scrolling; only ScrollTask
                            // moves the view, to centre the oversized preview.
                            ScannerPreview.this.scrollView.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View view, MotionEvent motionEvent) {
                                    return true;
                                }
                            });
                            ScannerPreview.this.scrollView.addView(ScannerPreview.this.contentLayout);
                            ScannerPreview.this.rootLayout.addView(ScannerPreview.this.scrollView);
                        }

                        if (ScannerPreview.this.textureView == null) {
                            ScannerPreview.this.textureView = new TextureView(ScannerPreview.this.connector.context);
                            // The camera opens only after onSurfaceTextureAvailable fires for this
                            // texture view.
                            ScannerPreview.this.textureView.setSurfaceTextureListener(ScannerPreview.this);
                            ScannerPreview.this.contentLayout.addView(ScannerPreview.this.textureView);
                        }

                        if (ScannerPreview.this.loadingSpinner == null) {
                            ScannerPreview.this.loadingSpinner = new ProgressBar(ScannerPreview.this.connector.context);
                            // WRAP_CONTENT in both directions and centred in the parent (-1 is
                            // RelativeLayout.TRUE); the spinner is added to rootLayout above the
                            // scroll view.
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-2, -2);
                            params.addRule(13, -1);
                            ScannerPreview.this.loadingSpinner.setLayoutParams(params);
                            ScannerPreview.this.loadingSpinner.setVisibility(0);
                            ScannerPreview.this.rootLayout.addView(ScannerPreview.this.loadingSpinner);
                            ScannerPreview.this.rootLayout.bringChildToFront(ScannerPreview.this.loadingSpinner);
                        }

                        if (MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_LEGACY) {
                            if (ScannerPreview.this.connector.torchButtonEnabled) {
                                // Legacy buttons are 50 dp squares on contentLayout. Flash and
                                // close both start at the top right and zoom at the top left.
                                // LayoutTask then sets margins that move them into the visible
                                // area, with the close button going to the bottom.
                                int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0F, ScannerPreview.this.displayMetrics);
                                ScannerPreview.this.flashButton = new ImageButton(ScannerPreview.this.connector.context);
                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(height, height);
                                params.addRule(11);
                                params.addRule(10);
                                ScannerPreview.this.flashButton.setImageResource(R.drawable.flashbuttonoff);
                                ScannerPreview.this.flashButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                ScannerPreview.this.flashButton.setBackgroundColor(0);
                                if (ScannerPreview.this.flashButton != null) {
                                    ScannerPreview.this.flashButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ScannerPreview.this.toggleTorch();
                                        }
                                    });
                                }

                                ScannerPreview.this.contentLayout.addView(ScannerPreview.this.flashButton, params);
                                ScannerPreview.this.contentLayout.bringChildToFront(ScannerPreview.this.flashButton);
                            }

                            if (ScannerPreview.this.connector.zoomButtonEnabled) {
                                int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0F, ScannerPreview.this.displayMetrics);
                                ScannerPreview.this.zoomButton = new ImageButton(ScannerPreview.this.connector.context);
                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(height, height);
                                params.addRule(9);
                                params.addRule(10);
                                ScannerPreview.this.zoomButton.setImageResource(R.drawable.zoom);
                                ScannerPreview.this.zoomButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                ScannerPreview.this.zoomButton.setBackgroundColor(0);
                                if (ScannerPreview.this.zoomButton != null) {
                                    ScannerPreview.this.zoomButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ScannerPreview.this.cycleZoom();
                                        }
                                    });
                                }

                                ScannerPreview.this.contentLayout.addView(ScannerPreview.this.zoomButton, params);
                                ScannerPreview.this.contentLayout.bringChildToFront(ScannerPreview.this.zoomButton);
                            }

                            if (ScannerPreview.this.connector.bit128Enabled || ScannerPreview.this.connector.useDialogPreview) {
                                int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0F, ScannerPreview.this.displayMetrics);
                                ScannerPreview.this.closeButton = new ImageButton(ScannerPreview.this.connector.context);
                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(height, height);
                                params.addRule(11);
                                params.addRule(10);
                                ScannerPreview.this.closeButton.setImageResource(R.drawable.close_scanner);
                                ScannerPreview.this.closeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                ScannerPreview.this.closeButton.setBackgroundColor(0);
                                ScannerPreview.this.contentLayout.addView(ScannerPreview.this.closeButton, params);
                                ScannerPreview.this.contentLayout.bringChildToFront(ScannerPreview.this.closeButton);
                            }
                        } else {
                            if (ScannerPreview.this.scannerView != null && ScannerPreview.this.scannerView.getParent() != null) {
                                ((ViewGroup)ScannerPreview.this.scannerView.getParent()).removeView(ScannerPreview.this.scannerView);
                            }

                            // Any earlier scanner view is detached first, then a new one is
                            // inflated on each build: the full layout for dialog preview and the
                            // partial one otherwise.
                            ScannerPreview.this.scannerView = (RelativeLayout)LayoutInflater.from(ScannerPreview.this.connector.context).inflate(ScannerPreview.this.connector.useDialogPreview ? R.layout.cmb_scanner_view : R.layout.cmb_scanner_partial_view, null);
                            ScannerPreview.this.contentLayout.addView(ScannerPreview.this.scannerView);
                            ScannerPreview.this.contentLayout.bringChildToFront(ScannerPreview.this.scannerView);
                            // The buttons and progress bar are found by tag in the inflated
                            // layout. Any of them may be null, hence the checks below, and
                            // disabled buttons are hidden rather than removed.
                            ScannerPreview.this.zoomButton = (ImageButton)ScannerPreview.this.scannerView.findViewWithTag("1110");
                            ScannerPreview.this.flashButton = (ImageButton)ScannerPreview.this.scannerView.findViewWithTag("1111");
                            ScannerPreview.this.closeButton = (ImageButton)ScannerPreview.this.scannerView.findViewWithTag("1112");
                            ScannerPreview.this.progressBar = (ProgressBar)ScannerPreview.this.scannerView.findViewWithTag("1116");
                            if (ScannerPreview.this.zoomButton != null) {
                                if (!ScannerPreview.this.connector.zoomButtonEnabled) {
                                    ScannerPreview.this.zoomButton.setVisibility(8);
                                } else {
                                    ScannerPreview.this.zoomButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ScannerPreview.this.cycleZoom();
                                        }
                                    });
                                }
                            }

                            if (ScannerPreview.this.flashButton != null) {
                                if (!ScannerPreview.this.connector.torchButtonEnabled) {
                                    ScannerPreview.this.flashButton.setVisibility(8);
                                } else {
                                    ScannerPreview.this.flashButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ScannerPreview.this.toggleTorch();
                                        }
                                    });
                                }
                            }

                            // The close button is kept only for bit128Enabled or useDialogPreview,
                            // the same rule the legacy branch uses to create one.
                            if (ScannerPreview.this.closeButton != null && !ScannerPreview.this.connector.bit128Enabled && !ScannerPreview.this.connector.useDialogPreview) {
                                ScannerPreview.this.closeButton.setVisibility(8);
                            }
                        }

                        // topOverlay comes from setTopOverlay. It is taken off any earlier parent
                        // first, because a view that already has a parent cannot be added again.
                        // It is then placed as a 70 dp square at the top centre, which LayoutTask
                        // moves down.
                        if (ScannerPreview.this.topOverlay != null) {
                            if (ScannerPreview.this.topOverlay.getParent() != null) {
                                ((RelativeLayout)ScannerPreview.this.topOverlay.getParent()).removeView(ScannerPreview.this.topOverlay);
                            }

                            int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70.0F, ScannerPreview.this.displayMetrics);
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(height, height);
                            params.addRule(10);
                            params.addRule(14);
                            ScannerPreview.this.contentLayout.addView(ScannerPreview.this.topOverlay, params);
                            ScannerPreview.this.contentLayout.bringChildToFront(ScannerPreview.this.topOverlay);
                        }

                        // The layout is scheduled now; the camera opens later from
                        // onSurfaceTextureAvailable.
                        ScannerPreview.this.scheduleLayout();
                        ScannerPreview.this.rootLayout.setVisibility(0);
                    } else {
                        ScannerPreview.this.scheduleLayout();
                        ScannerPreview.this.loadingSpinner.setVisibility(0);
                        ScannerPreview.this.contentLayout.setVisibility(4);
                        // For cameraType 1 without keepPreviewOpen the root stays GONE, as in
                        // onSurfaceTextureAvailable.
                        if (ScannerPreview.this.connector.cameraType == 1 && !ScannerPreview.this.connector.keepPreviewOpen) {
                            ScannerPreview.this.rootLayout.setVisibility(8);
                        } else {
                            ScannerPreview.this.rootLayout.setVisibility(0);
                        }

                        ScannerPreview.this.openCamera(false);
                    }

                    // Registered on every start and removed in resetScanner, so container resizes
                    // reach layoutListener only between those calls.
                    ScannerPreview.this.container.addOnLayoutChangeListener(ScannerPreview.this.layoutListener);
                }
            });
        }

    }

    /**
     * Cancels the pending tick and drops both references; an exception here is ignored rather than
     * passed to the caller.
     */
    private void stopProgress() {
        try {
            if (this.progressHandler != null && this.progressTask != null) {
                this.progressHandler.removeCallbacks(this.progressTask);
            }

            this.progressHandler = null;
            this.progressTask = null;
        } catch (Exception e) {
        }

    }

    /**
     * Stops scanning on the UI thread. Decoding is stopped, zoom goes back to level 0, the torch
     * is turned off, frames are sent nowhere and the layout listener is removed. If the views
     * exist, the overlay is removed, zoom is animated back, the preview stops, and the views are
     * released or hidden.
     */
    private void resetScanner() {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ScannerPreview.this.connector.decodeState = CameraConnector.State.STOPPED;
                ScannerPreview.this.connector.zoomLevel = 0;
                ScannerPreview.this.setTorch(false);
                // Frame requests go to a new Handler with no callback, so a frame still arriving
                // is dropped instead of reaching callbackHandler.
                ScannerPreview.this.connector.cameraManager.requestPreviewFrame(new Handler(), 1);
                if (ScannerPreview.this.container != null) {
                    ScannerPreview.this.container.removeOnLayoutChangeListener(ScannerPreview.this.layoutListener);
                }

                if (ScannerPreview.this.rootLayout != null) {
                    ScannerPreview.this.connector.overlayView.removeOverlay();
                    // zoomLevel was set to 0 above, so this animates back to zoom 100 before the
                    // preview stops.
                    ScannerPreview.this.applyZoom(true);
                    ScannerPreview.this.connector.cameraManager.stopPreview();
                    // Dialog previews drop their views entirely. Otherwise the views stay built
                    // but hidden, and showScanner reuses them.
                    if (ScannerPreview.this.connector.useDialogPreview) {
                        ScannerPreview.this.releaseViews();
                    } else {
                        ScannerPreview.this.rootLayout.setVisibility(8);
                    }

                    // With the handler null, the next openCamera creates a fresh one, and result
                    // messages obtained meanwhile have no target.
                    ScannerPreview.this.callbackHandler = null;
                    // A timeout of 0 hides the progress bar and cancels any countdown.
                    ScannerPreview.this.showProgress(0);
                }

            }
        });
    }

    private void toggleTorch() {
        this.torchOn = !this.torchOn;
        this.updateTorchButton();
    }

    /**
     * Cycles zoomLevel through 0, 1, 2 and back to 0, applying each step with animation.
     */
    private void cycleZoom() {
        ++this.connector.zoomLevel;
        if (this.connector.zoomLevel > 2) {
            this.connector.zoomLevel = 0;
        }

        this.applyZoom(true);
    }

    /**
     * Toggles only when the state differs, so the icon and camera change once per real change.
     */
    public void setTorch(boolean state) {
        if (this.torchOn != state) {
            this.toggleTorch();
        }

    }

    /**
     * Calls updateMaxZoom before reading the connector's zoom steps. Level 0 sets 100, and levels
     * 1 and 2 use preferredZoomStep and maxZoomStep only if they are at least 100; otherwise the
     * camera zoom is left as it was, though the icon still updates. Level 2 shows the zoom-out
     * icon, and any other level changes nothing.
     */
    public void applyZoom(boolean animate) {
        this.connector.updateMaxZoom();
        switch(this.connector.zoomLevel) {
            case 0:
                this.connector.cameraManager.setZoom(100, animate);
                if (this.zoomButton != null) {
                    this.zoomButton.setImageResource(R.drawable.zoom);
                }
                break;
            case 1:
                if (this.connector.preferredZoomStep >= 100) {
                    this.connector.cameraManager.setZoom(this.connector.preferredZoomStep, animate);
                }

                if (this.zoomButton != null) {
                    this.zoomButton.setImageResource(R.drawable.zoom);
                }
                break;
            case 2:
                if (this.connector.maxZoomStep >= 100) {
                    this.connector.cameraManager.setZoom(this.connector.maxZoomStep, animate);
                }

                if (this.zoomButton != null) {
                    this.zoomButton.setImageResource(R.drawable.zoom_out);
                }
        }

    }

    public void stopScanning() {
        this.resetScanner();
    }

    /**
     * Returns the visible part of the preview frame as [left, right, top, bottom], an order unlike
     * Rect's. connector.roiBounds, applyRegion and getRoiPercent all use this layout.
     */
    public int[] getPreviewBounds() {
        int[] resultBounds = new int[4];
        Rect rect = this.computePreviewRect();
        resultBounds[0] = rect.left;
        resultBounds[1] = rect.right;
        resultBounds[2] = rect.top;
        resultBounds[3] = rect.bottom;
        return resultBounds;
    }

    /**
     * Gives three views of the ROI, all in [left, right, top, bottom] order. With percentage it
     * returns the roiPercentRect fields; with useCustomRect it returns visibleRect in pixels.
     * Otherwise it converts the percentages to preview-frame pixels, refreshing roiBounds as a
     * side effect.
     */
    public int[] getRoiPercent(boolean percentage) {
        if (percentage) {
            return new int[]{this.connector.roiPercentRect.left, this.connector.roiPercentRect.right, this.connector.roiPercentRect.top, this.connector.roiPercentRect.bottom};
        } else if (this.useCustomRect) {
            return new int[]{this.connector.visibleRect.left, this.connector.visibleRect.right, this.connector.visibleRect.top, this.connector.visibleRect.bottom};
        } else {
            int[] bounds = this.connector.roiBounds = this.getPreviewBounds();
            RectF regionRect = new RectF();
            // The right and bottom percentages are extents added to left and top. E.g. bounds [65,
            // 656, 0, 1280] with left 10, right 80, top 20, bottom 60 give left 65 + 59.1 = 124.1
            // and right 472.8 + 124.1 = 596.9, so the result is [124, 597, 256, 1024].
            float roiWidth = (float)(bounds[1] - bounds[0]);
            float roiHeight = (float)(bounds[3] - bounds[2]);
            regionRect.left = (float)bounds[0] + (float)this.connector.roiPercentRect.left / 100.0F * roiWidth;
            regionRect.right = (float)this.connector.roiPercentRect.right / 100.0F * roiWidth + regionRect.left;
            regionRect.top = (float)bounds[2] + (float)this.connector.roiPercentRect.top / 100.0F * roiHeight;
            regionRect.bottom = (float)this.connector.roiPercentRect.bottom / 100.0F * roiHeight + regionRect.top;
            return new int[]{Math.round(regionRect.left), Math.round(regionRect.right), Math.round(regionRect.top), Math.round(regionRect.bottom)};
        }
    }

    /**
     * Falls back to the latest frame when nothing has decoded yet; any rendering exception yields
     * null.
     */
    public Bitmap renderLastDecoded() {
        if (this.lastDecodedFrame != null) {
            try {
                return this.connector.cameraManager.renderCroppedGreyscaleBitmap(this.lastDecodedFrame, this.lastDecodedWidth, this.lastDecodedHeight);
            } catch (Exception e) {
                return null;
            }
        } else {
            return this.renderLastFrame();
        }
    }

    public Bitmap renderLastFrame() {
        if (this.lastFrame != null) {
            try {
                return this.connector.cameraManager.renderCroppedGreyscaleBitmap(this.lastFrame, this.lastFrameWidth, this.lastFrameHeight);
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Sets the engine's global options: direction, the same default rect for each of the seventeen
     * codes that scanFlags holds, the connector's active codes, and result type 2, which
     * decodeFrame checks and decodeStillImage relies on.
     */
    public void configureScanner() {
        BarcodeScanner.MWBsetDirection(3);
        Rect rect = new Rect(2, 2, 96, 96);
        BarcodeScanner.MWBsetScanningRect(256, rect);
        BarcodeScanner.MWBsetScanningRect(8, rect);
        BarcodeScanner.MWBsetScanningRect(512, rect);
        BarcodeScanner.MWBsetScanningRect(32, rect);
        BarcodeScanner.MWBsetScanningRect(128, rect);
        BarcodeScanner.MWBsetScanningRect(2, rect);
        BarcodeScanner.MWBsetScanningRect(16, rect);
        BarcodeScanner.MWBsetScanningRect(64, rect);
        BarcodeScanner.MWBsetScanningRect(1, rect);
        BarcodeScanner.MWBsetScanningRect(4, rect);
        BarcodeScanner.MWBsetScanningRect(1024, rect);
        BarcodeScanner.MWBsetScanningRect(2048, rect);
        BarcodeScanner.MWBsetScanningRect(4096, rect);
        BarcodeScanner.MWBsetScanningRect(8192, rect);
        BarcodeScanner.MWBsetScanningRect(16384, rect);
        BarcodeScanner.MWBsetScanningRect(32768, rect);
        BarcodeScanner.MWBsetScanningRect(65536, rect);
        this.connector.settingsHandler.applyActiveCodes(false);
        BarcodeScanner.MWBsetParam(4, 16, 0);
        BarcodeScanner.MWBsetResultType(2);
    }

    /**
     * timeout is in milliseconds, since ProgressTicker adds 250 for each 250 ms tick, and 0 hides
     * the bar. Without a progressBar, the call only stops a running countdown.
     */
    public void showProgress(int timeout) {
        if (this.progressHandler != null) {
            this.stopProgress();
        }

        if (this.progressBar != null) {
            if (timeout == 0) {
                this.progressBar.setVisibility(8);
            } else {
                this.progressBar.setVisibility(0);
                this.progressValue = 0;
                this.progressBar.setMax(timeout);
                this.startProgress();
            }

        }
    }

    /**
     * Detaches children from the inside out, clears the layout, button and texture view
     * references, then removes rootLayout from its parent. With rootLayout null, the next
     * showScanner rebuilds the tree, and LayoutTask, ScrollTask and updateScanRect do nothing
     * meanwhile.
     */
    public void releaseViews() {
        if (this.contentLayout != null) {
            this.contentLayout.removeAllViews();
        }

        if (this.scrollView != null) {
            this.scrollView.removeView(this.contentLayout);
        }

        if (this.rootLayout != null) {
            this.rootLayout.removeAllViews();
        }

        this.flashButton = null;
        this.zoomButton = null;
        this.closeButton = null;
        this.scannerView = null;
        this.topOverlay = null;
        this.textureView = null;
        this.contentLayout = null;
        this.scrollView = null;
        this.loadingSpinner = null;
        if (this.rootLayout != null && this.rootLayout.getParent() != null) {
            ((ViewGroup)this.rootLayout.getParent()).removeView(this.rootLayout);
        }

        this.rootLayout = null;
    }

    /**
     * Decodes a compressed image on the caller's thread and always reports through
     * processBatchResults. An empty list is sent when nothing is found, with time 0 if the image
     * could not be converted.
     */
    public void decodeStillImage(byte[] rawData, int dataSize) {
        ImageBuffer image = this.toGreyscaleFrame(rawData, dataSize);
        if (image != null) {
            if (image.getPixels() != null) {
                this.lastFrame = image.getPixels();
                this.lastFrameWidth = image.getWidth();
                this.lastFrameHeight = image.getHeight();
                // Still images are stored with rotation 1 instead of the display's current
                // rotation.
                this.lastRotation = 1;
            }

            // Each code's scanning rect is widened to the whole image, replacing the live-preview
            // rects until updateScanRect runs again.
            for (int flag : this.scanFlags) {
                BarcodeScanner.MWBsetScanningRect(flag, 0.0F, 0.0F, 100.0F, 100.0F);
            }

            int resultTime = 0;
            byte[] decodeResult = null;
            int i;
            // With at most one result wanted, levels 1 to 5 are tried in turn, so resultTime
            // covers only the last attempt. With more results wanted, a single pass is made at
            // level 4.
            if (this.connector.maxResultCount <= 1) {
                // try increasing effort levels until something is found
                for(i = 1; i <= 5; ++i) {
                    BarcodeScanner.MWBsetLevel(i);
                    long startTime = System.currentTimeMillis();
                    decodeResult = BarcodeScanner.MWBscanGrayscaleImage(image.getPixels(), image.getWidth(), image.getHeight());
                    long endTime = System.currentTimeMillis();
                    resultTime = (int)(endTime - startTime);
                    if (decodeResult != null) {
                        break;
                    }
                }
            } else {
                BarcodeScanner.MWBsetLevel(4);
                long startTime = System.currentTimeMillis();
                decodeResult = BarcodeScanner.MWBscanGrayscaleImage(image.getPixels(), image.getWidth(), image.getHeight());
                long endTime = System.currentTimeMillis();
                resultTime = (int)(endTime - startTime);
            }

            // The level is set back to connector.batchLimit afterwards, so the live preview does
            // not keep the level used for this image.
            BarcodeScanner.MWBsetLevel(this.connector.batchLimit);
            if (decodeResult != null) {
                BarcodeScanner.MWResults groupResults = new BarcodeScanner.MWResults(decodeResult);
                if (groupResults.count > 0) {
                    if (image.getPixels() != null) {
                        this.lastDecodedFrame = image.getPixels();
                        this.lastDecodedWidth = image.getWidth();
                        this.lastDecodedHeight = image.getHeight();
                        this.lastDecodedRotation = 1;
                    }

                    ArrayList<BarcodeScanner.MWResult> filteredResults = new ArrayList<>();

                    for(i = 0; i < groupResults.count; ++i) {
                        filteredResults.add(groupResults.getResult(i));
                    }

                    this.connector.processBatchResults(filteredResults, resultTime);
                } else {
                    this.connector.processBatchResults(new ArrayList<BarcodeScanner.MWResult>(), resultTime);
                }
            } else {
                this.connector.processBatchResults(new ArrayList<BarcodeScanner.MWResult>(), resultTime);
            }
        } else {
            this.connector.processBatchResults(new ArrayList<BarcodeScanner.MWResult>(), 0);
        }

    }

    /**
     * Rewrites the engine's scanning rects, and the target rect, from roiPercentRect. First it
     * measures how the visible scroll view window sits on the larger texture view: the overflow
     * fraction cut off on each side and the visible fraction. Then it rotates the ROI to the
     * display and maps it into texture-view percent. It does nothing before the views are built.
     */
    public void updateScanRect() {
        if (this.rootLayout != null) {
            // E.g. a 1316x2340 texture in a 1080x2340 scroll view gives widthOverflow 118/1316 =
            // 0.0897, heightOverflow 0, widthRatio 0.821 and heightRatio 1.
            float widthOverflow = ((float)this.textureView.getWidth() - (float)this.scrollView.getWidth()) / 2.0F / (float)this.textureView.getWidth();
            float heightOverflow = ((float)this.textureView.getHeight() - (float)this.scrollView.getHeight()) / 2.0F / (float)this.textureView.getHeight();
            float widthRatio = (float)this.scrollView.getWidth() / (float)this.textureView.getWidth();
            float heightRatio = (float)this.scrollView.getHeight() / (float)this.textureView.getHeight();
            float tempValue;
            // A texture taller than wide has the horizontal and vertical pairs swapped; in the
            // example, heightOverflow becomes 0.0897 and heightRatio 0.821.
            if (this.textureView.getWidth() < this.textureView.getHeight()) {
                tempValue = widthOverflow;
                widthOverflow = heightOverflow;
                heightOverflow = tempValue;
                tempValue = widthRatio;
                widthRatio = heightRatio;
                heightRatio = tempValue;
            }

            // roiPercentRect's right and bottom are passed as width and height.
            RectF rotatedRect = this.rotateRect((float)this.connector.roiPercentRect.left, (float)this.connector.roiPercentRect.top, (float)this.connector.roiPercentRect.right, (float)this.connector.roiPercentRect.bottom);
            this.scanRect = new Rect(Math.round(rotatedRect.left), Math.round(rotatedRect.top), Math.round(rotatedRect.right), Math.round(rotatedRect.bottom));

            RectF targetRect;
            for(int i = 0; i < this.scanFlags.length; ++i) {
                // Per axis the texture size cancels out. The start becomes percent/100 × visible
                // fraction + overflow, and the extent becomes percent/100 × visible fraction, both
                // scaled back by 100. With the swapped example values, a top of 20 becomes (0.2 ×
                // 0.821 + 0.0897) × 100 ≈ 25.4 and a height of 60 becomes 49.2.
                targetRect = new RectF((float)this.scanRect.left / 100.0F * (this.textureView.getWidth() * widthRatio) / (float)this.textureView.getWidth() + widthOverflow, (float)this.scanRect.top / 100.0F * (this.textureView.getHeight() * heightRatio) / (float)this.textureView.getHeight() + heightOverflow, (float)this.scanRect.right / 100.0F * (this.textureView.getWidth() * widthRatio) / (float)this.textureView.getWidth(), (float)this.scanRect.bottom / 100.0F * (this.textureView.getWidth() * heightRatio) / (float)this.textureView.getWidth());
                BarcodeScanner.MWBsetScanningRect(this.scanFlags[i], targetRect.left * 100.0F, targetRect.top * 100.0F, targetRect.right * 100.0F, targetRect.bottom * 100.0F);
            }

            // With customRoiEnabled a separate target rect is set. roiCornerStyle takes
            // roiCenterX/Y and roiWidth/Height; otherwise a 1 × 1 percent rect at the centre is
            // used. If roiCornerStyle is on and all four values are zero, the target rect is
            // zeroed instead.
            if (this.connector.customRoiEnabled) {
                if (this.connector.roiCenterX != 0 || this.connector.roiCenterY != 0 || this.connector.roiWidth != 0 || this.connector.roiHeight != 0 || !this.connector.roiCornerStyle) {
                    float roiXc = 50.0F;
                    float roiYc = 50.0F;
                    float roiWidth = 1.0F;
                    float roiHeight = 1.0F;
                    if (this.connector.roiCornerStyle) {
                        roiXc = (float)this.connector.roiCenterX;
                        roiYc = (float)this.connector.roiCenterY;
                        roiWidth = (float)this.connector.roiWidth;
                        roiHeight = (float)this.connector.roiHeight;
                    }

                    float roiLeft = roiXc - roiWidth / 2.0F;
                    float roiTop = roiYc - roiHeight / 2.0F;
                    // The rect is clipped to 0..100. Centre 95 with width 20 gives left 85 and
                    // width 15. Centre 5 with width 20 gives left -5 and width 15, and left is
                    // then set to 0.
                    if (roiLeft >= 0.0F) {
                        if (roiLeft + roiWidth > 100.0F) {
                            roiWidth = 100.0F - roiLeft;
                        }
                    } else {
                        roiWidth += roiLeft;
                    }

                    if (roiTop >= 0.0F) {
                        if (roiTop + roiHeight > 100.0F) {
                            roiHeight = 100.0F - roiTop;
                        }
                    } else {
                        roiHeight += roiTop;
                    }

                    if (roiLeft < 0.0F) {
                        roiLeft = 0.0F;
                    }

                    if (roiTop < 0.0F) {
                        roiTop = 0.0F;
                    }

                    rotatedRect = this.rotateRect(roiLeft, roiTop, roiWidth, roiHeight);
                    targetRect = new RectF((float)rotatedRect.left / 100.0F * (this.textureView.getWidth() * widthRatio) / (float)this.textureView.getWidth() + widthOverflow, (float)rotatedRect.top / 100.0F * (this.textureView.getHeight() * heightRatio) / (float)this.textureView.getHeight() + heightOverflow, (float)rotatedRect.right / 100.0F * (this.textureView.getWidth() * widthRatio) / (float)this.textureView.getWidth(), (float)rotatedRect.bottom / 100.0F * (this.textureView.getWidth() * heightRatio) / (float)this.textureView.getWidth());
                    BarcodeScanner.MWBsetTargetRect(targetRect.left * 100.0F, targetRect.top * 100.0F, targetRect.right * 100.0F, targetRect.bottom * 100.0F);
                    return;
                }

                BarcodeScanner.MWBsetTargetRect(0.0F, 0.0F, 0.0F, 0.0F);
            } else {
                BarcodeScanner.MWBsetTargetRect(0.0F, 0.0F, 0.0F, 0.0F);
            }

        }
    }

    /**
     * With store false, this only reapplies the current roiPercentRect through updateScanRect.
     * With store, region is [left, right, top, bottom] in preview-frame pixels, the space of
     * getPreviewBounds, and is kept in visibleRect. fullRegion copies those values into
     * roiPercentRect unchanged, where updateScanRect reads them as percentages.
     */
    public void applyRegion(int[] region, boolean fullRegion, boolean store) {
        if (store) {
            this.scanRect.left = this.connector.visibleRect.left = region[0];
            this.scanRect.right = this.connector.visibleRect.right = region[1];
            this.scanRect.top = this.connector.visibleRect.top = region[2];
            this.scanRect.bottom = this.connector.visibleRect.bottom = region[3];
            this.useCustomRect = !fullRegion;
            if (!fullRegion) {
                // convert the pixel region to percentages of the preview (right/bottom hold width/height)
                int[] displayBounds = this.connector.roiBounds = this.getPreviewBounds();
                float roiWidth = (float)(displayBounds[1] - displayBounds[0]);
                float roiHeight = (float)(displayBounds[3] - displayBounds[2]);
                // The inverse of getRoiPercent. With bounds [65, 656, 0, 1280] and region [124,
                // 597, 256, 1024], left = round(59/591 × 100) = 10, right = round(532/591 × 100) −
                // 10 = 80, top = 20 and bottom = 80 − 20 = 60.
                this.scanRect.left = Math.round(((float)this.connector.visibleRect.left - displayBounds[0]) / roiWidth * 100.0F);
                this.scanRect.right = Math.round(((float)this.connector.visibleRect.right - displayBounds[0]) / roiWidth * 100.0F) - this.scanRect.left;
                this.scanRect.top = Math.round(((float)this.connector.visibleRect.top - displayBounds[2]) / roiHeight * 100.0F);
                this.scanRect.bottom = Math.round(((float)this.connector.visibleRect.bottom - displayBounds[2]) / roiHeight * 100.0F) - this.scanRect.top;
            }

            // A copy, so later edits to scanRect do not change the connector's rect.
            this.connector.roiPercentRect = new Rect(this.scanRect);
        }

        this.updateScanRect();
    }

    /**
     * The camera opens with attach only once the texture's surface exists. rootLayout is expected
     * to be built, since showScanner creates the texture view inside it.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ScannerPreview.this.connector.cameraType == 1 && !ScannerPreview.this.connector.keepPreviewOpen) {
                    ScannerPreview.this.rootLayout.setVisibility(8);
                }

                ScannerPreview.this.openCamera(true);
            }
        });
    }

    /**
     * Returning false tells the TextureView not to release the SurfaceTexture itself; it is
     * released here 200 ms later on this thread's looper.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(final SurfaceTexture surface) {
        android.os.Handler handler = new android.os.Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (surface != null) {
                    surface.release();
                }
            }
        }, 200L);
        return false;
    }

    /**
     * A size change only updates the camera display; container bounds changes go through
     * layoutListener.
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ScannerPreview.this.connector.cameraManager.setCameraDisplay();
            }
        });
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    public void setContainer(ViewGroup aContainer) {
        this.container = aContainer;
    }

    /**
     * Assigned on the UI thread. The overlay is attached only when showScanner first builds the
     * tree, and releaseViews clears it, so it has to be set before the views are built.
     */
    public void setTopOverlay(final RelativeLayout aTopOverlay) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ScannerPreview.this.topOverlay = aTopOverlay;
            }
        });
    }

    public void startCamera() {
        this.showScanner();
    }

    /**
     * Does nothing until the views are built.
     */
    public void setPaused(boolean paused) {
        if (this.rootLayout != null) {
            if (!paused) {
                this.connector.decodeState = CameraConnector.State.STOPPED;
                this.connector.overlayView.setPaused(true);
                if (this.connector.overlayView.isAttached() && this.connector.decodeState == CameraConnector.State.STOPPED) {
                    this.connector.overlayView.removeOverlay();
                }
            } else {
                this.connector.decodeState = CameraConnector.State.PREVIEW;
                this.connector.overlayView.setPaused(false);
                if (!this.connector.overlayView.isAttached() && this.connector.decodeState != CameraConnector.State.STOPPED) {
                    this.connector.overlayView.addOverlay(this.connector.context.getResources().getDisplayMetrics(), this.textureView);
                }

                if (MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_CMB && this.scannerView != null) {
                    this.connector.overlayView.addViewFinderToView(this.scannerView, this.connector.useDialogPreview);
                }
            }

        }
    }

    /**
     * Holds the preview weakly, so a queued tick does not keep it alive. Each run advances 250 ms
     * and posts itself again until progressValue reaches the bar's max or stopProgress has nulled
     * progressHandler; e.g. a max of 3000 takes 12 runs.
     */
    private static class ProgressTicker implements Runnable {
        final WeakReference owner;

        public ProgressTicker(ScannerPreview preview) {
            this.owner = new WeakReference<>(preview);
        }

        @Override
        public void run() {
            ScannerPreview preview = (ScannerPreview)this.owner.get();
            if (preview != null) {
                preview.advanceProgress();
                if (preview.progressValue < preview.progressBar.getMax() && preview.progressHandler != null) {
                    preview.progressHandler.postDelayed(preview.progressTask, 250L);
                }
            }

        }
    }
}
