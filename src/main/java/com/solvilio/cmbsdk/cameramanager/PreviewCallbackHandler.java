/*
 * Turns camera preview frames into handler messages whose arg1 and arg2 carry the preview width
 * and height and whose obj is the frame bytes. The class itself, used as a plain callback, sends
 * one frame per setTarget call and may unregister itself. The callback from createPreviewCallback,
 * with CameraManager.useBufferedCallback set, keeps queueing two alternating buffers and sends
 * every frame. Both paths call updateFrameRate first, which uses static counters shared by all
 * instances.
 */
package com.solvilio.cmbsdk.cameramanager;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

import java.lang.reflect.Array;

/**
 * Delivers camera preview frames to a target handler, optionally through camera callback buffers.
 */
@SuppressWarnings("deprecation")
final class PreviewCallbackHandler implements Camera.PreviewCallback {
    
    public int bufferIndex = 0;
    public byte[][] frameBuffers;
    /**
     * Stops setupBufferedCallback from registering the callback again on every frame; it is
     * cleared when a null callback is set.
     */
    public boolean bufferedCallbackSet = false;

    private final PreviewSizeChooser    sizeProvider;
    private final boolean               keepCallback;

    /**
     * Target of the next message; except on the buffered path it is cleared after one send, so
     * setTarget must be called again for each further frame.
     */
    public Handler handler;
    public int     messageWhat;

    PreviewCallbackHandler(PreviewSizeChooser sizeProvider, boolean keepCallback)
    {
        this.sizeProvider = sizeProvider;
        this.keepCallback = keepCallback;
    }

    // Counts frames and refreshes the frames-per-second estimate every two seconds.
    public static long lastFpsTime = 0;
    public static int frameCount = 0;
    /**
     * Not synchronized, so it assumes all frame callbacks arrive on one thread. The first call
     * only starts the clock; the frame rate goes into
     * SolvilioCameraManager.defaultExposureCompensation.
     */
    public static void updateFrameRate()
    {
        if (lastFpsTime == 0) {
            lastFpsTime = System.currentTimeMillis();
            frameCount = 0;
            SolvilioCameraManager.defaultExposureCompensation = 0;
        }
        else {
            long now = System.currentTimeMillis();
            long diff = now - lastFpsTime;
            if (diff > 2000) {
                lastFpsTime = System.currentTimeMillis();
                // Integer math keeps one decimal: 61 frames in 2050 ms gives 610000 / 2050 = 297,
                // and dividing by 10 gives 29.7 per second.
                SolvilioCameraManager.defaultExposureCompensation = (frameCount * 10000) / diff;
                SolvilioCameraManager.defaultExposureCompensation /= 10.0f;
                frameCount = 0;
            }
        }
        // Runs on every call, so the frame that starts a new two-second window is the first one
        // counted in it.
        frameCount++;
    }

    public Camera.PreviewCallback createPreviewCallback()
    {
        return new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera)
            {
                updateFrameRate();

                Point previewSize = sizeProvider.getPreviewSize();

                if(CameraManager.useBufferedCallback) {
                    // Passes this anonymous callback so it is the one registered for buffered
                    // frames, and queues the next buffer before the frame is handed on.
                    setupBufferedCallback(camera, this, previewSize.x, previewSize.y);
                }

                if (handler != null) {
                    Message message = handler.obtainMessage(messageWhat, previewSize.x, previewSize.y, data);
                    message.sendToTarget();
                    // In buffered mode the handler stays set and every frame is sent; otherwise
                    // only one frame goes out per setTarget.
                    if(!CameraManager.useBufferedCallback) {
                        handler = null;
                    }
                }
            }

        };
    }

    void setTarget(Handler handler, int message)
    {
        this.handler    = handler;
        this.messageWhat= message;
    }

    public int setupBufferedCallback(Camera camera, Camera.PreviewCallback callback, int windowWidth, int windowHeight) {
        if (callback != null) {
            if (frameBuffers == null) {
                // Calculate buffer size
                final int bufferSize = windowWidth * windowHeight * 220 / 100;
                frameBuffers = new byte[2][];
                frameBuffers[0] = new byte[bufferSize];
                frameBuffers[1] = new byte[bufferSize];
                bufferIndex = 0;
            }
            if(!bufferedCallbackSet) {
                camera.setPreviewCallbackWithBuffer(callback);
                bufferedCallbackSet = true;
            }
            // Add the buffers to the camera
            camera.addCallbackBuffer(frameBuffers[bufferIndex]);
            bufferIndex = 1 - bufferIndex;
        } else {
            // A null callback turns off buffered delivery and resets the flag, so a later non-null
            // callback is registered again.
            camera.setPreviewCallbackWithBuffer(callback);
            bufferedCallbackSet = false;
        }

        if (callback == null) {
            frameBuffers = null;
            // Reclaim memory now that I won't need it anymore
            System.gc();
        }
        return 0;
    }


    @Override
    public void onPreviewFrame(byte[] data, Camera camera)
    {
        updateFrameRate();

        Point previewSize = sizeProvider.getPreviewSize();
        if(!keepCallback) {
            // Without keepCallback the callback removes itself after the first frame, so later
            // frames need it set on the camera again.
            camera.setPreviewCallback(null);
        }

        if (handler != null) {
            Message message = handler.obtainMessage(messageWhat, previewSize.x, previewSize.y, data);
            message.sendToTarget();

            handler = null;
        }
    }

}
