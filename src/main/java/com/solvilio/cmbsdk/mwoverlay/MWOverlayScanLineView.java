/*
 * Draws the blinking scan line over the camera preview inside the scanning rectangle supplied by
 * MWOverlay. Visibility follows the static MWOverlay.isBlinkingLineVisible flag, and the alpha
 * animation is started or cancelled only when visibility changes. On each draw it reads the scan
 * direction from BarcodeScanner and stores it on the overlay. In portrait it swaps the horizontal
 * and vertical bits, then draws horizontal, vertical and diagonal lines, or a pause symbol when
 * the overlay is paused.
 */
package com.solvilio.cmbsdk.mwoverlay;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.lormebex.BarcodeScanner;

class MWOverlayScanLineView extends View {

    private MWOverlay overlay;
    private Paint paint;

    public MWOverlayScanLineView(MWOverlay overlay, Context context) {
        super(context);
        this.overlay = overlay;

        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        setDrawingCacheEnabled(true);
    }

    /**
     * Fades alpha from 1 to 0 and back without end; each half cycle lasts blinkingSpeed seconds,
     * so 0.5 gives 500 ms. The speed used is stored on the overlay as currentBlinkingSpeed.
     */
    public void startBlinking() {
        Animation animation = new AlphaAnimation(1.0f, 0.0f);

        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setDuration((long) (1000 * MWOverlay.blinkingSpeed));
        startAnimation(animation);

        overlay.currentBlinkingSpeed = MWOverlay.blinkingSpeed;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int rotation = 0;

        if (getDisplay() != null)
            rotation = getDisplay().getRotation();

        // Rotation defaults to 0 while the view is not attached to a display.
        RectF scanningArea = overlay.getScanningRect(rotation, getWidth(), getHeight());

        // Acts only when the flag and the current visibility disagree, so the animation is not
        // restarted on every frame.
        if (MWOverlay.isBlinkingLineVisible != (getVisibility() == View.VISIBLE)) {
            if (MWOverlay.isBlinkingLineVisible) {
                setVisibility(View.VISIBLE);
                startBlinking();
            } else {
                Animation animation = getAnimation();
                if (animation != null) {
                    animation.cancel();
                    animation.reset();
                }
                setVisibility(View.INVISIBLE);
            }
        }

        if (!MWOverlay.isBlinkingLineVisible) {
            return;
        }

        paint.setColor(MWOverlay.blinkingLineColor);
        paint.setAlpha((int) (MWOverlay.blinkingLineAlpha * 255));
        // The line width is scaled by the overlay's scale factor, so it stays proportional on
        // different screen densities.
        paint.setStrokeWidth(MWOverlay.blinkingLineWidth * overlay.scale);

        int scanDirection = BarcodeScanner.MWBgetDirection();

        overlay.scanDirection = scanDirection;

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

            // Evaluate to bit positions 0 and 1; the added 0.01 keeps a result such as 0.9999 from
            // truncating to 0.
            double xBitPos = (Math.log(1) / Math.log(2));
            double yBitPos = (Math.log(2) / Math.log(2));

            // Example: direction 1 (horizontal only) becomes 2 (vertical only). The 0xc mask keeps
            // bits 4 and 8 unchanged.
            int x = (int) (xBitPos + 0.01);
            int y = (int) (yBitPos + 0.01);

            // swap the horizontal and vertical direction bits
            scanDirection = (scanDirection & 0xc) | ((1 & (scanDirection >> y)) << x) | (1 & (scanDirection >> x)) << y;
        }

        if (overlay.paused) {
            // Stopping the blinking does not return, so the scan lines below are still drawn
            // without animation.
            if (overlay.pauseMode == MWOverlay.PauseMode.PM_STOP_BLINKING) {
                Animation animation = getAnimation();
                if (animation != null) {
                    animation.cancel();
                    animation.reset();
                }
            } else if (overlay.pauseMode == MWOverlay.PauseMode.PM_PAUSE) {
                // The pause symbol is a square one tenth of the smaller view side, centred in the
                // scanning area. Two bars each fill a third of its width, with a third-wide gap
                // between them. For a 1000x600 view that is a 60 px square with bars from cx-30 to
                // cx-10 and from cx+10 to cx+30. The paint style is stroke, so the bars are drawn
                // as outlines.
                float pauseMinDimension = Math.min(getHeight(), getWidth()) / 10.0f;
                canvas.drawRect(scanningArea.left + scanningArea.width() / 2.0f - pauseMinDimension / 2.0f, scanningArea.top + scanningArea.height() / 2.0f - pauseMinDimension / 2.0f, scanningArea.left + scanningArea.width() / 2.0f - pauseMinDimension / 2.0f + pauseMinDimension / 3.0f,
                        scanningArea.top + scanningArea.height() / 2.0f - pauseMinDimension / 2.0f + pauseMinDimension, paint);
                canvas.drawRect(scanningArea.left + scanningArea.width() / 2.0f + pauseMinDimension / 6.0f, scanningArea.top + scanningArea.height() / 2.0f - pauseMinDimension / 2,
                        scanningArea.left + scanningArea.width() / 2.0f + pauseMinDimension / 6.0f + pauseMinDimension / 3.0f, scanningArea.top + scanningArea.height() / 2.0f - pauseMinDimension / 2.0f + pauseMinDimension, paint);
                return;
            }
        }

        // Bit 1 or the all-directions bit 4 draws a horizontal line through the middle of the
        // area.
        if ((scanDirection & 1) > 0 || (scanDirection & 4) > 0) {
            canvas.drawLine(scanningArea.left, scanningArea.top + scanningArea.height() / 2, scanningArea.right, scanningArea.top + scanningArea.height() / 2, paint);
        }

        // Bit 2 or bit 4 draws a vertical line through the middle of the area.
        if ((scanDirection & 2) > 0 || (scanDirection & 4) > 0) {
            canvas.drawLine(scanningArea.left + scanningArea.width() / 2, scanningArea.top, scanningArea.left + scanningArea.width() / 2, scanningArea.bottom - 1, paint);
        }

        // Bit 4 adds both diagonals, inset 2 px from each corner.
        if ((scanDirection & 4) > 0) {

            canvas.drawLine(scanningArea.left + 2, scanningArea.top + 2,
                    scanningArea.right - 2, scanningArea.bottom - 2, paint);

            canvas.drawLine(scanningArea.right - 2, scanningArea.top + 2,
                    scanningArea.left + 2, scanningArea.bottom - 2, paint);
        }
    }
}
