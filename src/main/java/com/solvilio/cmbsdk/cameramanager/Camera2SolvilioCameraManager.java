/*
 * Runs one camera through the Camera2 API to show a live preview and to pass luminance frames to a
 * caller's Handler. openDriver picks a camera and preview size in configureCamera, then opens the
 * device while holding a semaphore. The device callback then builds one capture session whose
 * repeating request targets both the TextureView surface and an ImageReader. Later settings
 * (torch, zoom, exposure, metering, focus) all edit the one shared request builder, and only while
 * previewing do they reissue it as the repeating request on a background handler thread. A timer
 * re-triggers focus through a cancel-then-start sequence tracked by request tags, and closeDriver
 * tears everything down and resets state so openDriver can run again.
 */
package com.solvilio.cmbsdk.cameramanager;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class Camera2SolvilioCameraManager extends SolvilioCameraManager {

    private final String logTag = Camera2SolvilioCameraManager.class.getSimpleName();

    //The camera2 object
    private final android.hardware.camera2.CameraManager cameraManager;

    //The camera device object
    private CameraDevice cameraDevice;

    //The capture session
    private CameraCaptureSession captureSession;

    //The image reader, responsible for retrieving frames from the camera hardware
    private ImageReader imageReader;

    //The id of the currently selected camera
    private String cameraId;

    //If the flash is available for the current camera
    private boolean torchAvailable;

    //Drawing surfaces
    private TextureView previewTexture;
    private Surface previewSurface;

    //The preview size that best fits the shape and resolution of the destination surface
    private Size previewSize;

    //The dimensions of the selected preview frames
    private int previewWidth, previewHeight;

    /**
     * Looper thread that receives ImageReader frames, device state callbacks and repeating-request
     * callbacks; created lazily by startBackgroundThread and joined in closeDriver.
     */
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    /**
     * Single permit held from just before openCamera until the first device state callback, so
     * closeDriver blocks until an in-flight open has resolved.
     */
    private final Semaphore cameraOpenLock = new Semaphore(1);

    //Set while openCamera holds cameraOpenLock and no device state callback has fired yet
    private volatile boolean cameraOpening = false;

    /**
     * Holds the Y plane of the latest frame; sized width*height in openDriver after
     * configureCamera has chosen the preview size.
     */
    private byte[] frameBuffer = null;
    private Handler frameHandler = null;
    private int frameWhat = 0;

    /**
     * Attached only to focus requests (the cancel capture and the auto-focus repeating request);
     * ordinary repeating requests pass null, so this stops firing once focusing settles.
     */
    private final android.hardware.camera2.CameraCaptureSession.CaptureCallback captureCallback =
            new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    try {
                        // Exceptions are swallowed here, including an unboxing failure if a result
                        // carries no AF state, so a bad result never reaches the camera thread.
                        handleFocusResult(request, result);
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                    boolean isRefocusing = "TAG_FOCUS_CANCEL".equals(request.getTag());
                }
            };

    private CameraDevice.StateCallback stateCallback2;

    // Request responsible for presenting the camera frames in the preview surface.
    private CaptureRequest previewRequest;

    //The camera device capture request builder
    private CaptureRequest.Builder requestBuilder;

    /**
     * True while a TAG_FOCUS_SET repeating request is waiting for the AF scan to finish;
     * handleFocusResult clears it once continuous focus is restored.
     */
    private boolean awaitingFocus = true;

    private float minExposureCompensation = 0;
    private float maxExposureCompensation = 0;
    /**
     * Read from SCALER_AVAILABLE_MAX_DIGITAL_ZOOM in configureCamera and reported by getMaxZoom in
     * hundredths.
     */
    private float maxZoomValue;
    /**
     * Crop region of the first session's default request, kept as the unzoomed baseline that
     * applyZoom restores for a zoom of 100.
     */
    private Rect cropRegion = null;

    private final ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // Called for every frame the reader signals, before the frame is acquired and whether
            // or not it is used.
            PreviewCallbackHandler.updateFrameRate();
            try {
                // acquireLatestImage drops any older queued frame, so with a reader of two images
                // a slow consumer sees the newest frame instead of building a backlog.
                Image image = reader.acquireLatestImage();
                if (image != null) {
                    // Frames that arrive while preview is stopped are closed at once so the
                    // reader's two slots stay free.
                    if (!previewing) {
                        image.close();
                        System.gc();
                        return;
                    }
                    // Plane 0 of YUV_420_888 is the luminance plane, one byte per pixel, which is
                    // all that is copied.
                    ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                    int rowStride = image.getPlanes()[0].getRowStride();
                    int pixelStride = image.getPlanes()[0].getPixelStride();

                    int width = reader.getWidth();
                    int height = reader.getHeight();
                    // Rows may be padded: with width 1280 and rowStride 1344, skip is 64 and those
                    // bytes are read past after each row so the next row starts aligned.
                    int skip = rowStride - width;
                    byte[] skippedBytes = null;
                    if (skip > 0) {
                        skippedBytes = new byte[skip];
                    }
                    for (int i = 0; i < height; i++) {
                        buffer.get(frameBuffer, i * width, width);
                        // The remaining check lets the last row pass when the buffer ends right
                        // after its visible bytes without trailing padding.
                        if ((skip > 0) && (buffer.remaining() >= skip)) {
                            buffer.get(skippedBytes, 0, skip);
                        }
                    }

                    image.close();
                    System.gc();
                    if (frameHandler != null) {
                        // The message carries what, arg1 = width, arg2 = height and obj =
                        // frameBuffer; the same array is refilled by the next frame, so a receiver
                        // that keeps the data needs its own copy.
                        frameHandler.obtainMessage(frameWhat, width, height, frameBuffer).sendToTarget();
                    }
                }
            } catch (Exception ignored) {
            }
        }
    };

    /**
     * Maps a CameraDevice.StateCallback error code to the message used for notifyFailedToOpen; any
     * other code gives an empty string.
     */
    private String describeError(int error) {
        String description = "";
        switch (error) {
            case CameraDevice.StateCallback.ERROR_CAMERA_DEVICE: {
                description = "Camera device has encountered a fatal error";
                break;
            }
            case CameraDevice.StateCallback.ERROR_CAMERA_DISABLED: {
                description = "Camera device could not be opened due to a device policy";
                break;
            }
            case CameraDevice.StateCallback.ERROR_CAMERA_IN_USE: {
                description = "Camera is already in use";
                break;
            }
            case CameraDevice.StateCallback.ERROR_CAMERA_SERVICE: {
                description = "Camera service has encountered a fatal error";
                break;
            }
            case CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE: {
                description = "Camera device could not be opened because there are too many other open camera devices";
                break;
            }
            default:
                break;
        }
        return description;
    }

    /**
     * Second half of the refocus sequence started by cameraRefocus: completion of the
     * TAG_FOCUS_CANCEL capture switches to AUTO mode with a START trigger, then later
     * TAG_FOCUS_SET results are watched until the scan ends.
     */
    private void handleFocusResult(CaptureRequest request, TotalCaptureResult result)
            throws CameraAccessException {
        if ((requestBuilder == null) || (captureSession == null)) {
            return;
        }
        if ("TAG_FOCUS_CANCEL".equals(request.getTag())) {
            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
            requestBuilder.setTag("TAG_FOCUS_SET");
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            awaitingFocus = true;
            if (previewing) {
                // The repeating request is given captureCallback so each frame's TAG_FOCUS_SET
                // result comes back here to check the AF state.
                captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
            }
        }
        if ("TAG_FOCUS_SET".equals(request.getTag()) && awaitingFocus){
            int afChange = result.get(CaptureResult.CONTROL_AF_STATE);
            // Any state other than ACTIVE_SCAN ends the wait, whether the lens focused, failed to
            // focus or the state is passive.
            if ((afChange != CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN) ) //do not change AFMode while an AF scan is still active.
            {
                awaitingFocus = false;
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE); //camera set continuous picture AF
                requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                requestBuilder.setTag("NONE"); //reset focus request tag
                if (previewing) {
                    // Reissued without a callback and with tag NONE, so no further results enter
                    // this method until the next refocus.
                    captureSession.setRepeatingRequest(requestBuilder.build(), null, backgroundHandler);
                }
            }
        }
    }

    public Camera2SolvilioCameraManager(WindowManager windowManager, Resources resources, android.hardware.camera2.CameraManager cameraManager) {
        super(windowManager, resources);
        this.cameraManager = cameraManager;
    }

    /**
     * Targets are removed from the builder before the reader and surface are closed, then the
     * session is closed; each step is skipped when its object is already null, so repeated calls
     * are harmless.
     */
    private void releaseCaptureResources() {
        if (requestBuilder != null) {
            if (imageReader != null) {
                Surface imgSurface = imageReader.getSurface();
                if (imgSurface != null) {
                    requestBuilder.removeTarget(imgSurface);
                }
            }
            if (previewSurface != null) {
                    requestBuilder.removeTarget(previewSurface);
            }
            requestBuilder = null;
        }

        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
    }

    /**
     * Focusing is paused first so no pending refocus overwrites the flash change, then restarted;
     * the AF mode is reset to continuous picture in case a refocus had left it on AUTO.
     */
    private void setFlashMode(boolean torchOn) {
        stopFocusing();
        if ((requestBuilder != null) && (captureSession != null)) {
            try {
                requestBuilder.set(CaptureRequest.FLASH_MODE, torchOn ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                if (previewing) {
                    captureSession.setRepeatingRequest(requestBuilder.build(), null, backgroundHandler);
                }
            } catch (Exception ignored) {
            }
        }
        startFocusing();
    }

    /**
     * Picks the first camera with a stream configuration map that faces the direction chosen by
     * USE_FRONT_CAMERA, creates the background thread and an ImageReader at the chosen size, and
     * records torch and zoom support.
     */
    private void configureCamera() {

        try {
            //find and store the camera device characteristics
            for (String cameraId : cameraManager.getCameraIdList()) {

                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);

                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                // Facing is only enforced when more than one camera exists; a device with a single
                // camera uses it whatever way it faces.
                if ((facing != null) && (cameraManager.getCameraIdList().length > 1)) {
                    if ((facing == CameraCharacteristics.LENS_FACING_BACK) && (SolvilioCameraManager.USE_FRONT_CAMERA))
                        continue;
                    if ((facing == CameraCharacteristics.LENS_FACING_FRONT) && (!SolvilioCameraManager.USE_FRONT_CAMERA))
                        continue;
                }

                StreamConfigurationMap map = characteristics.get(
                        CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

                if (map == null)
                    continue;

                startBackgroundThread();

                Point previewSurfaceSize = new Point();
                windowManager.getDefaultDisplay().getSize(previewSurfaceSize);
                int maxPreviewWidth = previewSurfaceSize.x;
                int maxPreviewHeight = previewSurfaceSize.y;
                // Display size is turned to landscape to match sensor output sizes: a 1080x2340
                // portrait screen gives 2340x1080.
                if (maxPreviewWidth < maxPreviewHeight) {
                    int temp = maxPreviewHeight;
                    maxPreviewHeight = maxPreviewWidth;
                    maxPreviewWidth = temp;
                }

                previewSize = chooseOptimalSize(map.getOutputSizes(ImageFormat.YUV_420_888),
                        maxPreviewWidth,
                        maxPreviewHeight);

                previewWidth = previewSize.getWidth();
                previewHeight = previewSize.getHeight();

                imageReader = ImageReader.newInstance(
                        previewWidth,
                        previewHeight,
                        ImageFormat.YUV_420_888,
                        2);

                imageReader.setOnImageAvailableListener(imageListener, backgroundHandler);
                Boolean available = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                torchAvailable = ((available != null) && available);
                // A missing max-zoom value fails when unboxed and lands in the
                // NullPointerException branch below.
                maxZoomValue = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
                this.cameraId = cameraId;
                return;
            }
        } catch (CameraAccessException | IllegalArgumentException error) {
            throw new RuntimeException(error.getMessage(), error.getCause());
        } catch (NullPointerException ignored) {
            throw new RuntimeException("Camera2API is used but not supported on the device");
        }
    }

    /**
     * zoom is in hundredths of the baseline field of view: 100 restores the saved crop region and
     * 200 halves both crop dimensions.
     */
    private void applyZoom(int zoom) {
        if ((requestBuilder == null) || (captureSession == null)) {
            return;
        }
        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            Rect activeArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            Rect cropRegion = null;
            if (zoom == 100) {
                cropRegion = this.cropRegion;
            } else {
                // Crop the region proportionally to preserve the sensor aspect
                // ratio and the absolute zoom ratio.
                int newCropWidth = (activeArraySize.width() * 100) / zoom;
                int newCropHeight = (activeArraySize.height() * 100) / zoom;
                int newCropLeft = activeArraySize.left + (activeArraySize.width() - newCropWidth) / 2;
                int newCropTop = activeArraySize.top + (activeArraySize.height() - newCropHeight) / 2;
                cropRegion = new Rect(newCropLeft, newCropTop, newCropLeft + newCropWidth, newCropTop + newCropHeight);
            }

            requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
            // AF mode is reset to continuous picture, which drops any AUTO mode left by a refocus
            // in progress.
            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

            if (previewing) {
                captureSession.setRepeatingRequest(requestBuilder.build(), null, backgroundHandler);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns at once when a handler already exists, so configureCamera and openDriver can both
     * call it.
     */
    private void startBackgroundThread() {
        if (backgroundHandler != null) {
            return;
        }
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        if (backgroundHandler == null) {
            return;
        }
        // quitSafely lets already queued callbacks finish before join waits for the thread to
        // exit; the fields are cleared only when join returns normally.
        backgroundThread.quitSafely();
        try {
            backgroundThread.join();
            backgroundThread = null;
            backgroundHandler = null;
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * width and height are the landscape display size; the preferred size comes from
     * previewResolution. If no size qualifies, a new Size equal to previewResolution is returned
     * even if the camera does not list it.
     */
    private Size chooseOptimalSize(Size[] sizes, int width, int height) {
        int bestWidth = width;
        int bestHeight = height;
        float originalAspectRatio = (float) bestWidth / (float) bestHeight;
        float supportedPreviewAspectRatio = (float) previewResolution.getWidth() / (float) previewResolution.getHeight();


        Size targetResolution = new Size(previewResolution.getWidth(), previewResolution.getHeight());

        // Sort the supported sizes by area, smallest first; an exact match of the preferred resolution wins,
        // otherwise the closest area among sizes whose aspect ratio is near the screen's or the preferred one
        Arrays.sort(sizes, new Comparator<Size>() {
            @Override
            public int compare(Size lhs, Size rhs) {
                // Ascending area order together with the <= test below means that among equally
                // close candidates the larger size wins.
                return Integer.valueOf(lhs.getWidth() * lhs.getHeight()).compareTo(rhs.getWidth() * rhs.getHeight());
            }

        });
        int bestDiff = Integer.MAX_VALUE;
        for (Size option : sizes) {
            if ((option.getWidth() == previewResolution.getWidth()) && (option.getHeight() == previewResolution.getHeight())) {
                targetResolution = option;
                break;
            }
            float candidateRatio = (float) option.getWidth() / (float) option.getHeight();
            // A size is kept if its ratio is within 0.2 of either the screen ratio or the
            // preferred ratio: with a 2340x1080 screen (2.17) and a preferred 1280x720 (1.78),
            // 1920x1080 (1.78) passes and 1600x1200 (1.33) is skipped.
            if ((Math.abs(candidateRatio - originalAspectRatio) > 0.2f) &&
                    (Math.abs(candidateRatio - supportedPreviewAspectRatio) > 0.2f))
                continue;
            int diff = Math.abs(option.getWidth() * option.getHeight() - previewResolution.getWidth() * previewResolution.getHeight());
            if (diff <= bestDiff) {
                bestDiff = diff;
                targetResolution = option;
            }
        }
        return targetResolution;
    }

    /**
     * Maps the landscape camera buffer onto the view for the current display rotation; ROTATION_0
     * leaves the identity matrix.
     */
    private void configureTransform(int viewWidth, int viewHeight) {
        if ((previewTexture == null) || (previewSize == null)) {
            return;
        }
        int rotation = windowManager.getDefaultDisplay().getRotation();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        // Width and height are swapped here because the buffer is landscape while a rotated view
        // is compared against it as portrait.
        RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        if ((Surface.ROTATION_90 == rotation) || (Surface.ROTATION_270 == rotation)) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            // Uses the larger scale so the preview fills the view, cropping the overflow instead
            // of letterboxing.
            float scale = Math.max(
                    (float) viewHeight / previewSize.getHeight(),
                    (float) viewWidth / previewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            // ROTATION_90 (value 1) gives -90 degrees and ROTATION_270 (value 3) gives +90.
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        } else if (Surface.ROTATION_180 == rotation) {
            matrix.postRotate(180, centerX, centerY);
        }
        previewTexture.setTransform(matrix);
    }

    /**
     * Needs previewTexture, previewSize, imageReader and cameraDevice to be set, so it runs only
     * after configureCamera and once the device is open.
     */
    private void createPreviewSession() {
        try {
            SurfaceTexture texture = previewTexture.getSurfaceTexture();
            // The texture's buffer size must match the chosen preview size before the Surface is
            // made, or the session may pick a different output size.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());

            previewSurface = new Surface(texture);

            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

            requestBuilder.addTarget(previewSurface);
            // Both surfaces are targets of every request built from this builder, so each
            // repeating request feeds the screen and the frame listener together.
            requestBuilder.addTarget(imageReader.getSurface());

            cameraDevice.createCaptureSession(Arrays.asList(previewSurface, imageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {

                        @Override
                        public void onConfigured(CameraCaptureSession session) {

                            // The device may have been closed while the session was being
                            // configured; in that case nothing is stored or started.
                            if (cameraDevice == null) {
                                return;
                            }

                            captureSession = session;
                            try {
                                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                                requestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                                        CaptureRequest.CONTROL_AE_MODE_ON);
                                Range<Integer>[] fpsRanges = cameraManager.
                                        getCameraCharacteristics(cameraId).
                                        get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
                                // Picks the lowest lower bound among ranges reaching 30 fps: from
                                // [15,15], [7,30] and [30,30] this gives [7,30]; if no range
                                // reaches 30 it stays [30,30].
                                int min = 30;
                                for (Range<Integer> range : fpsRanges) {
                                    if ((range.getUpper() >= 30) && (range.getLower() < min)) {
                                        min = range.getLower();
                                    }
                                }
                                Range<Integer> fpsRange = new Range<>(min, 30);
                                requestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);
                                // Only the first session's default crop is kept, so the unzoomed
                                // baseline survives later sessions that start from a zoomed
                                // builder.
                                if (cropRegion == null)
                                    cropRegion = requestBuilder.get(CaptureRequest.SCALER_CROP_REGION);
                                // NaN means no compensation was requested since the last
                                // closeDriver; a stored value is reapplied to the new session.
                                if (!Float.isNaN(exposureCompensation))
                                    setExposureCompensation(exposureCompensation);

                                previewRequest = requestBuilder.build();

                                // This repeating request starts the camera output whether or not
                                // previewing is set.
                                captureSession.setRepeatingRequest(previewRequest, null,
                                        backgroundHandler);

                            } catch (Exception ignored) {
                            }

                            // Runs even if the setup above threw, and notifyOpened is reported in
                            // both cases.
                            setExposureMetering2();
                            notifyOpened();
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                            notifyFailedToOpen(new RuntimeException("Failed configuring camera"));
                        }
                    }
                    , null
            );
        } catch (CameraAccessException | IllegalArgumentException | IllegalStateException error) {
            throw new RuntimeException(error.getMessage(), error.getCause());
        }
    }

    /**
     * First half of the refocus sequence: a single capture with an AF cancel trigger tagged
     * TAG_FOCUS_CANCEL. Passing true sends it without a callback, so handleFocusResult never sees
     * the tag and focus is not restarted.
     */
    public void cameraRefocus(boolean ignoreResult) {
        if ((requestBuilder == null) || (captureSession == null)) {
            return;
        }
        try {
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, android.hardware.camera2.CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            requestBuilder.setTag("TAG_FOCUS_CANCEL");
            // Nothing is sent while preview is stopped, but the trigger and tag stay set on the
            // builder.
            if (previewing) {
                captureSession.capture(requestBuilder.build(),
                        ignoreResult ? null : captureCallback,
                        backgroundHandler);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The cameraOpening flag makes sure the permit is returned only once, even when onOpened is
     * later followed by onDisconnected or onError.
     */
    private void releaseOpenLock() {
        if (cameraOpening) {
            cameraOpening = false;
            cameraOpenLock.release();
        }
    }

    @Override
    public void closeDriver() {
        boolean locked = false;
        try {
            // Blocks while an openDriver call still holds the lock, so the device is not closed
            // under an open in progress.
            cameraOpenLock.acquire();
            locked = true;
            releaseCaptureResources();
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
            previewTexture = null;
        } catch (InterruptedException ignored) {
        } finally {
            if (locked) {
                cameraOpenLock.release();
            }
        }
        // Clearing cameraInitialized makes the next openDriver reopen the device instead of
        // reusing it.
        cameraInitialized = false;
        stateCallback = null;
        exposureCompensation = Float.NaN;
        stopBackgroundThread();
    }

    @Override
    public Point getCurrentResolution() {
        // Returns null until configureCamera has chosen a preview size.
        if ((previewWidth <= 0) || (previewHeight <= 0))
            return null;
        return new Point(previewWidth, previewHeight);
    }

    /**
     * Returns {lower, upper, step} with the bounds counted in compensation steps and step in EV: a
     * range of -12..12 with step 1/6 gives {-12, 12, 0.1667}. The bounds are also cached for
     * setExposureCompensation.
     */
    @Override
    public float[] getExposureCompensationRange() {
        if (cameraDevice == null)
            return null;
        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            Range<Integer> range = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
            Rational rational = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
            float[] values = new float[]{range.getLower(), range.getUpper(), rational.floatValue()};
            minExposureCompensation = values[0];
            maxExposureCompensation = values[1];
            return values;
        } catch (Exception ignored) {
        }
        return null;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void openDriver(final TextureView textureView, CameraStateCallback callback) {
        super.openDriver(textureView, callback);
        // Drops the reader, surface and session of any previous call before configureCamera
        // creates a new reader.
        releaseCaptureResources();

        // The device callback is built once and reused on every later open.
        if (stateCallback2 == null) {
            stateCallback2 = new CameraDevice.StateCallback() {

                @Override
                public void onOpened(CameraDevice device) {
                    // This method is called when the camera is opened.  We start camera preview here.
                    releaseOpenLock();
                    cameraDevice = device;
                    cameraInitialized = true;
                    try {
                        createPreviewSession();
                        getExposureCompensationRange();
                    } catch (RuntimeException error) {
                        notifyFailedToOpen(error);
                    }
                }

                @Override
                public void onDisconnected(CameraDevice cameraDevice) {
                    releaseOpenLock();
                    cameraDevice.close();
                    Camera2SolvilioCameraManager.this.cameraDevice = null;
                }

                @Override
                public void onError(CameraDevice cameraDevice, int error) {
                    releaseOpenLock();
                    cameraDevice.close();
                    Camera2SolvilioCameraManager.this.cameraDevice = null;
                    if (callback != null) {
                        String errorMessage = describeError(error);
                        notifyFailedToOpen(new RuntimeException(errorMessage));
                    }
                }
            };
        }

        configureCamera();

        previewTexture = textureView;
        configureTransform(textureView.getWidth(), previewTexture.getHeight());
        // One byte per pixel for the Y plane; the image listener copies exactly width*height bytes
        // into it.
        frameBuffer = new byte[previewWidth * previewHeight];


        // A device still open from an earlier call (no closeDriver in between) gets a new session
        // straight away; otherwise the device is opened and the session follows in onOpened.
        if (!cameraInitialized) {
            try {
                // Wait up to 2.5 seconds for the camera opening lock
                if (!cameraOpenLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                    throw new RuntimeException("Time out waiting to lock camera opening.");
                }
                startBackgroundThread();
                // Set just before openCamera so whichever state callback fires first returns the
                // permit through releaseOpenLock.
                cameraOpening = true;
                cameraManager.openCamera(cameraId, stateCallback2, backgroundHandler);
            } catch (CameraAccessException | IllegalArgumentException error) {
                // openCamera failed before any callback could fire, so the permit is returned here
                // directly.
                cameraOpenLock.release();
                throw new RuntimeException(error.getMessage(), error.getCause());
            } catch (InterruptedException error) {
                cameraOpenLock.release();
                throw new RuntimeException("Interrupted while trying to lock camera opening.", error.getCause());
            } catch (SecurityException error) {
                cameraOpenLock.release();
                throw new RuntimeException("Permission exception while trying to lock camera opening.", error.getCause());
            }
        } else {
            createPreviewSession();
            getExposureCompensationRange();
        }

    }

    @Override
    public void setCameraDisplay() {
        // Recomputes the preview transform after the view size or display rotation changes.
        configureTransform(previewTexture.getWidth(), previewTexture.getHeight());
    }

    @Override
    public void setExposureCompensation(float compensation) {
        // The requested value is always stored so onConfigured can reapply it to a later session,
        // even when it cannot be applied now.
        exposureCompensation = compensation;
        if (cameraDevice == null)
            return;
        // Nothing is applied while either cached bound is zero, which also covers the time before
        // getExposureCompensationRange has run.
        if ((minExposureCompensation == 0) || (maxExposureCompensation == 0))
            return;
        float value = compensation;
        // Clamped to the device range and then truncated to a whole step: with bounds -12..12, a
        // request of 20 becomes 12 and 3.7 becomes 3.
        if (value > maxExposureCompensation)
            value = maxExposureCompensation;
        if (value < minExposureCompensation)
            value = minExposureCompensation;

        try {
            if ((requestBuilder == null) || (captureSession == null)) {
                return;
            }
            requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, (int) value);
            if (previewing) {
                captureSession.setRepeatingRequest(requestBuilder.build(), null, backgroundHandler);
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Meters exposure on a small square at the centre of the active array, sized 5% of the smaller
     * half-dimension on each side of the centre.
     */
    public void setExposureMetering2() {
        if (cameraDevice == null)
            return;
        CameraCharacteristics characteristics;
        try {
            characteristics = cameraManager.getCameraCharacteristics(cameraId);
        } catch (CameraAccessException | IllegalArgumentException error) {
            return;
        }

        // CONTROL_MAX_REGIONS_AE below 1 means the camera accepts no AE region, so the request is
        // left as it is.
        if (characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE) < 1) {
            return;
        }

        Rect sensorArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        // Metering regions use active array coordinates, so the point is the array centre
        // whatever the sensor orientation.
        int centerX = (int) (sensorArraySize.width() * 0.5f);
        int centerY = (int) (sensorArraySize.height() * 0.5f);

        // For a 4000x3000 array the centre is (2000, 1500) and regionSize is 75, giving a 150x150
        // region at (1925, 1425).
        int regionSize = (int) (Math.min(centerX, centerY) * 0.05f);

        MeteringRectangle region = new MeteringRectangle(
                Math.max((centerX - regionSize), 0),
                Math.max((centerY - regionSize), 0),
                regionSize * 2,
                regionSize * 2,
                MeteringRectangle.METERING_WEIGHT_MAX - 1);

        if ((requestBuilder == null) || (captureSession == null)) {
            return;
        }

        try {
            requestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{region});
            if (previewing) {
                captureSession.setRepeatingRequest(requestBuilder.build(), null, backgroundHandler);
            }
        } catch (Exception ignored) {
        }

    }

    @Override
    public void setTorch(boolean torch) {
        if (torch) {
            // new Handler() uses the calling thread's Looper; turning the torch on waits 100 ms,
            // while turning it off is immediate.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    setFlashMode(true);
                }
            }, 100);

        } else
            setFlashMode(false);
    }

    @Override
    public void setZoom(final int zoom, boolean instant) {

        if (instant) {
            applyZoom(zoom);
        } else {
            // A non-instant zoom is applied 150 ms later on the calling thread's Looper.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    applyZoom(zoom);
                }
            }, 150);
        }
    }

    @Override
    public void startFocusing() {
        // A non-positive REFOCUSING_DELAY turns periodic refocus off, and refocusingActive keeps a
        // second timer from starting.
        if (REFOCUSING_DELAY <= 0)
            return;
        if (refocusingActive)
            return;
        refocusingActive = true;
        focusTimer = new Timer();
        TimerTask refocusTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (cameraDevice == null)
                    return;
                cameraRefocus(false);
            }
        };
        // First refocus fires 700 ms after start, then repeats every REFOCUSING_DELAY ms on the
        // timer thread.
        focusTimer.schedule(refocusTimerTask, 700, REFOCUSING_DELAY);
    }

    @Override
    public void startPreview() {
        if (previewing)
            return;
        CameraCaptureSession session = captureSession;
        if (session != null) {
            try {
                // The request is rebuilt from the builder, so zoom, torch or exposure changes made
                // while stopped take effect here.
                session.setRepeatingRequest(requestBuilder.build(),
                        null,
                        backgroundHandler);

                // previewing is set only after the repeating request succeeds, so a failed start
                // leaves the manager stopped.
                previewing = true;
                startFocusing();
            } catch (CameraAccessException | IllegalStateException error) {
                throw new RuntimeException(error.getMessage(), error.getCause());
            }
        }
    }

    @Override
    public void stopFocusing() {
        // A cancel is sent without a result callback so any pending auto-focus trigger is dropped
        // without starting a new scan.
        cameraRefocus(true);
        super.stopFocusing();
    }

    @Override
    public void stopPreview() {
        if (!previewing)
            return;
        // Focus is stopped while previewing is still true, because cameraRefocus only sends the
        // cancel capture during preview.
        stopFocusing();
        previewing = false;
        CameraCaptureSession session = captureSession;
        if (session != null) {
            try {
                session.stopRepeating();
            } catch (CameraAccessException | IllegalStateException ignored) {
            }
        }
    }

    @Override
    public int getMaxZoom() {
        // Truncates before scaling: a max zoom of 4.0 gives 400 and 3.5 gives 300; below 1 gives
        // -1.
        return (maxZoomValue >= 1) ? ((int) maxZoomValue) * 100 : -1;
    }

    @Override
    public boolean isTorchAvailable() {
        return torchAvailable;
    }

    @Override
    public void requestPreviewFrame(Handler handler, int what) {
        // Frames go to this handler from the next delivered image on; the message layout is set in
        // the image listener.
        frameHandler = handler;
        frameWhat = what;
    }
}
