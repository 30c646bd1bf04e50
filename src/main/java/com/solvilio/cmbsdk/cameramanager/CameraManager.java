package com.solvilio.cmbsdk.cameramanager;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import com.solvilio.cmbsdk.enums.CameraPreviewResolution;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Camera manager built on the legacy android.hardware.Camera API. Preview frames go through
 * PreviewCallbackHandler and the preview size comes from PreviewSizeChooser. Unless noted, every
 * camera call treats a RuntimeException as the camera having been released.
 */
public final class CameraManager extends SolvilioCameraManager
{
    private final boolean autoFocusEnabled = true;

    private String className = CameraManager.class.getSimpleName();

    /**
     * When set, zoom positions above 10 are first applied 5 steps lower and raised to the
     * target after a short delay. Always false.
     */
    private boolean zoomStepLimited = false;

    /**
     * The Android camera to access.
     */
    public Camera camera;

    /**
     * The {@link com.solvilio.cmbsdk.cameramanager.PreviewSizeChooser} that determines the preview
     * size to use.
     */
    private final PreviewSizeChooser sizeChooser;

    /**
     * True if the preview resolution has been set up.
     */
    private boolean previewInitialized;

    /**
     * The {@link com.solvilio.cmbsdk.cameramanager.PreviewCallbackHandler} that delivers
     * preview frames.
     */
    private final PreviewCallbackHandler previewFrameCallback;

    /**
     * The preview callback currently registered with the camera.
     */
    private Camera.PreviewCallback bufferedCallback;

    /**
     * Use a buffered preview callback instead of a one-shot callback.
     *  @see com.solvilio.cmbsdk.cameramanager.PreviewCallbackHandler
     */
    public static boolean useBufferedCallback = true;


    /**
     * The size chooser must exist before the frame callback handler, because the handler receives
     * it at construction.
     */
    public CameraManager(WindowManager windowManager,
                          Resources resources)
    {
        super(windowManager, resources);
        //set class name
        className = CameraManager.class.getSimpleName();

        // Create the size chooser and frame callback handler.
        sizeChooser = new PreviewSizeChooser(windowManager);
        previewFrameCallback = new PreviewCallbackHandler(sizeChooser, autoFocusEnabled);
    }


    /**
     * Releases the camera and resets cameraInitialized, stateCallback and exposureCompensation, so
     * the next openDriver performs a full open and reapplies no exposure value.
     */
    @Override
    public void closeDriver()
    {
        if (camera != null)
        {
            camera.release();
            camera = null;
        }

        cameraInitialized = false;
        stateCallback = null;
        exposureCompensation = Float.NaN;
    }


    /**
     * Returns the preview size currently set on the camera as (width, height). Returns null when
     * there is no camera or the camera can no longer be queried.
     */
    @Override
    public Point getCurrentResolution()
    {
        if (camera != null)
        {
            try
            {
                Camera.Parameters params = camera.getParameters();
                Point res = new Point(params.getPreviewSize().width, params.getPreviewSize().height);
                return res;
            }
            catch (RuntimeException e)
            {
                // The camera has been release out from under us.
            }
        }

        return null;
    }


    /**
     * Determines the default orientation of the device.
     * @return
     *  The method returns {@link android.content.res.Configuration#ORIENTATION_LANDSCAPE} or
     *  {@link android.content.res.Configuration#ORIENTATION_PORTRAIT}.
     */
    public int getDeviceDefaultOrientation()
    {
        // This compares the current rotation with the configuration's orientation to recover the
        // natural orientation. A device reporting landscape at 0/180 degrees, or portrait at
        // 90/270 degrees, is landscape by default.
        Configuration config = resources.getConfiguration();
        int rotation = windowManager.getDefaultDisplay().getRotation();

        if ((rotation == android.view.Surface.ROTATION_0
                || rotation == android.view.Surface.ROTATION_180) &&
                config.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE)
        {
            return Configuration.ORIENTATION_LANDSCAPE;
        }
        else if ((rotation == android.view.Surface.ROTATION_90
                || rotation == android.view.Surface.ROTATION_270) &&
                config.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT)
        {
            return Configuration.ORIENTATION_LANDSCAPE;
        }
        else
            return Configuration.ORIENTATION_PORTRAIT;
    }


