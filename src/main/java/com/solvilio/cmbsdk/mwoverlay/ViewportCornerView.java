/*
 * Draws short L-shaped ticks at the four corners of this view, using MWOverlay's viewport line
 * colour, alpha and width scaled by the owning overlay's scaleFactor.
 */
package com.solvilio.cmbsdk.mwoverlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

class ViewportCornerView extends View {
    private final Paint linePaint;
    private final MWOverlay overlay;

    public ViewportCornerView(MWOverlay initOverlay, Context context) {
        super(context);
        overlay = initOverlay;
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        setDrawingCacheEnabled(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Legacy overlay mode draws no corner ticks.
        if (MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_LEGACY) {
            return;
        }
        linePaint.setColor(MWOverlay.viewportLineColor);
        linePaint.setAlpha((int) (255 * MWOverlay.viewportLineAlpha));
        linePaint.setStrokeWidth(MWOverlay.viewportLineWidth * overlay.scaleFactor);

        // Length of each tick arm in pixels; a scaleFactor of 3 gives 30.
        final float scale = 10 * overlay.scaleFactor;

        // Each pair starts at a corner and runs inward along both edges that meet there.
        canvas.drawLine(0, 0, scale, 0, linePaint);
        canvas.drawLine(0, 0, 0, scale, linePaint);

        canvas.drawLine(getWidth(), 0, getWidth() - scale, 0, linePaint);
        canvas.drawLine(getWidth(), 0, getWidth(), scale, linePaint);

        canvas.drawLine(0, getHeight(), 0, getHeight() - scale, linePaint);
        canvas.drawLine(0, getHeight(), scale, getHeight(), linePaint);

        canvas.drawLine(getWidth(), getHeight(), getWidth(), getHeight() - scale, linePaint);
        canvas.drawLine(getWidth(), getHeight(), getWidth() - scale, getHeight(), linePaint);
    }
}
