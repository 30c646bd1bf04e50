/*
 * Carries the scaled preview size and the visible container size from LayoutTask, and when run
 * hands them to a ScrollTask on the UI thread, which centres the scroll view.
 */
package com.solvilio.cmbsdk;

import com.solvilio.cmbsdk.utils.ThreadUtils;

class CenterTask implements Runnable {
    final LayoutTask layoutTask;
    final float layoutWidth;
    final double viewWidth;
    final float layoutHeight;
    final double viewHeight;

    CenterTask(LayoutTask layoutTask, float layoutWidth, double viewWidth, float layoutHeight, double viewHeight) {
        this.layoutTask = layoutTask;
        this.layoutWidth = layoutWidth;
        this.viewWidth = viewWidth;
        this.layoutHeight = layoutHeight;
        this.viewHeight = viewHeight;
    }

    @Override
    public void run() {
        ThreadUtils.runOnUiThread(new ScrollTask(this));
    }
}