    /**
     * Return the min, max, and step number for the exposure compensation values or null if
     * exposure compensation is not supported by the device.
     */
    @Override
    public float[] getExposureCompensationRange()
    {
        // The result is a new array {min, max, step}. The min and max are integer indices from the
        // camera, and step is the EV size of one index.
        if (camera == null)
            return null;

        try
        {
            Camera.Parameters params = camera.getParameters();
            float compensationStep = params.getExposureCompensationStep();

            return new float[] { params.getMinExposureCompensation(), params.getMaxExposureCompensation(), compensationStep };
        }
        catch (RuntimeException e)
        {
            // The camera has been release out from under us.
            return null;
        }
    }



    /**
     * Return the maximum supported resolution as a 2d point where x is the width and y is the
     * height. If this cannot be determined this function returns null.
     */
    public Point getMaxResolution()
    {
        // Returns the largest-area preview size, or null when there is no camera or its parameters
        // cannot be read.
        if (camera != null)
        {
            try
            {
                Camera.Parameters params = camera.getParameters();
                Point res = PreviewSizeChooser.getMaxPreviewSize(params);
                return res;
            }
            catch (RuntimeException e)
            {
                // The camera has been release out from under us.
            }
        }

        return null;
    }


    /**
     * Gets the max zoom supported on the camera.
     *
     * @return
     *  If zoom is supported, the maximum zoom value is returned. If zoom is not
     *  supported, or it cannot be determined, -1 is returned.
     */
    @Override
    public int getMaxZoom()
    {
        if (camera == null)
            return -1;

        try
        {
            Camera.Parameters params = camera.getParameters();
            if (params == null || !params.isZoomSupported())
                return -1;

            else
            {
                List<Integer> zoomRatios = params.getZoomRatios();
                // Zoom ratios are in ascending order, so the last entry is the largest ratio. It
                // is a ratio in hundredths, for example 400 for 4x, and not the highest zoom
                // index.
                int maxVal = zoomRatios.get(zoomRatios.size() - 1);

                return maxVal;
            }
        }
        catch (RuntimeException e)
        {
            // The camera has been release out from under us.
        }

        return -1;
    }


    /**
     * @return
     *  If the torch is supported, function returns true, otherwise it returns false.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean isTorchAvailable()
    {
        if (camera == null)
            return false;

        try
        {
            Camera.Parameters params = camera.getParameters();
            List<String> flashModes = params.getSupportedFlashModes();
            boolean ret = flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
            return ret;
        }
        catch (RuntimeException ex)
        {
            // The camera has been release out from under us.
        }

        return false;
    }


    /**
     * Opens the camera driver and initializes the hardware parameters.
     *
     * @throws java.lang.RuntimeException
     *  RuntimeException is thrown if the camera was not found or cannot be opened.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void openDriver(TextureView surfaceHolder,
                           CameraStateCallback stateCallback)
    {
        // The callback is stored first, so notifyOpened can reach it.
        super.openDriver(surfaceHolder, stateCallback);

        //camera open
        if (camera == null)
        {
            // Camera.open(int) takes a camera index, and these facing constants are used as that
            // index. If the front index cannot be opened, the code retries with the back
            // one.
            if (USE_FRONT_CAMERA)
            {
                try
                {
                    camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
                }
                catch (RuntimeException e)
                {
                    camera = null;
                }
            }
            else
                camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);

            if (camera == null)
            {
                // Fall back to the back facing camera.
                camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);

                if (camera == null)
                    throw new RuntimeException("Camera open failed");
            }

            // cameraInitialized is set before the display and texture steps. If they throw, later
            // calls take the reopen branch with the same camera.
            cameraInitialized = true;

            //query exposure compensation values
            this.getExposureCompensationRange();

            // Set the display orientation appropriately
            setCameraDisplay();

            // The preview needs an available SurfaceTexture. Without one, opening fails, even
            // though the camera is already open.
            if (surfaceHolder != null && surfaceHolder.getSurfaceTexture() != null)
            {
                try
                {
                    //set the surface texture on the camera
                    camera.setPreviewTexture(surfaceHolder.getSurfaceTexture());
                }
                catch (IOException e)
                {
                    throw new RuntimeException("Camera open failed", e.getCause());
                }
            }
            else
                throw new RuntimeException("Texture view is not available");

            // Display size and format are detected only on the first open. applyPreviewSettings
            // still runs on every open, so the preview size is reapplied each time.
            if (!previewInitialized)
            {
                previewInitialized = true;

                sizeChooser.initialize(camera, previewResolution.getWidth(), previewResolution.getHeight());
            }

            sizeChooser.applyPreviewSettings(camera, previewResolution.getWidth(), previewResolution.getHeight());

            //if was opened already once -> set previously set exposure compensation
            if (!Float.isNaN(exposureCompensation))
                setExposureCompensation(exposureCompensation);

            notifyOpened();
        }
        else if (cameraInitialized)
        {
            //query exposure compensation values
            this.getExposureCompensationRange();

            // Set the display orientation appropriately
            setCameraDisplay();

            if (surfaceHolder != null && surfaceHolder.getSurfaceTexture() != null)
            {
                try
                {
                    //set the surface texture on the camera
                    camera.setPreviewTexture(surfaceHolder.getSurfaceTexture());

                    //if was opened already once -> set previously set exposure compensation
                    if (!Float.isNaN(exposureCompensation))
                        setExposureCompensation(exposureCompensation);

                    notifyOpened();
                }
                catch (IOException e)
                {
                    throw new RuntimeException("Camera open failed", e.getCause());
                }
            }
            else
                throw new RuntimeException("Texture view is not available");
        }
    }


    /**
     * Asks the camera hardware to execute the
     * {@link android.hardware.Camera.PreviewCallback#onPreviewFrame(byte[], android.hardware.Camera)}
     * method the next time a preview frame is displayed.
     * @param handler
     *  The handler to deliver the callback to
     * @param message
     *  The message which will be delivered
     */
    @Override
    public void requestPreviewFrame(Handler handler, int message)
    {
        // The request is ignored unless the preview is running.
        if (camera == null || !previewing)
            return;

        previewFrameCallback.setTarget(handler, message);

        // In buffered mode, a new callback is made for each request and registered together with
        // buffers sized for the chosen preview size. Otherwise a one-shot callback delivers a
        // single frame.
        if (useBufferedCallback)
        {
            bufferedCallback = previewFrameCallback.createPreviewCallback();
            previewFrameCallback.setupBufferedCallback(camera, bufferedCallback,
                    sizeChooser.getPreviewSize().x, sizeChooser.getPreviewSize().y);
        }
        else
            camera.setOneShotPreviewCallback(previewFrameCallback);
    }


