/*
 * Finishes a zoom-button change once the reader answers the initialZoom update. Success refreshes
 * the zoom icon; an error steps zoomLevel back one, wrapping from below 0 to 2, or to 1 when both
 * step percents are equal. Either way, currentScale is then set to the scale of the resulting
 * level, so the next pinch starts from that step.
 */
package com.lormebex.barcodescanners;

import com.solvilio.cmbsdk.DataManSystem;
import com.solvilio.cmbsdk.DmccResponse;

class ZoomFallbackListener implements DataManSystem.OnResponseReceivedListener {
    final ZoomApplyListener applyListener;

    ZoomFallbackListener(ZoomApplyListener zoomApplyListener) {
        this.applyListener = zoomApplyListener;
    }

    public void onResponseReceived(DataManSystem dataManSystem, DmccResponse dmccResponse) {
        if (dmccResponse.getError() == null) {
            this.applyListener.activity.updateZoomIcon();
        } else {
            DisplayModeActivity displayModeActivity = this.applyListener.activity;
            displayModeActivity.zoomLevel--;
            if (this.applyListener.activity.zoomLevel < 0) {
                this.applyListener.activity.zoomLevel = 2;
                if (this.applyListener.levelsMatch) {
                    this.applyListener.activity.zoomLevel = 1;
                }
            }
        }
        switch (this.applyListener.activity.zoomLevel) {
            case 0:
                this.applyListener.activity.currentScale = 1.0f;
                return;
            case 1:
                DisplayModeActivity displayModeActivity2 = this.applyListener.activity;
                displayModeActivity2.currentScale = this.applyListener.activity.zoomFactor > 1.0f ? this.applyListener.activity.zoomFactor : 1.5f;
                return;
            case 2:
                DisplayModeActivity displayModeActivity3 = this.applyListener.activity;
                // Level 2 doubles a stored zoom above 1.0, so 2.5 gives 5.0; otherwise it uses
                // 3.0. The cap applies only once maxInitialZoom has been stored, so with a stored
                // limit of 4.0, 5.0 becomes 4.0.
                displayModeActivity3.currentScale = this.applyListener.activity.zoomFactor > 1.0f ? this.applyListener.activity.zoomFactor * 2.0f : 3.0f;
                if (Constants.settings.contains("maxInitialZoom") && this.applyListener.activity.currentScale > Constants.settings.getFloat("maxInitialZoom", 10.0f)) {
                    this.applyListener.activity.currentScale = Constants.settings.getFloat("maxInitialZoom", 10.0f);
                    return;
                }
                return;
            default:
                return;
        }
    }
}
