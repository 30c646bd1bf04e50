package com.solvilio.cmbsdk.cameramanager;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.WindowManager;

import com.solvilio.cmbsdk.enums.CameraPreviewResolution;

import java.util.Timer;

/**
 * Base class for the camera managers. It holds the configuration flags, preview state and
 * open/close callbacks.
 */
public abstract class SolvilioCameraManager
{
    /**
     * If set, "refocus" timer is enabled. "Refocus" timer calls the camera "autofocus" API
     * every {@link #REFOCUSING_DELAY} milliseconds, which can impact performance.
     * It is recommended that the default value of this member is left intact but this can be
     * changed to fine tune the refocus rate.
     */
    public static int REFOCUSING_DELAY = 3000;


    /**
     * If set, camera driver errors will be shown as a Toast notification.
     */
    public static boolean SHOW_CAMERA_DRIVER_ERRORS_AS_TOAST = true;


    /**
     * This value is user to report camera driver errors if
     * {@link #SHOW_CAMERA_DRIVER_ERRORS_AS_TOAST} is set to TRUE.
     */
    public static String TAG = "SolvilioCameraManager";


    /**
     * If true, it forces the camera manager to use the front camera if there is one present
     * on the device.
     */
    public static boolean USE_FRONT_CAMERA = false;


    /**
     * True while the refocus timer is running.
     */
    static boolean refocusingActive;


    /**
     * Not read anywhere in this class.
     */
    static float defaultExposureCompensation;


    public interface CameraStateCallback
    {
        /**
         * Called when the camera has successfully been opened and started.
         */
        void onOpened();


        /**
         * Called when the camera has failed to open with the specified error exception.
         */
        void onFailedToOpen(RuntimeException error);
    }

    /**
     * Default desired preview size, used by openDriver unless setDesiredPreviewSize replaces it.
     */
    protected CameraPreviewResolution previewResolution = CameraPreviewResolution.HD;

    CameraStateCallback stateCallback;

    /**
     * True while the preview is running.
     */
    public boolean previewing;

    public boolean cameraInitialized = false;

    /**
     * The current exposure compensation value. If this is Float.NaN then no value has been set.
     */
    float exposureCompensation = Float.NaN;

    /**
     * The refocus task. This periodically calls camera.autoFocus() if "refocus" is enabled.
     */
    public Timer focusTimer;

    public WindowManager windowManager;

    public Resources resources;




    public SolvilioCameraManager(WindowManager windowManager,
                        Resources resources)
    {
        this.windowManager = windowManager;
        this.resources = resources;
    }

    /**
     * Notify that the camera failed to open.
     *
     * @param error
     *  A RuntimeException with details about the failure
     */
    void notifyFailedToOpen( final RuntimeException error )
    {
        // Send the notification onto the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            public void run()
            {
                if (stateCallback != null)
                    stateCallback.onFailedToOpen(error);
            }
        });
    }


    /**
     * Notify that the camera has successfully been opened and is running.
     */
    void notifyOpened()
    {
        // Post the notification onto the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            public void run()
            {
                if (stateCallback != null)
                    stateCallback.onOpened();
            }
        });
    }


    /**
     * Generates a greyscale ARGB image from the given luminance bytes.
     * @param data
     *  Byte array of greyscale values
     * @param width
     *  The width of the color values in pixels
     * @param height
     *  The height of the color values in pixels
     * @return
     *  The greyscale ARGB image
     */
    public Bitmap renderCroppedGreyscaleBitmap(byte[] data, int width, int height)
    {
        // data must hold at least width * height bytes in row order. Each byte is copied into R, G
        // and B with full alpha. For example, 0x80 becomes 0xFF808080.
        int[] pixels = new int[width * height];

        int byteIdx = 0;
        int color;
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                color = data[byteIdx + x] & 0xff;
                color = 0xff000000 | (0x00010101 * color);
                pixels[byteIdx + x] = color;
            }

            byteIdx += width;
        }

        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bmp.setPixels(pixels, 0, width, 0, 0, width, height);

        return bmp;
    }


    /**
     * Closes the camera driver if still in use.
     */
    public abstract void closeDriver();


    /**
     * Reads current camera resolution into resolution parameter.
     */
    public abstract Point getCurrentResolution();

    /**
     * Return the min, max, and step number for the exposure compensation values or null if
     * exposure compensation is not supported by the device.
     */
    public abstract float[] getExposureCompensationRange();


    /**
     * Gets the max zoom supported on the camera.
     *
     * @return
     *  If zoom is supported, the maximum zoom value is returned. If zoom is not
     *  supported, or it cannot be determined, -1 is returned.
     */
    public abstract int getMaxZoom();


    /**
     * @return
     *  If the torch is supported, function returns true, otherwise it returns false.
     */
    public abstract boolean isTorchAvailable();

    /**
     * Opens the camera driver and initializes the hardware parameters.
     *
     * @throws java.lang.RuntimeException
     *  RuntimeException is thrown if the camera was not found or cannot be opened.
     */
    public void openDriver(TextureView surfaceHolder,
                           CameraStateCallback stateCallback)
    {
        // Subclasses must call this first so that the open notifications reach the caller.
        this.stateCallback = stateCallback;
    }

    /**
     * Asks the camera hardware to execute the preview frame callback
     * @param handler
     *  The handler to deliver the callback to
     * @param message
     *  The message which will be delivered
     */
    public abstract void requestPreviewFrame(Handler handler, int message);

    /**
     * Set camera to portrait mode and show camera preview appropriately (as display metrics
     * would request)
     */
    public abstract void setCameraDisplay();

    /**
     * Sets the desired preview resolution of the camera.
     * @param size
     *  The resolution to use
     */
    public void setDesiredPreviewSize(CameraPreviewResolution size)
    {
        previewResolution = size;
    }


    /**
     * Sets exposure compensation.
     * @param exposureCompensationValue
     *  The exposure to set
     */
    public abstract void setExposureCompensation(float exposureCompensationValue);


    /**
     * Turn on or off the flash.
     *
     * @param turnOn
     *  True to turn on the torch.
     */
    public abstract void setTorch(boolean turnOn);


    /**
     * Sets the Android camera zoom value.
     * @param zoom
     *  The value to set. If the zoom is equal to -1, the function reads previous
     *  saved position and sets it as current
     */
    public abstract void setZoom(int zoom, boolean isAutoAdjusting);

    /**
     * Starts the refocus task.
     */
    public abstract void startFocusing();

    /**
     * Starts the preview running.
     */
    public abstract void startPreview();

    /**
     * Stops the refocus task.
     */
    public void stopFocusing()
    {
        // If the refocus task is not running then exit
        if (!refocusingActive)
            return;

        if (focusTimer != null)
        {
            focusTimer.cancel();
            focusTimer.purge();
        }
        refocusingActive = false;
    }

    /**
     * Tells the camera to stop drawing preview frames.
     */
    public abstract void stopPreview();
}