    /**
     * Set camera to portrait mode and show camera preview appropriately (as display metrics
     * would request)
     */
    @SuppressWarnings("deprecation")
    @Override
    public void setCameraDisplay()
    {
        // The display orientation combines the sensor mounting angle with the display rotation.
        // For example, a back sensor at 90 degrees with the display at 90 degrees gives (90 - 90 +
        // 360) % 360 = 0.
        android.hardware.Camera.CameraInfo info =
                new android.hardware.Camera.CameraInfo();

        android.hardware.Camera.getCameraInfo(
                (SolvilioCameraManager.USE_FRONT_CAMERA ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK), info);

        int rotation = windowManager.getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation)
        {
        case android.view.Surface.ROTATION_0:
            degrees = 0;
            break;
        case android.view.Surface.ROTATION_90:
            degrees = 90;
            break;
        case android.view.Surface.ROTATION_180:
            degrees = 180;
            break;
        case android.view.Surface.ROTATION_270:
            degrees = 270;
            break;
        }

        int result;
        if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT)
        {
            result = (info.orientation + degrees) % 360;
            // The front camera preview is mirrored, so the angle is inverted. For example, sensor
            // 270 with display 0 gives 270, and then (360 - 270) % 360 = 90.
            result = (360 - result) % 360;  // compensate the mirror
        }
        else
        {
            // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }

        // This uses the camera opened by openDriver. It must not run while camera is null.
        camera.setDisplayOrientation(result);
    }


    /**
     * QHD is stored as FHD, so the preview size chooser is only ever asked for FHD or smaller.
     */
    @Override
    public void setDesiredPreviewSize(CameraPreviewResolution size)
    {
        // QHD is mapped to FHD
        if (size == CameraPreviewResolution.QHD)
        {
            previewResolution = CameraPreviewResolution.FHD;
        }
        else
            previewResolution = size;
    }


    /**
     * Sets exposure compensation.
     * @param exposureCompensationValue
     *  The exposure to set
     */
    @SuppressWarnings("deprecation")
    @Override
    public void setExposureCompensation(float exposureCompensationValue)
    {
        // The requested value is stored before the null check, so it is reapplied on the next open
        // even while the camera is closed.
        exposureCompensation = exposureCompensationValue;

        if (camera == null)
            return;

        try
        {
            Camera.Parameters params = camera.getParameters();
            float minExpoCompensation = params.getMinExposureCompensation();
            float maxExpoCompensation = params.getMaxExposureCompensation();

            // The value is clamped to the device's index range and then truncated toward zero. For
            // example, -2.7 with a range of [-12, 12] is set as -2.
            if (exposureCompensationValue > maxExpoCompensation)
                exposureCompensationValue = maxExpoCompensation;
            if (exposureCompensationValue < minExpoCompensation)
                exposureCompensationValue = minExpoCompensation;

            params.setExposureCompensation((int)exposureCompensationValue);
            camera.setParameters(params);
        }
        catch (RuntimeException e)
        {
            // The camera has been release out from under us.
        }
    }


    /**
     * Turn on or off the flash.
     *
     * @param turnOn
     *  True to turn on the torch.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void setTorch(boolean turnOn)
    {
        // The request is silently ignored when the device has no torch flash mode.
        if (camera == null)
            return;

        final Camera.Parameters params;
        try
        {
            params = camera.getParameters();
            final List<String> flashModes = params.getSupportedFlashModes();

            if (flashModes == null || !flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH))
                return;
        }
        catch (final RuntimeException ex)
        {
            return;
        }

        // cancel focusing before switching light
        try
        {
            // Autofocus is cancelled before the flash mode changes.
            camera.cancelAutoFocus();
        }
        catch (Exception ex)
        {
            //may throw if function is not supported
        }

        try
        {
            // Turning on is posted 100 ms later through a Handler on the calling thread, so that
            // thread needs a Looper. The parameters read above are reused when it runs. Turning
            // off happens immediately.
            if (turnOn)
            {
                // the torch mode is applied after a short delay
                new Handler().postDelayed(new Runnable()
                {
                    public void run()
                    {
                        if (camera != null)
                        {
                            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                            camera.setParameters(params);
                        }
                    }
                }, 100);
            }
            else
            {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(params);
            }
        }
        catch (RuntimeException ex)
        {
            // The camera has been release out from under us.
        }
    }


    /**
     * Sets the Android camera zoom value.
     * @param zoom
     *  The value to set. If the zoom is equal to -1, the function reads previous
     *  saved position and sets it as current
     */
    @SuppressWarnings("deprecation")
    @Override
    public void setZoom(final int zoom, boolean isAutoAdjusting)
    {
        // zoom is a ratio in hundredths and is mapped to the index of the nearest supported ratio.
        // isAutoAdjusting is not read.
        if (camera == null)
            return;

        int newZoomPosition;
        int newZoom = zoom;
        final Camera.Parameters params;
        int maxVal;

        try
        {
            params = camera.getParameters();

            if (zoom == -1)
            {
                //query for previous zoom value and set it
                int prevSetting = params.getZoom();
                if (prevSetting >= 0)
                    newZoom = params.getZoomRatios().get(prevSetting);
            }

            List<Integer> zoomRatios = params.getZoomRatios();
            if (zoomRatios == null)
                return;

            //find zoom that has the closest value to desired zoom
            maxVal = 100000;
            newZoomPosition = 0;
            // This finds the nearest ratio. On a tie, the lower index wins because the comparison
            // is strict. For example, a target of 150 with ratios [100, 200] keeps index 0.
            for (int ii = 0; ii < zoomRatios.size(); ii++)
            {
                int currentDistance = zoomRatios.get(ii) - newZoom;
                if (Math.abs(currentDistance) < maxVal)
                {
                    maxVal = Math.abs(currentDistance);
                    newZoomPosition = ii;
                }
            }

            // While zoomStepLimited is false, this branch is never taken and the method returns
            // after the immediate zoom below.
            if (zoomStepLimited && newZoomPosition > 10)
            {
                // Stop refocusing the camera.
                stopFocusing();
                // This is the intermediate step, 5 indices below the target. The delayed task
                // below then raises it to the target.
                params.setZoom( newZoomPosition - 5 );
                camera.setParameters(params);
            }
            else
            {
                // Stop refocusing the camera.
                stopFocusing();
                params.setZoom( newZoomPosition );
                camera.setParameters(params);

                startFocusing();
                return;
            }
        }
        catch (RuntimeException ex)
        {
            return;
        }

        try
        {
            // An autofocus is triggered at the intermediate zoom before the final step.
            camera.autoFocus(null);
        }
        catch (Exception ex)
        {
            //do nothing
        }

        try
        {
            final Camera.Parameters fParams = params;
            final int targetZoomPosition = newZoomPosition;
            // Sets the target zoom level after a 200ms delay.
            new Handler().postDelayed(new Runnable()
            {
                public void run()
                {
                    if (camera != null)
                    {
                        // Cancel any running auto focus.
                        try
                        {
                            camera.cancelAutoFocus();
                        }
                        catch (Exception ex)
                        {
                            //do nothing
                        }

                        fParams.setZoom(targetZoomPosition);
                        camera.setParameters(fParams);
                    }
                    startFocusing();
                }
            }, 200);
        }
        catch (RuntimeException ex)
        {
            // The camera has been release out from under us.
        }
    }


    /**
     * When REFOCUSING_DELAY > 0, a Timer calls autoFocus every REFOCUSING_DELAY ms after a first
     * delay of 700 ms. When it is 0 or less, continuous-picture focus mode is used instead.
     */
    @Override
    public void startFocusing()
    {
        // Init Timer for refocusing
        if (REFOCUSING_DELAY > 0)
        {
            // refocusingActive is static, so only one refocus timer runs across all managers.
            if (refocusingActive)
                return;

            refocusingActive = true;
            focusTimer = new Timer();
            focusTimer.schedule(new TimerTask()
            {
                public void run()
                {
                    if (camera != null)
                    {
                        try
                        {
                            camera.autoFocus(null);
                        }
                        catch (Exception ex)
                        {
                            //do nothing
                        }
                    }
                }
            }, 700, REFOCUSING_DELAY);
        }
        else
        {
            //use continuous auto focus
            Camera.Parameters params;
            try
            {
                // camera is dereferenced here without a null check.
                params = camera.getParameters();
            }
            catch (RuntimeException e)
            {
                // The camera has been release out from under us.
                return;
            }

            // Nothing happens when continuous-picture focus mode is already set.
            if (params == null || Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(params.getFocusMode()))
                return;

            try
            {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(params);
            }
            catch (Exception e)
            {
                //focus mode is not supported - fall back to the refocus timer

                // Init Timer for refocusing
                if (refocusingActive)
                    return;

                // If continuous-picture mode is rejected, a timer with a fixed 3000 ms period is
                // used.
                refocusingActive = true;
                focusTimer = new Timer();
                focusTimer.schedule(new TimerTask()
                {
                    public void run()
                    {
                        if (camera != null)
                        {
                            try
                            {
                                camera.autoFocus(null);
                            }
                            catch (Exception ex)
                            {
                                //do nothing
                            }
                        }
                    }
                }, 700, 3000);
            }
        }
    }


    /**
     * Starts the preview running.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void startPreview()
    {
        // startPreview is ignored when there is no camera or the preview is already running.
        // Focusing begins only after the preview starts.
        if (camera != null && !previewing)
        {
            camera.startPreview();
            previewing = true;

            startFocusing();
        }
    }


    @SuppressWarnings("deprecation")
    @Override
    public void stopFocusing()
    {
        try
        {
            // camera may be null here. The resulting exception is swallowed, and the timer is
            // still stopped.
            camera.cancelAutoFocus();
        }
        catch (Exception ex)
        {
            //do nothing
        }

        super.stopFocusing();
    }


    /**
     * Tells the camera to stop drawing preview frames.
     */
    @Override
    public void stopPreview()
    {
        if (camera != null && previewing)
        {
            // The buffered callback and buffers are unregistered before the preview stops. The
            // handler target is cleared so no stale frame is delivered.
            if (useBufferedCallback)
                previewFrameCallback.setupBufferedCallback(camera, null, 0, 0);

            stopFocusing();
            camera.stopPreview();
            previewFrameCallback.setTarget(null, 0);
            previewing = false;
        }
    }


    /**
     * This sets the display orientation from a fixed table keyed by the device's natural
     * orientation, not from the sensor angle. Rotation values other than the four ROTATION
     * constants are ignored.
     */
    public void updateCameraOrientation(int rotation)
    {
        if (camera == null)
            return;

        if (getDeviceDefaultOrientation() == Configuration.ORIENTATION_PORTRAIT)
        {
            switch (rotation)
            {
            case Surface.ROTATION_0:
                camera.setDisplayOrientation(90);
                break;
            case Surface.ROTATION_90:
                camera.setDisplayOrientation(0);
                break;
            case Surface.ROTATION_180:
                camera.setDisplayOrientation(270);
                break;
            case Surface.ROTATION_270:
                camera.setDisplayOrientation(180);
                break;
            }
        }
        else
        {
            switch (rotation)
            {
            case Surface.ROTATION_0:
                camera.setDisplayOrientation(0);
                break;
            case Surface.ROTATION_90:
                camera.setDisplayOrientation(270);
                break;
            case Surface.ROTATION_180:
                camera.setDisplayOrientation(180);
                break;
            case Surface.ROTATION_270:
                camera.setDisplayOrientation(90);
                break;
            }
        }
    }
}
