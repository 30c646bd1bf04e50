/*
 * Sizes the camera preview views so the preview covers the container without distortion. The
 * preview's aspect ratio is scaled up until both sides cover the container, so the content may
 * overflow on one axis. The scroll view and root layout are pinned to the container size, while
 * the content layout and texture view take the larger scaled size. Button and overlay margins are
 * then shifted by half the overflow so they land in the visible area. Last, a CenterTask is posted
 * that scrolls the overflow into the centre.
 */
package com.solvilio.cmbsdk;

import android.os.Handler;
import android.util.TypedValue;
import android.view.Display;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.solvilio.cmbsdk.mwoverlay.MWOverlay;

class LayoutTask implements Runnable {
    final ScannerPreview preview;

    LayoutTask(ScannerPreview preview) {
        this.preview = preview;
    }

    @Override
    public void run() {
        // Nothing happens until the views exist and the container is attached; getDisplay returns
        // null for a detached view, so no CenterTask is posted either.
        if (this.preview.rootLayout != null && this.preview.container != null) {
            Display display = this.preview.container.getDisplay();
            if (display != null) {
                double containerWidth = (double)this.preview.container.getMeasuredWidth();
                double containerHeight = (double)this.preview.container.getMeasuredHeight();
                float newWidth = 0.0F;
                float newHeight = 0.0F;
                double viewRatio = (double)((float)this.preview.connector.previewResolution.y / (float)this.preview.connector.previewResolution.x);
                // If the height scaled from the full container width already covers the container,
                // the width fits and the height overflows. Otherwise the height fits and the width
                // overflows. E.g. previewResolution x=720, y=1280 gives a ratio of 1.778. A
                // 1080x2340 container gets 1920 < 2340, so newWidth = round(2340 / 1.778) = 1316
                // and newHeight = 2340. That leaves 236 px of width overflow, 118 per side.
                if (viewRatio * containerWidth >= containerHeight) {
                    newHeight = (float)Math.round(viewRatio * containerWidth);
                    newWidth = (float)Math.round(containerWidth);
                } else {
                    newWidth = (float)Math.round(containerHeight / viewRatio);
                    newHeight = (float)Math.round(containerHeight);
                }

                ViewGroup.LayoutParams scrollViewParams = new RelativeLayout.LayoutParams((int)Math.round(containerWidth), (int)Math.round(containerHeight));
                this.preview.scrollView.setLayoutParams(scrollViewParams);

                ViewGroup.LayoutParams rootLayoutParams;
                // Any exception while copying the size to the root layout is swallowed, so the
                // rest of the layout still runs.
                try {
                    rootLayoutParams = this.preview.rootLayout.getLayoutParams();
                    if (rootLayoutParams != null) {
                        rootLayoutParams.width = scrollViewParams.width;
                        rootLayoutParams.height = scrollViewParams.height;
                        this.preview.rootLayout.setLayoutParams(rootLayoutParams);
                    }
                } catch (Exception e) {
                }

                this.preview.contentLayout.setLayoutParams(new FrameLayout.LayoutParams(Math.round(newWidth), Math.round(newHeight)));
                this.preview.textureView.setLayoutParams(new RelativeLayout.LayoutParams(Math.round(newWidth), Math.round(newHeight)));
                RelativeLayout.LayoutParams params;
                int margin;
                if (MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_LEGACY) {
                    if (this.preview.connector.torchButtonEnabled && this.preview.flashButton != null) {
                        params = (RelativeLayout.LayoutParams)this.preview.flashButton.getLayoutParams();
                        margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.0F, this.preview.displayMetrics);
                        // Half the overflow plus 6 dp puts the right-aligned flash button just
                        // inside the visible corner. In the example above, topMargin = 0 + 6 dp
                        // and rightMargin = (1316 - 1080) / 2 + 6 dp = 118 + 6 dp.
                        params.topMargin = (int)((double)(newHeight / 2.0F) - containerHeight / 2.0) + margin;
                        params.rightMargin = (int)(((double)newWidth - containerWidth) / 2.0) + margin;
                        this.preview.flashButton.setLayoutParams(params);
                    }

                    if (this.preview.connector.zoomButtonEnabled && this.preview.zoomButton != null) {
                        params = (RelativeLayout.LayoutParams)this.preview.zoomButton.getLayoutParams();
                        margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.0F, this.preview.displayMetrics);
                        params.topMargin = (int)(((double)newHeight - containerHeight) / 2.0) + margin;
                        params.leftMargin = (int)(((double)newWidth - containerWidth) / 2.0) + margin;
                        this.preview.zoomButton.setLayoutParams(params);
                    }

                    if ((this.preview.connector.bit128Enabled || this.preview.connector.useDialogPreview) && this.preview.closeButton != null) {
                        params = (RelativeLayout.LayoutParams)this.preview.closeButton.getLayoutParams();
                        margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.0F, this.preview.displayMetrics);
                        // The close button is moved to the bottom of the visible area: visible
                        // bottom minus its own width (the 50 dp size set in showScanner) minus 6
                        // dp.
                        params.topMargin = (int)(((double)newHeight - containerHeight) / 2.0 + containerHeight) - params.width - margin;
                        params.rightMargin = (int)(((double)newWidth - containerWidth) / 2.0) + margin;
                        this.preview.closeButton.setLayoutParams(params);
                    }
                } else if (this.preview.scannerView != null) {
                    RelativeLayout.LayoutParams scannerViewParams = (RelativeLayout.LayoutParams)this.preview.scannerView.getLayoutParams();
                    scannerViewParams.height = (int)containerHeight;
                    scannerViewParams.width = (int)containerWidth;
                    scannerViewParams.addRule(13);
                    this.preview.scannerView.setLayoutParams(scannerViewParams);
                }

                if (this.preview.topOverlay != null) {
                    params = (RelativeLayout.LayoutParams)this.preview.topOverlay.getLayoutParams();
                    // Puts the overlay's top 80 dp above the visible bottom, shifted down by half
                    // the overflow and by 6 dp.
                    params.topMargin = (int)(((double)newHeight - containerHeight) / 2.0 + (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.0F, this.preview.displayMetrics) + containerHeight - (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80.0F, this.preview.displayMetrics));
                    this.preview.topOverlay.setLayoutParams(params);
                }

                // The handler uses this thread's looper, the UI looper when run through
                // scheduleLayout. The centring is posted rather than run directly, so it executes
                // on a later pass of that looper.
                Handler handler = new Handler();
                handler.postDelayed(new CenterTask(this, newWidth, containerWidth, newHeight, containerHeight), 1L);
            }
        }

    }
}
