/*
 * SimpleAdapter that gives each list row the view id at the same position in itemIds, so itemIds
 * needs an entry for every row.
 */
package com.lormebex.barcodescanners;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

class CameraItemAdapter extends SimpleAdapter {

  final CameraPickerClickListener picker;
  final int[] itemIds;

  CameraItemAdapter(
      CameraPickerClickListener picker,
      Context context,
      List<? extends Map<String, ?>> data,
      int resource,
      String[] from,
      int[] to,
      int[] itemIds) {
    super(context, data, resource, from, to);
    this.picker = picker;
    this.itemIds = itemIds;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View v = super.getView(position, convertView, parent);
    // The position indexes itemIds directly, unlike SearchEngineAdapter's length-checked lookup.
    v.setId(itemIds[position]);
    return v;
  }
}
