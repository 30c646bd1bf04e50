/*
 * Stores the tapped position as searchEngine and shows its name in the description view. The name
 * array was built together with the dialog, so positions and names line up.
 */
package com.lormebex.barcodescanners;

import android.content.DialogInterface;

class SearchEngineSelectListener implements DialogInterface.OnClickListener {

  final SearchEngineClickListener owner;
  final String[] searchEngineNames;

  SearchEngineSelectListener(SearchEngineClickListener owner, String [] searchEngineNames) {
    this.owner = owner;
    this.searchEngineNames = searchEngineNames;
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int item) {
    Constants.settings.edit().putInt("searchEngine", item).apply();
    owner.description.setText(searchEngineNames[item]);
  }
}
