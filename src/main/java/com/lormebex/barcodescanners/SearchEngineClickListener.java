/*
 * Shows the search engine chooser for the result settings screen. Names come from
 * Constants.getSearchURLs(false) in order, so a tapped position is the searchEngine index that
 * SearchEngineSelectListener stores and shows in the description view held here. The New button
 * hands off to AddSearchEngineListener; an Edit button, added only when the stored custom engine
 * list has entries, opens the custom engines screen through EditSearchEnginesListener. The helper
 * listeners read activity and description from this object.
 */
package com.lormebex.barcodescanners;

import android.view.View;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

class SearchEngineClickListener implements View.OnClickListener {

  /**
   * Shared with the helper listeners, which reach the activity and description through their owner
   * reference.
   */
  final SettingsActivity activity;
  final TextView description;

  SearchEngineClickListener(SettingsActivity activity, TextView description) {
    this.activity = activity;
    this.description = description;
  }

  @Override
  public void onClick(View view) {
    int searchUrlsSize = Constants.getSearchURLs(false).size();
    String[] searchUrls = new String[searchUrlsSize];
    for (int i = 0; i < Constants.getSearchURLs(false).size(); i++) {
      searchUrls[i] = Constants.getSearchURLs(false).get(i).name;
    }

    // Fixed ids for the first six rows; SearchEngineAdapter leaves any later row with its default
    // id.
    int[] searchIdList = {
        R.id.searchUsingItemGoogle,
        R.id.searchUsingItemYahoo,
        R.id.searchUsingItemEbay,
        R.id.searchUsingItemAmazon,
        R.id.searchUsingItemCustom1,
        R.id.searchUsingItemCustom2};

    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    List<Map<String, String>> items = new ArrayList<>();
    for (String item : searchUrls) {
      Map<String, String> elem = new HashMap<String, String>();
      elem.put("title", item);
      items.add(elem);
    }
    SimpleAdapter adapter =
        new SearchEngineAdapter(
            this,
            activity,
            items,
            android.R.layout.simple_list_item_1,
            new String[] {"title"},
            new int[] {android.R.id.text1},
            searchIdList);

    builder
        .setAdapter(adapter, new SearchEngineSelectListener(this, searchUrls))
        .setNegativeButton(android.R.string.cancel, null)
        .setTitle(R.string.setting_search_using_title)
        .setPositiveButton(R.string.button_new, new AddSearchEngineListener(this));

    JSONArray engines;
    // A missing key and unparsable JSON both count as no custom engines, which hides Edit.
    if (Constants.settings.contains("alternativeSearchEngines")) {
      try {
        engines =
            new JSONArray(Constants.settings.getString("alternativeSearchEngines", ""));
      } catch (Exception e) {
        engines = new JSONArray();
        e.printStackTrace();
      }
    } else {
      engines = new JSONArray();
    }
    if (engines.length() > 0) {
      builder.setNeutralButton(R.string.button_edit, new EditSearchEnginesListener(this));
    }

    builder.create().show();
  }
}
