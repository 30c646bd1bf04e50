/*
 * Darkens the top and bottom edges of the preview with the overlay's gradient shaders.
 */
package com.solvilio.cmbsdk.mwoverlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

class MWOverlayShadeView extends View {

    private final Paint paint;
    private final MWOverlay overlay;

    public MWOverlayShadeView(MWOverlay overlay, Context context) {
        super(context);
        this.overlay = overlay;
        paint = new Paint();
        paint.setColor(0xFF000000);
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.FILL);
        setDrawingCacheEnabled(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws two full-width bands, each 100 * overlay.scale px tall, one at each edge; with
        // scale 2 each band is 200 px. Each band is filled with its matching shader.
        paint.setShader(overlay.topShader);
        canvas.drawRect(0, 0, getWidth(), overlay.scale * 100, paint);
        paint.setShader(overlay.bottomShader);
        canvas.drawRect(0, (getHeight() - overlay.scale * 100), getWidth(), getHeight(), paint);
    }
}
