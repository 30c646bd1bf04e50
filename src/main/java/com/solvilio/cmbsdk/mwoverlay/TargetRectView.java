/*
 * Draws the decoder's target area as corner brackets or a crosshair. Outside CMB overlay mode it
 * also darkens everything around the scanning viewport and outlines it. Each onDraw fetches the
 * target rectangle from BarcodeScanner and copies the raw values into the owning overlay's target
 * fields. It then rotates the rectangle to match the display and scales it from percentages to
 * pixels. The viewport comes from the overlay's getViewportRect for the current rotation and view
 * size. Colours, alphas, widths and visibility flags are MWOverlay statics, and line widths are
 * multiplied by the overlay's scaleFactor.
 */
package com.solvilio.cmbsdk.mwoverlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Surface;
import android.view.View;

import com.lormebex.BarcodeScanner;

class TargetRectView extends View {
    /**
     * Reused for both the dark mask fill and the viewport outline, and reconfigured before each
     * use.
     */
    private final Paint maskPaint;
    private final Paint strokePaint;
    private final MWOverlay overlay;

    public TargetRectView(MWOverlay initOverlay, Context context) {
        super(context);
        overlay = initOverlay;
        maskPaint = new Paint();
        maskPaint.setShader(null);
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setShader(null);
        setDrawingCacheEnabled(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (MWOverlay.isTargetRectVisible) {
            // As the scaling below shows, left and top are read as the origin, right as the width
            // and bottom as the height, all as percentages of the frame.
            final RectF targetRectInfo = BarcodeScanner.MWBgetTargetRect();
            // The overlay gets these values before any rotation, so they stay in the decoder's
            // frame.
            overlay.targetRectLeft = targetRectInfo.left;
            overlay.targetRectTop = targetRectInfo.top;
            overlay.targetRectWidth = targetRectInfo.right;
            overlay.targetRectHeight = targetRectInfo.bottom;

            if (overlay.targetRectWidth > 0 && overlay.targetRectHeight > 0) {
                boolean squareTargetDraw = true;
                // When the width and height both round to 1 percent, a crosshair is drawn instead
                // of corner brackets.
                if (Math.round(targetRectInfo.right) == 1 && Math.round(targetRectInfo.bottom) == 1) {
                    squareTargetDraw = false;
                }


                // Falls back to 0, which equals Surface.ROTATION_0, when the view is not attached
                // to a display.
                int screenOrientation = 0;

                if (getDisplay() != null) {
                    screenOrientation = getDisplay().getRotation();
                }

                // At rotation 0 the frame lies a quarter turn from the screen, so width and height
                // swap and the new left is measured from the far edge. E.g. left 10, top 20, width
                // 30, height 40 becomes left 100 - 20 - 40 = 40, top 10, width 40, height 30.
                // Rotation 90 is left unchanged.
                if (screenOrientation == Surface.ROTATION_0) {
                    final float left = targetRectInfo.left;
                    targetRectInfo.left = 100 - targetRectInfo.top - targetRectInfo.bottom;
                    targetRectInfo.top = left;

                    final float right = targetRectInfo.right;
                    targetRectInfo.right = targetRectInfo.bottom;
                    targetRectInfo.bottom = right;

                } else if (screenOrientation == Surface.ROTATION_180) {
                    final float left = targetRectInfo.left;
                    targetRectInfo.left = targetRectInfo.top;
                    targetRectInfo.top = 100 - left - targetRectInfo.right;

                    final float right = targetRectInfo.right;
                    targetRectInfo.right = targetRectInfo.bottom;
                    targetRectInfo.bottom = right;

                } else if (screenOrientation == Surface.ROTATION_270) {
                    // Rotation 270 mirrors both axes; for example left 10 with width 30 becomes
                    // left 60.
                    targetRectInfo.left = 100 - targetRectInfo.left - targetRectInfo.right;
                    targetRectInfo.top = 100 - targetRectInfo.top - targetRectInfo.bottom;
                }

                // Scale width and height
                float width = targetRectInfo.right * getWidth() / 100;
                float height = targetRectInfo.bottom * getHeight() / 100;

                // Percentages become pixels, and right and bottom become real edges. In a
                // 1000x2000 view, left 40 with width 40 gives left 400 and right 800.
                targetRectInfo.left = targetRectInfo.left * getWidth() / 100;
                targetRectInfo.top = targetRectInfo.top * getHeight() / 100;
                targetRectInfo.right = targetRectInfo.left + width;
                targetRectInfo.bottom = targetRectInfo.top + height;

                // The percentages were checked as positive above, so this only fails when the view
                // itself has zero width or height.
                if (width > 0 && height > 0) {
                    strokePaint.setColor(MWOverlay.targetRectLineColor);
                    strokePaint.setAlpha((int) (255 * MWOverlay.targetRectLineAlpha));
                    strokePaint.setStrokeWidth(MWOverlay.targetRectLineWidth * overlay.scaleFactor);

                    width = targetRectInfo.right - targetRectInfo.left;
                    height = targetRectInfo.bottom - targetRectInfo.top;

                    if (squareTargetDraw) {
                        // Each bracket runs a third of the width along the top and bottom edges
                        // from each side. The left and right edges are drawn at full height.
                        float edgeWidth = width / 3;
                        canvas.drawLine(targetRectInfo.left, targetRectInfo.top, targetRectInfo.left + edgeWidth, targetRectInfo.top, strokePaint);
                        canvas.drawLine(targetRectInfo.left, targetRectInfo.top, targetRectInfo.left, targetRectInfo.bottom, strokePaint);
                        canvas.drawLine(targetRectInfo.left,
                                targetRectInfo.bottom,
                                targetRectInfo.left + edgeWidth,
                                targetRectInfo.bottom,
                                strokePaint);
                        canvas.drawLine(targetRectInfo.right - edgeWidth,
                                targetRectInfo.top,
                                targetRectInfo.right,
                                targetRectInfo.top,
                                strokePaint);
                        canvas.drawLine(targetRectInfo.right,
                                targetRectInfo.top,
                                targetRectInfo.right,
                                targetRectInfo.bottom,
                                strokePaint);
                        canvas.drawLine(targetRectInfo.right - edgeWidth,
                                targetRectInfo.bottom,
                                targetRectInfo.right,
                                targetRectInfo.bottom,
                                strokePaint);
                    } else {
                        // The crosshair is one horizontal and one vertical line through the
                        // rectangle's centre.
                        canvas.drawLine(targetRectInfo.left, targetRectInfo.top + height / 2, targetRectInfo.right, targetRectInfo.top + height / 2, strokePaint);
                        canvas.drawLine(targetRectInfo.left + width / 2, targetRectInfo.top, targetRectInfo.left + width / 2, targetRectInfo.bottom, strokePaint);
                    }
                }
            }
        }

        // In CMB mode this view draws only the target, and the mask and visibility handling below
        // are skipped.
        if (MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_CMB) {
            return;
        }
        if (MWOverlay.isViewportVisible) {
            int screenOrientation = 0;
            if (getDisplay() != null) {
                screenOrientation = getDisplay().getRotation();
            }
            final RectF viewport = overlay.getViewportRect(screenOrientation, getWidth(), getHeight());
            this.setVisibility(VISIBLE);
            maskPaint.setColor(Color.BLACK);
            maskPaint.setAlpha((int) (255 * MWOverlay.viewportAlpha));
            // Four bands tile the area outside the viewport: top and bottom span the full width,
            // and left and right fill the space between them. The bottom band starts at
            // viewport.bottom + 1, where the side bands end, so no two bands overlap. The right
            // band starts one pixel past viewport.right.
            maskPaint.setStyle(Paint.Style.FILL);

            // Draw top
            canvas.drawRect(0, 0, getWidth(), viewport.top, maskPaint);
            // Draw left
            canvas.drawRect(0, viewport.top, viewport.left, viewport.bottom + 1, maskPaint);
            // Draw right
            canvas.drawRect(viewport.right + 1, viewport.top, getWidth(), viewport.bottom + 1, maskPaint);
            // Draw bottom
            canvas.drawRect(0, viewport.bottom + 1, getWidth(), getHeight(), maskPaint);

            // The same paint is switched to a stroke for the viewport outline, with colour set
            // before alpha because setColor replaces the alpha.
            maskPaint.setColor(MWOverlay.viewportLineColor);
            maskPaint.setAlpha((int) (255 * MWOverlay.viewportLineAlpha));
            maskPaint.setStyle(Paint.Style.STROKE);
            maskPaint.setStrokeWidth(MWOverlay.viewportLineWidth * overlay.scaleFactor);

            canvas.drawRect(viewport.left, viewport.top, viewport.right, viewport.bottom, maskPaint);
        } else {
            // With no viewport, the view stays visible only while the target rectangle is enabled.
            this.setVisibility(MWOverlay.isTargetRectVisible ? VISIBLE : INVISIBLE);
        }
    }
}
