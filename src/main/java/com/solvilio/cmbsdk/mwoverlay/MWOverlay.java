package com.solvilio.cmbsdk.mwoverlay;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.lormebex.BarcodeScanner;

/**
 * Puts the overlay views over the camera preview and keeps them in step with the decoder. The
 * style fields are static, so they apply to every overlay in the process.
 */
public class MWOverlay {

    public enum OverlayMode {OM_LEGACY, OM_CMB}

    public enum PauseMode {PM_PAUSE, PM_STOP_BLINKING}

    public static OverlayMode overlayMode = OverlayMode.OM_CMB;

    public static int viewportLineColor = Color.WHITE;
    public static float viewportLineWidth = 1.0f;
    public static float viewportLineAlpha = 0.5f;
    public static float viewportAlpha = 0.5f;
    public static boolean isViewportVisible = true;

    public static int blinkingLineColor = Color.RED;
    public static float blinkingLineWidth = 1.0f;
    public static float blinkingLineAlpha = 1.0f;
    // seconds for one fade
    public static float blinkingSpeed = 0.25f;
    public static boolean isBlinkingLineVisible = true;

    public static int locationLineColor = Color.GREEN;
    public static float locationLineWidth = 4.0f;
    public static float locationLineAlpha = 1.0f;
    public static boolean isLocationLineVisible = true;

    public static int targetRectLineColor = Color.CYAN;
    public static float targetRectLineWidth = 3.0f;
    public static float targetRectLineAlpha = 1.0f;
    public static boolean isTargetRectVisible = true;

    // Written by the views as they draw; the refresh compares them with the decoder.
    float currentBlinkingSpeed;
    float targetRectLeft, targetRectTop, targetRectWidth, targetRectHeight;
    int scanDirection;

    float scale = 1.0f;
    float scaleFactor = 1.0f;
    Shader topShader, bottomShader;
    boolean paused;
    PauseMode pauseMode = PauseMode.PM_PAUSE;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextureView textureView;
    private TargetRectView targetRectView;
    private MWOverlayScanLineView scanLineView;
    private LocationLineView locationLineView;
    private MWOverlayShadeView shadeView;
    private ViewportCornerView cornerView;
    private boolean attached;

    /**
     * Redraws a view when the decoder's target rect or direction, the blinking speed or a
     * visibility flag changed since it last drew, every 300 ms while attached.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            if (!attached) {
                return;
            }
            RectF target = BarcodeScanner.MWBgetTargetRect();
            if (isTargetRectVisible && (target.left != targetRectLeft || target.top != targetRectTop || target.right != targetRectWidth || target.bottom != targetRectHeight)) {
                targetRectView.invalidate();
            }
            boolean shown = scanLineView.getVisibility() == View.VISIBLE;
            if (isBlinkingLineVisible && (!shown || (!paused && currentBlinkingSpeed != blinkingSpeed))) {
                // An invisible view does not draw, so it cannot show itself again.
                scanLineView.setVisibility(View.VISIBLE);
                scanLineView.startBlinking();
            }
            if (BarcodeScanner.MWBgetDirection() != scanDirection || (shown && !isBlinkingLineVisible)) {
                scanLineView.invalidate();
            }
            handler.postDelayed(this, 300);
        }
    };

    public MWOverlay(Context context) {
        this.context = context;
    }

    /**
     * Adds the target rect, scan line and location views over the preview, at the texture's size.
     */
    public void addOverlay(DisplayMetrics metrics, TextureView textureView) {
        this.textureView = textureView;
        scale = scaleFactor = metrics.density;

        targetRectView = new TargetRectView(this, context);
        scanLineView = new MWOverlayScanLineView(this, context);
        locationLineView = new LocationLineView(this, context);

        ViewGroup parent = (ViewGroup) textureView.getParent();
        int index = parent.indexOfChild(textureView) + 1;
        ViewGroup.LayoutParams size = textureView.getLayoutParams();
        parent.addView(targetRectView, index, new RelativeLayout.LayoutParams(size.width, size.height));
        parent.addView(scanLineView, index + 1, new RelativeLayout.LayoutParams(size.width, size.height));
        parent.addView(locationLineView, index + 2, new RelativeLayout.LayoutParams(size.width, size.height));

        if (isBlinkingLineVisible) {
            scanLineView.startBlinking();
        }
        attached = true;
        handler.postDelayed(refresh, 300);
    }

    public void removeOverlay() {
        attached = false;
        handler.removeCallbacks(refresh);
        if (locationLineView != null) {
            locationLineView.cancelAnimation();
        }
        if (scanLineView != null) {
            scanLineView.clearAnimation();
        }
        for (View view : new View[]{targetRectView, scanLineView, locationLineView, shadeView, cornerView}) {
            if (view != null && view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
        targetRectView = null;
        scanLineView = null;
        locationLineView = null;
        shadeView = null;
        cornerView = null;
    }

    public boolean isAttached() {
        return attached;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        if (scanLineView != null) {
            // PM_STOP_BLINKING cancels the animation, so resuming starts it again.
            if (!paused && isBlinkingLineVisible) {
                scanLineView.startBlinking();
            }
            scanLineView.invalidate();
        }
    }

    /**
     * Points come four per code in the frame of sizeX by sizeY.
     */
    public void showLocations(PointF[] points, int sizeX, int sizeY) {
        if (attached) {
            locationLineView.showLocationLines(points, sizeX, sizeY);
        }
    }

    /**
     * Adds the corner marks over the scanner view, which covers the visible part of the preview,
     * and in the dialog preview shades its top and bottom bands behind the buttons.
     */
    public void addViewFinderToView(RelativeLayout view, boolean useDialogPreview) {
        for (View old : new View[]{shadeView, cornerView}) {
            if (old != null && old.getParent() != null) {
                ((ViewGroup) old.getParent()).removeView(old);
            }
        }
        shadeView = null;
        if (useDialogPreview) {
            float height = view.getHeight() > 0 ? view.getHeight() : view.getLayoutParams().height;
            topShader = new LinearGradient(0, 0, 0, 100 * scale, 0x99000000, Color.TRANSPARENT, Shader.TileMode.CLAMP);
            bottomShader = new LinearGradient(0, height - 100 * scale, 0, height, Color.TRANSPARENT, 0x99000000, Shader.TileMode.CLAMP);
            shadeView = new MWOverlayShadeView(this, context);
            view.addView(shadeView, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }
        cornerView = new ViewportCornerView(this, context);
        view.addView(cornerView, shadeView == null ? 0 : 1, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * The area the scan lines cross; the decoder's scanning rect lies within the viewport.
     */
    public RectF getScanningRect(int rotation, int width, int height) {
        return getViewportRect(rotation, width, height);
    }

    /**
     * The part of a width by height view over the preview that is on screen: the preview is
     * larger than its container and scrolled to the centre. The whole view without a preview.
     */
    public RectF getViewportRect(int rotation, int width, int height) {
        Rect visible = new Rect();
        Point origin = new Point();
        if (textureView == null || textureView.getWidth() == 0 || textureView.getHeight() == 0 || !textureView.getGlobalVisibleRect(visible, origin)) {
            return new RectF(0, 0, width, height);
        }
        visible.offset(-origin.x, -origin.y);
        float ratioX = (float) width / textureView.getWidth();
        float ratioY = (float) height / textureView.getHeight();
        return new RectF(visible.left * ratioX, visible.top * ratioY, visible.right * ratioX, visible.bottom * ratioY);
    }
}
