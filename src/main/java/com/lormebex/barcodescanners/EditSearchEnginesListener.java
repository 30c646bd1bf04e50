/*
 * Handles the Edit button by starting the alternativeSearchEngines settings screen for a result.
 * Request code 3333 equals SettingsActivity's searchRequestCode, so on return the search row text
 * is rebuilt, and the extra keys match settingsTypeKey and returnResultKey.
 */
package com.lormebex.barcodescanners;

import android.content.DialogInterface;
import android.content.Intent;

class EditSearchEnginesListener implements DialogInterface.OnClickListener {

  final SearchEngineClickListener owner;

  EditSearchEnginesListener(SearchEngineClickListener owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int i) {
    Intent searchEnginesIntent = new Intent(owner.activity, SettingsActivity.class);
    searchEnginesIntent.putExtra("settingsType", "alternativeSearchEngines");
    searchEnginesIntent.putExtra("returnResult", true);
    owner.activity.startActivityForResult(searchEnginesIntent, 3333);
  }
}
