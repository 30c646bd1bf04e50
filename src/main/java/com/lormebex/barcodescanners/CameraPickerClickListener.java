/*
 * Opens the scanner camera chooser for the settings screen: two rows, rear at position 0 and front
 * at position 1, in an AlertDialog. CameraItemAdapter gives each row a fixed view id, and
 * CameraSelectListener stores the choice and rewrites the camera row through the activity and row
 * kept here.
 */
package com.lormebex.barcodescanners;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class CameraPickerClickListener implements View.OnClickListener {

  /**
   * Read by CameraSelectListener through its picker reference.
   */
  final SettingsActivity activity;
  final RelativeLayout cameraRow;

  CameraPickerClickListener(SettingsActivity activity, RelativeLayout cameraRow) {
    this.activity = activity;
    this.cameraRow = cameraRow;
  }

  @Override
  public void onClick(View view) {
    // Order matters: CameraSelectListener treats position 1 as front.
    String[] cameras = {activity.getString(R.string.setting_scanner_camera_rear), activity.getString(R.string.setting_scanner_camera_front)};
    int[] cameraIds = {
        R.id.scannerCameraItemRearCamera,
        R.id.scannerCameraItemFrontCamera};

    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    List<Map<String, String>> items = new ArrayList<>();
    for (String item : cameras) {
      Map<String, String> elem = new HashMap<String, String>();
      elem.put("title", item);
      items.add(elem);
    }
    SimpleAdapter adapter = new CameraItemAdapter(this, activity, items, android.R.layout.simple_list_item_1,
        new String[] {"title"}, new int[] {android.R.id.text1}, cameraIds);

    builder.setAdapter(adapter, new CameraSelectListener(this))
        .setNegativeButton(android.R.string.cancel, null)
        .setTitle(activity.getString(R.string.setting_scanner_camera_title))
        .create()
        .show();
  }
}
