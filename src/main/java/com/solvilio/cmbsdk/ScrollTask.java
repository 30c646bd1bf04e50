/*
 * Runs on the UI thread after LayoutTask, if the root layout still exists. It recomputes the scan
 * rectangles and scrolls the scroll view so the oversized preview is centred in the container. It
 * then rebuilds the overlay on the texture view, adding the view finder in OM_CMB mode, unpauses
 * it and requests layout.
 */
package com.solvilio.cmbsdk;

import com.solvilio.cmbsdk.mwoverlay.MWOverlay;

class ScrollTask implements Runnable {
    final CenterTask centerTask;

    ScrollTask(CenterTask centerTask) {
        this.centerTask = centerTask;
    }

    @Override
    public void run() {
        if (this.centerTask.layoutTask.preview.rootLayout != null) {
            this.centerTask.layoutTask.preview.updateScanRect();
            // The offset is half the overflow on each axis: 1316x2340 content in a 1080x2340
            // container scrolls to (658 − 540, 1170 − 1170) = (118, 0).
            this.centerTask.layoutTask.preview.scrollView.scrollTo((int)((double)(this.centerTask.layoutWidth / 2.0F) - this.centerTask.viewWidth / 2.0), (int)((double)(this.centerTask.layoutHeight / 2.0F) - this.centerTask.viewHeight / 2.0));
            this.centerTask.layoutTask.preview.connector.overlayView.removeOverlay();
            this.centerTask.layoutTask.preview.connector.overlayView.addOverlay(this.centerTask.layoutTask.preview.connector.context.getResources().getDisplayMetrics(), this.centerTask.layoutTask.preview.textureView);
            if (MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_CMB && this.centerTask.layoutTask.preview.scannerView != null) {
                this.centerTask.layoutTask.preview.connector.overlayView.addViewFinderToView(this.centerTask.layoutTask.preview.scannerView, this.centerTask.layoutTask.preview.connector.useDialogPreview);
            }

            this.centerTask.layoutTask.preview.connector.overlayView.setPaused(false);
            this.centerTask.layoutTask.preview.rootLayout.requestLayout();
        }

    }
}
