/*
 * SimpleAdapter that gives each row the id at its position in itemIds; rows beyond the array keep
 * their default id, so the list may hold more engines than ids.
 */
package com.lormebex.barcodescanners;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

class SearchEngineAdapter extends SimpleAdapter {

  final SearchEngineClickListener owner;
  final int[] itemIds;

  SearchEngineAdapter(
      SearchEngineClickListener owner,
      Context context,
      List<? extends Map<String, ?>> data,
      int resource,
      String[] from,
      int[] to,
      int[] itemIds) {
    super(context, data, resource, from, to);
    this.owner = owner;
    this.itemIds = itemIds;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View v = super.getView(position, convertView, parent);
    if (position < itemIds.length) {
      v.setId(itemIds[position]);
    }
    return v;
  }
}
