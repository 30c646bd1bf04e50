/*
 * Handles the New button of the search engine chooser by passing the activity and the row's
 * description view to Util.addCustomSearchEngine.
 */
package com.lormebex.barcodescanners;

import android.content.DialogInterface;

import com.lormebex.barcodescanners.utils.Util;

class AddSearchEngineListener implements DialogInterface.OnClickListener {

  final SearchEngineClickListener owner;

  AddSearchEngineListener(SearchEngineClickListener owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(DialogInterface dialog, int id) {
    Util.addCustomSearchEngine(owner.activity, owner.description);
  }
}
