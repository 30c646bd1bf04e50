/*
 * Callback for the zoom-percent command that toggleZoom sends. When the reader answers, it stores
 * the activity's new zoomLevel in the reader's initialZoom setting and hands that reply to
 * ZoomFallbackListener, keeping levelsMatch for it.
 */
package com.lormebex.barcodescanners;

import com.solvilio.cmbsdk.DataManSystem;
import com.solvilio.cmbsdk.DmccResponse;
import com.lormebex.barcodescanners.utils.Util;

class ZoomApplyListener implements DataManSystem.OnResponseReceivedListener {
    final DisplayModeActivity activity;
    final boolean levelsMatch;

    ZoomApplyListener(DisplayModeActivity displayModeActivity, boolean levelsMatch) {
        this.activity = displayModeActivity;
        this.levelsMatch = levelsMatch;
    }

    public void onResponseReceived(DataManSystem dataManSystem, DmccResponse dmccResponse) {
        Util.setCmbSDKFromSetting("initialZoom", String.valueOf(this.activity.zoomLevel), new ZoomFallbackListener(this));
    }
}
