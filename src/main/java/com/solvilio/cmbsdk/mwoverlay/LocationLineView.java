/*
 * Draws the outline of a detected code's location over the camera preview, then fades it out.
 * showLocationLines takes corner points in camera-frame coordinates and corrects them for display
 * rotation and camera facing. It then maps them into this view's pixels, stores them, restarts a
 * half-second fade and requests a redraw. onDraw uses the stored points, the MWOverlay static line
 * settings and the owning overlay's scaleFactor to join each run of four points into a closed
 * outline.
 */
package com.solvilio.cmbsdk.mwoverlay;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.hardware.Camera;
import android.view.Surface;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.solvilio.cmbsdk.cameramanager.SolvilioCameraManager;

class LocationLineView extends View {
    private final MWOverlay overlay;
    private final Paint linePaint;
    /**
     * Corner points in view pixels, read in groups of four by onDraw; null means nothing is drawn.
     */
    private PointF[] locationLinePoints;

    public LocationLineView(MWOverlay initOverlay, Context context) {
        super(context);
        overlay = initOverlay;
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        setDrawingCacheEnabled(true);
        // Starts hidden; showLocationLines makes it visible and the end of the fade hides it
        // again.
        setVisibility(INVISIBLE);
    }

    void cancelAnimation() {
        final Animation animation = getAnimation();
        if (animation != null) {
            animation.cancel();
            setAnimation(null);
        }
    }

    /**
     * Expects points in a sizeX by sizeY camera frame and rewrites them in place, so the caller's
     * array holds the rotation-corrected values afterwards. Returns at once when location lines
     * are switched off in MWOverlay.
     */
    void showLocationLines(PointF[] points, int sizeX, int sizeY) {
        if (!MWOverlay.isLocationLineVisible) {
            return;
        }

        // Clearing first means that if the method returns below for lack of a display, onDraw
        // draws nothing rather than the previous outline.
        locationLinePoints = null;
        setVisibility(VISIBLE);

        Camera.CameraInfo info =
                new Camera.CameraInfo();

        int cameraIdToBeUsed = SolvilioCameraManager.USE_FRONT_CAMERA ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.getCameraInfo(cameraIdToBeUsed, info);

        if (getDisplay() == null) return;

        int rotation = getDisplay().getRotation();

        // Translate location-line coordinates to the view (i.e., display) coordinate system
        for (PointF point : points) {
            // Rotations 180 and 270 mirror both axes for the back camera and only x for the front
            // camera; at 0 and 90 only the front camera is changed, with y mirrored. E.g. sizeX
            // 640, sizeY 480, back camera at 180: (100, 50) becomes (540, 430).
            if (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270) {
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    point.x = sizeX - point.x;
                } else {
                    point.x = sizeX - point.x;
                    point.y = sizeY - point.y;
                }
            } else {
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    point.y = sizeY - point.y;
                }
            }
        }

        // Scaling ratios
        int orientation = getResources().getConfiguration().orientation;
        // In portrait the frame's axes are swapped on screen, so width is matched to sizeY and
        // height to sizeX. A 640x480 frame in a 1080x1440 portrait view gives ratioX = 1080/480 =
        // 2.25 and ratioY = 1440/640 = 2.25.
        float ratioX = (float) getWidth() / (orientation == Configuration.ORIENTATION_PORTRAIT ? sizeY : sizeX);
        float ratioY = (float) getHeight() / (orientation == Configuration.ORIENTATION_PORTRAIT ? sizeX : sizeY);

        // Apply scaling ratios and reflect in y axis in portrait
        locationLinePoints = new PointF[points.length];

        for (int index = 0; index < points.length; index++) {
            locationLinePoints[index] = new PointF();

            // Portrait turns the frame a quarter turn: view x comes from frame y measured from the
            // right edge, and view y comes from frame x. With the ratios above, (100, 50) maps to
            // (1080 - 112.5, 225) = (967.5, 225).
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                locationLinePoints[index].x = getWidth() - ratioX * points[index].y;
                locationLinePoints[index].y = ratioY * points[index].x;
            } else {
                locationLinePoints[index].x = ratioX * points[index].x;
                locationLinePoints[index].y = ratioY * points[index].y;
            }
        }

        // The old fade's listener is removed before cancelling it, so its end callback cannot hide
        // the view that was just made visible.
        final Animation previousAnimation = getAnimation();
        if (previousAnimation != null) {
            previousAnimation.setAnimationListener(null);
        }
        cancelAnimation();

        final Animation animation = new AlphaAnimation(1, 0);
        animation.setDuration(500);
        // Holds the view at zero alpha after the fade until the listener sets it invisible.
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setVisibility(INVISIBLE);
            }
        });

        startAnimation(animation);

        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (locationLinePoints != null) {
            // setColor also replaces the alpha, so the configured alpha must follow it; a
            // locationLineAlpha of 0.5 gives 127.
            linePaint.setColor(MWOverlay.locationLineColor);
            linePaint.setAlpha((int) (255 * MWOverlay.locationLineAlpha));
            linePaint.setStrokeWidth(MWOverlay.locationLineWidth * overlay.scaleFactor);

            // Each group of four points draws edges 0-1, 1-2, 2-3 and 3-0. Points left over when
            // the count is not a multiple of four are not drawn.
            for (int index = 0; index < locationLinePoints.length / 4; index++) {
                canvas.drawLine(
                        locationLinePoints[4 * index].x,
                        locationLinePoints[4 * index].y,
                        locationLinePoints[4 * index + 1].x,
                        locationLinePoints[4 * index + 1].y,
                        linePaint);
                canvas.drawLine(
                        locationLinePoints[4 * index + 1].x,
                        locationLinePoints[4 * index + 1].y,
                        locationLinePoints[4 * index + 2].x,
                        locationLinePoints[4 * index + 2].y,
                        linePaint);
                canvas.drawLine(
                        locationLinePoints[4 * index + 2].x,
                        locationLinePoints[4 * index + 2].y,
                        locationLinePoints[4 * index + 3].x,
                        locationLinePoints[4 * index + 3].y,
                        linePaint);
                canvas.drawLine(
                        locationLinePoints[4 * index + 3].x,
                        locationLinePoints[4 * index + 3].y,
                        locationLinePoints[4 * index].x,
                        locationLinePoints[4 * index].y,
                        linePaint);
            }
        }
    }
}
