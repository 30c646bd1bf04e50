/*
 * Handles a tap in the camera chooser: stores useFrontCamera as true for position 1 and false
 * otherwise, then rewrites the camera row's description through the activity's setRowTexts.
 */
package com.lormebex.barcodescanners;

import android.content.DialogInterface;

class CameraSelectListener implements DialogInterface.OnClickListener {

  final CameraPickerClickListener picker;

  CameraSelectListener(CameraPickerClickListener picker) {
    this.picker = picker;
  }

  @Override
  public void onClick(final DialogInterface dialog, final int which) {
    Constants.settings.edit().putBoolean("useFrontCamera", which == 1).apply();
    // The label is picked from the stored flag, so the row shows what was saved.
    picker.activity.setRowTexts(
        picker.cameraRow,
        picker.activity.getString(R.string.setting_scanner_camera_title),
        picker.activity.getString(
            Constants.settings.getBoolean("useFrontCamera", false)
                ? R.string.setting_scanner_camera_front
                : R.string.setting_scanner_camera_rear));
  }
}
