/*
 * Shows the saved scan history as a list and lets the user open, delete, select, share or export
 * entries. onCreate loads the entries from Constants.getHistoryArray into a HistoryAdapter. After
 * any change to the stored history, refreshList reloads that array and, when asked, installs a new
 * adapter. A long press turns on selection mode: selectedItems holds each chosen entry as its JSON
 * string, the clear menu item becomes select-all, and the export bar appears. Sharing, exporting
 * and cancelling all end in exitSelectionMode, and swipe-left deletion is turned off while
 * selection mode is on.
 */
package com.lormebex.barcodescanners;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lormebex.barcodescanners.Objects.HistoryObject;
import com.lormebex.barcodescanners.utils.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryActivity extends AppCompatActivity {
    private Context context;
    /**
     * Raw list of HistoryObject entries that HistoryAdapter casts back on every read; refreshList
     * replaces the whole list rather than editing it.
     */
    private ArrayList historyItems;
    private HistoryAdapter adapter;
    private RecyclerView historyList;
    private TextView emptyView;
    /**
     * Assigned only in onCreateOptionsMenu, yet refreshList, exitSelectionMode and the long-press
     * handler all dereference it, so they depend on the menu having been created.
     */
    private MenuItem clearMenuItem;

    private LinearLayout exportBar;
    private Button cancelExportButton;
    private Button exportCsvButton;
    private ImageButton multiShareButton;

    /**
     * Entries are stored as the strings from HistoryObject.getJSONfromHistoryObject(..., true),
     * and toggling, select-all and isSelected all compare these strings, so two entries with
     * identical JSON count as one selection.
     */
    private ArrayList selectedItems;
    private boolean selectionMode = false;

    /**
     * Holds the barcode result of the entry most recently opened by showResultDialog.
     */
    private String lastBarcodeResult = "";

    /**
     * Puts back the delete icon and clear title, hides the export bar, drops every selection and
     * rebuilds the adapter so that no row still shows its select marker.
     */
    private void exitSelectionMode() {
        selectionMode = false;
        clearMenuItem.setIcon(android.R.drawable.ic_menu_delete);
        clearMenuItem.setTitle(R.string.history_clear_title);
        exportBar.setVisibility(View.GONE);
        selectedItems = new ArrayList<>();
        refreshList(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        context = this;

        // Creates the shared preferences handle if nothing has yet, so the clear action below can
        // write historyCache through Constants.settings.
        if (Constants.settings == null) {
            Constants.settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }

        // toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // A null title leaves the toolbar with only the up arrow and the menu.
            getSupportActionBar().setTitle(null);
        }

        historyList = (RecyclerView) findViewById(R.id.rvHistory);
        emptyView = (TextView) findViewById(R.id.tvNoHistory);
        exportBar = (LinearLayout) findViewById(R.id.llExportBar);
        cancelExportButton = (Button) findViewById(R.id.btnCancelExport);
        exportCsvButton = (Button) findViewById(R.id.btnExportCSV);
        multiShareButton = (ImageButton) findViewById(R.id.ibMultiShare);

        cancelExportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitSelectionMode();
            }
        });

        exportCsvButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exportCsv();
            }
        });

        multiShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sharing with nothing selected shows a message with "share" filled into the error
                // string and keeps selection mode on.
                if (selectedItems.isEmpty()) {
                    Util.showMessage(getString(R.string.warning_message_sorry),
                            getString(R.string.error_selecting_barcodes, "share"),
                            context);
                } else {
                    Calendar calendar = Calendar.getInstance();
                    System.out.println("Current time => " + calendar.getTime());

                    DateFormat dateFormat = new SimpleDateFormat("dd/MMM/yyyy HH:mm", Locale.getDefault());
                    String date = dateFormat.format(calendar.getTime());

                    // Plain-text body: a header with the current date, then one line per
                    // selection; for example bcType "A", bcSubType "B" and bcResult "xyz" give
                    // "[A-B] xyz", and an empty subtype gives "[A] xyz".
                    StringBuilder sb = new StringBuilder("BarcodeScanner History, " + date + "\n\n");

                    for (Object itemObject : selectedItems) {
                        // An entry whose JSON can't be parsed or lacks one of the keys is skipped,
                        // and the rest of the message is still built.
                        try {
                            String item = (String) itemObject;
                            JSONObject object = new JSONObject(item);
                            String symbology = object.getString("bcType");
                            if (!TextUtils.isEmpty(object.getString("bcSubType"))) {
                                symbology = symbology + "-" + object.getString("bcSubType");
                            }
                            sb.append("\n[").append(symbology).append("] ").append(object.getString("bcResult"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "BarcodeScanner History");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
                    sendIntent.setType("text/plain");

                    // If no app handles ACTION_SEND a toast appears instead; in both cases the
                    // selection is cleared afterwards.
                    try {
                        startActivity(sendIntent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(HistoryActivity.this, R.string.warning_activity_not_found,
                                Toast.LENGTH_LONG).show();
                    }

                    exitSelectionMode();
                }
            }
        });

        historyItems = Constants.getHistoryArray();
        adapter = new HistoryAdapter();

        historyList.setLayoutManager(new LinearLayoutManager(context));
        historyList.setAdapter(adapter);
        // Swipe handling and the animation highlight attach to the RecyclerView itself, so they
        // keep working after refreshList swaps in a new adapter.
        setupSwipeToDelete();
        addSeparatorDecoration();

        // Visibility changes only when it differs from the wanted state. The clear menu item isn't
        // touched here, because onCreateOptionsMenu sets its visibility from historyItems.
        if (historyItems.size() != 0) {
            if (historyList.getVisibility() == View.GONE) {
                historyList.setVisibility(View.VISIBLE);
            }
        } else {
            if (historyList.getVisibility() == View.VISIBLE) {
                historyList.setVisibility(View.GONE);
            }

            if (emptyView.getVisibility() == View.GONE) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }

        // Starts with an empty list, not null, so the isEmpty checks in share and export and the
        // contains checks during binding work before any selection is made.
        selectionMode = false;
        selectedItems = new ArrayList<>();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_history, menu);
        clearMenuItem = menu.findItem(R.id.menuClearHistory);
        // Clear is offered only when there is at least one history entry.
        clearMenuItem.setVisible(historyItems.size() > 0);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menuClearHistory) {
            // In selection mode this item means select-all. Each adapter row's JSON string is
            // added unless already present, so entries picked earlier aren't duplicated, and then
            // every row rebinds to show its marker.
            if (selectionMode) {
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    JSONObject object = HistoryObject.getJSONfromHistoryObject(adapter.getItem(i), true);

                    if (object == null) {
                        Log.e("HistoryActivity", "Couldn't create JSON from HistoryObject at [setObjectForMultiSharing]");
                    } else if (!selectedItems.contains(object.toString())) {
                        selectedItems.add(object.toString());
                    }
                }

                adapter.notifyDataSetChanged();
            } else {
                // Outside selection mode it asks for confirmation and then wipes history by
                // storing an empty JSON array under historyCache; refreshList then finds no
                // entries and shows the empty view.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getString(R.string.history_clear_title) + "?")
                        .setMessage(R.string.history_clear_message)
                        .setPositiveButton(R.string.history_clear_title, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                JSONArray historyArray = new JSONArray();
                                Constants.settings.edit().putString("historyCache", historyArray.toString()).apply();
                                refreshList(true);
                            }
                        }).setNegativeButton(android.R.string.cancel, null);

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation just closes this screen rather than starting a parent activity.
        finish();
        return super.onSupportNavigateUp();
    }

    private void showResultDialog(HistoryObject history) {

        lastBarcodeResult = history.barcodeResult;
        // A timestamp of zero or less means no time is known, so the dialog gets an empty date
        // string instead of a formatted one.
        if (history.timeStamp > 0) {

            Util.displayResultDialog(history.barcodeType, history.barcodeSubType, history.barcodeResult, Util.getDateAndTimeFromStamp(history.timeStamp, false, context), context);
        } else {
            Util.displayResultDialog(history.barcodeType, history.barcodeSubType, history.barcodeResult, "", context);
        }
    }

    /**
     * Writes the selected entries to a CSV file in the app's external files directory and hands it
     * to a share intent through FileProvider.
     */
    private void exportCsv() {
        if (selectedItems.isEmpty()) {
            Util.showMessage(getString(R.string.warning_message_sorry),
                    getString(R.string.error_selecting_barcodes, "export"),
                    context);
        } else {
            Calendar calendar = Calendar.getInstance();
            System.out.println("Current time => " + calendar.getTime());

            DateFormat dateFormat = new SimpleDateFormat("dd/MMM/yyyy HH:mm", Locale.getDefault());
            String date = dateFormat.format(calendar.getTime());

            StringBuilder builder = new StringBuilder();
            // The file opens with a title cell and the export date, then an empty quoted row, then
            // the heading row Symbology, Code, Timestamp, Date; each entry adds one fully quoted
            // row below.
            builder.append("\"BarcodeScanner History\",\"").append(date)
                    .append("\"\n\"\"\n\"Symbology\",\"Code\",\"Timestamp\",\"Date\"");

            for (Object itemObject : selectedItems) {
                try {
                    String item = (String) itemObject;
                    JSONObject object = new JSONObject(item);
                    // Each row's Date comes from bcTimestamp parsed as epoch milliseconds and
                    // formatted with the same pattern as the header; a stamp that isn't numeric
                    // throws, and that row is skipped.
                    calendar.setTimeInMillis(Long.parseLong(object.getString("bcTimestamp")));
                    String historyDate = dateFormat.format(calendar.getTime());

                    String symbology = object.getString("bcType");
                    if (!TextUtils.isEmpty(object.getString("bcSubType"))) {
                        symbology = symbology + "-" + object.getString("bcSubType");
                    }

                    // Double quotes inside the code are doubled to keep the CSV field intact, so a
                    // result a"b is written as "a""b"; symbology and timestamp go in unchanged.
                    builder.append("\n\"").append(symbology)
                            .append("\",\"").append(object.getString("bcResult").replaceAll("\"", "\"\""))
                            .append("\",\"").append(object.getString("bcTimestamp"))
                            .append("\",\"").append(historyDate).append("\"");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            builder.append("\n\"\"\n\"Example Vendor\"");

            File dir = getExternalFilesDir(null);
            // With no writable external files directory, nothing is written or shared and
            // selection mode stays on.
            if (dir != null && dir.canWrite()) {
                // The millisecond suffix gives each export its own file name, so a new export
                // doesn't overwrite an earlier one.
                File file = new File(dir, "BarcodeScannerHistory_" + System.currentTimeMillis() + ".csv");
                try (FileOutputStream stream = new FileOutputStream(file)) {
                    stream.write(builder.toString().getBytes());
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }

                // The authority string must match the FileProvider declared for the app, and
                // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content URI.
                Uri uri = FileProvider.getUriForFile(this, "com.lormebex.barcodescanners.provider", file);
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "BarcodeScanner History");
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                sendIntent.setType("text/csv");

                try {
                    startActivity(sendIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, R.string.warning_activity_not_found,
                            Toast.LENGTH_LONG).show();
                }

                exitSelectionMode();
            }
        }
    }

    /**
     * An entry counts as selected when its JSON string is in selectedItems; if the JSON can't be
     * built, the row is treated as unselected.
     */
    private boolean isSelected(HistoryObject object) {
        boolean isSelected;
        JSONObject history = HistoryObject.getJSONfromHistoryObject(object, true);

        if (history == null) {
            Log.e("HistoryActivity", "Couldn't create JSON from HistoryObject at [setObjectForMultiSharing]");
            isSelected = false;
        } else {
            isSelected = selectedItems.contains(history.toString());
        }

        return isSelected;
    }

    /**
     * Passing true installs a fresh adapter so every row rebinds. Passing false keeps the current
     * adapter, so a caller such as removeItem can still animate with notifyItemRemoved.
     */
    private void refreshList(boolean invalidate) {
        historyItems = Constants.getHistoryArray();

        if (historyItems.size() != 0) {
            if (historyList.getVisibility() == View.GONE) {
                historyList.setVisibility(View.VISIBLE);
            }

            clearMenuItem.setVisible(true);
            if (invalidate) {
                adapter = new HistoryAdapter();
                historyList.setAdapter(adapter);
            }
        } else {
            // With no entries left, the clear action is hidden and the list gives way to the empty
            // view.
            clearMenuItem.setVisible(false);

            if (historyList.getVisibility() == View.VISIBLE) {
                historyList.setVisibility(View.GONE);
            }

            if (emptyView.getVisibility() == View.GONE) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Adds the entry's JSON string if it is absent and removes it if present; when the JSON can't
     * be built, the selection is left unchanged.
     */
    private void toggleSelection(HistoryObject object) {
        JSONObject history = HistoryObject.getJSONfromHistoryObject(object, true);

        if (history == null) {
            Log.e("HistoryActivity", "Couldn't create JSON from HistoryObject at [setObjectForMultiSharing]");
            return;
        } else if (selectedItems.contains(history.toString())) {
            selectedItems.remove(history.toString());
        } else {
            selectedItems.add(history.toString());
        }

        // Every row rebinds because the position of this entry isn't tracked here.
        adapter.notifyDataSetChanged();
    }

    /**
     * While an item animation runs, such as after a swipe delete, fills the gap that the
     * neighbouring rows are sliding to close with a red rectangle; when no animation is running,
     * nothing extra is drawn.
     */
    private void addSeparatorDecoration() {
        historyList.addItemDecoration(new RecyclerView.ItemDecoration() {

            Drawable highlight;
            boolean initialized;

            private void initHighlight() {
                highlight = new ColorDrawable(Color.RED);
                initialized = true;
            }

            @Override
            public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
                // The drawable is created on the first draw and reused for every later frame.
                if (!initialized) {
                    initHighlight();
                }

                if (parent.getItemAnimator() != null && parent.getItemAnimator().isRunning()) {
                    int left = 0;
                    int right = parent.getWidth();
                    int top = 0;
                    int bottom = 0;

                    int childCount = parent.getLayoutManager() != null ? parent.getLayoutManager().getChildCount() : 0;
                    View lastViewComingDown = null;
                    View firstViewComingUp = null;

                    // A negative translationY means the view is still above its final place and
                    // moving down, and a positive one means it is below and moving up. The last
                    // view moving down and the first moving up mark the edges of the gap.
                    for (int i = 0; i < childCount; i++) {
                        View child = parent.getLayoutManager().getChildAt(i);
                        if (child != null && child.getTranslationY() < 0) {
                            // view is coming down
                            lastViewComingDown = child;
                        } else if (child != null && child.getTranslationY() > 0) {
                            // view is coming up
                            if (firstViewComingUp == null) {
                                firstViewComingUp = child;
                            }
                        }
                    }

                    if (lastViewComingDown != null && firstViewComingUp != null) {
                        // views are coming down AND going up to fill the void
                        top = lastViewComingDown.getBottom() + (int) lastViewComingDown.getTranslationY();
                        bottom = firstViewComingUp.getTop() + (int) firstViewComingUp.getTranslationY();
                    } else if (lastViewComingDown != null) {
                        // views are going down to fill the void
                        top = lastViewComingDown.getBottom() + (int) lastViewComingDown.getTranslationY();
                        bottom = lastViewComingDown.getBottom();
                    } else if (firstViewComingUp != null) {
                        // views are coming up to fill the void
                        top = firstViewComingUp.getTop();
                        // Example: a deleted 100px row spanned 200 to 300, so the next row's final
                        // top is 200 with translationY 100, and the red area runs from 200 to 300.
                        bottom = firstViewComingUp.getTop() + (int) firstViewComingUp.getTranslationY();
                    }

                    // If no child is moving, top and bottom both stay 0 and the rectangle has no
                    // height, so nothing shows.
                    highlight.setBounds(left, top, right, bottom);
                    highlight.draw(canvas);
                }

                super.onDraw(canvas, parent, state);
            }
        });
    }

    private void setupSwipeToDelete() {
        // Only left swipes are enabled; dragging is off because no drag directions are given and
        // onMove always returns false.
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            Drawable background;
            Drawable icon;
            boolean initialized;
            int horizontalMargin;

            // Background, tinted icon and margin are created on the first draw and reused for
            // every later frame.
            private void initIcons() {
                background = new ColorDrawable(Color.RED);

                icon = ContextCompat.getDrawable(context, R.drawable.ic_clear_24dp);
                if (icon != null) {
                    icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                }

                horizontalMargin = (int) context.getResources().getDimension(R.dimen.ic_clear_margin);
                initialized = true;
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Returning 0 turns off swiping, so a swipe in selection mode can't delete an
                // entry.
                if (selectionMode) {
                    return 0;
                }

                return super.getSwipeDirs(recyclerView, viewHolder);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The adapter position picks which HistoryObject removeItem deletes from storage.
                int position = viewHolder.getAdapterPosition();
                HistoryAdapter adapter = (HistoryAdapter) historyList.getAdapter();
                if (adapter != null) {
                    adapter.removeItem(position);
                }
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                View itemView = viewHolder.itemView;

                // A row already removed from the adapter reports NO_POSITION, and drawing stops
                // for it.
                if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }

                if (!initialized) {
                    initIcons();
                }

                // dX is negative while swiping left, so the red area runs from the row's right
                // edge plus dX to that edge; for example, a right edge of 1080 and dX of -200 fill
                // 880 to 1080.
                background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                background.draw(c);

                int itemHeight = itemView.getBottom() - itemView.getTop();
                int intrinsicWidth = icon.getIntrinsicWidth();
                int intrinsicHeight = icon.getIntrinsicWidth();

                // The icon sits horizontalMargin in from the right edge and is centred vertically;
                // for example, a 120px row and a 48px icon give a top offset of (120 - 48) / 2 =
                // 36.
                int left = itemView.getRight() - horizontalMargin - intrinsicWidth;
                int right = itemView.getRight() - horizontalMargin;
                int top = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
                int bottom = top + intrinsicHeight;
                icon.setBounds(left, top, right, bottom);
                icon.draw(c);

                // The default implementation moves the row by dX, uncovering the background drawn
                // above.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(historyList);
    }

    /**
     * Reads historyItems from the activity directly, so getItemCount and binding always follow the
     * list that refreshList last loaded.
     */
    private class HistoryAdapter extends RecyclerView.Adapter {

        private HistoryObject getItem(int position) {
            return (HistoryObject) historyItems.get(position);
        }

        /**
         * Deletes the entry from stored history, then reloads the list. The size is checked before
         * the reload: if this was the last entry, a full refresh switches to the empty view;
         * otherwise the current adapter is kept so notifyItemRemoved can animate the gap closing.
         */
        private void removeItem(int position) {
            Util.removeFromHistory(getItem(position));

            if (historyItems.size() == 1) {
                refreshList(true);
            } else {
                refreshList(false);
                notifyItemRemoved(position);
            }
        }

        @Override
        public int getItemCount() {
            return historyItems.size();
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder oHolder, int position) {
            final HistoryObject historyObject = getItem(position);

            // A null entry still gets a row, showing an error title and its position, so binding
            // never fails on it.
            if (historyObject == null) {
                HistoryViewHolder holder = (HistoryViewHolder) oHolder;
                holder.titleView.setText(R.string.list_error_getting_item);
                holder.descriptionView.setText(getString(R.string.list_item_position, position));
                holder.timeView.setText("");
                return;
            }

            HistoryViewHolder holder = (HistoryViewHolder) oHolder;
            holder.titleView.setText(historyObject.barcodeResult);
            holder.descriptionView.setText(historyObject.barcodeType);

            // Time text is set only for positive stamps, the same rule showResultDialog uses.
            if (historyObject.timeStamp > 0) {
                holder.timeView.setText(Util.getDateAndTimeFromStamp(historyObject.timeStamp, true, context));
            } else {
                holder.timeView.setText("");
            }

            // The thumbnail is chosen by type prefix: QR and Micro QR types get the QR image,
            // StingRay types their own image, and everything else the generic barcode image.
            if (historyObject.barcodeType.startsWith("QR") || historyObject.barcodeType.startsWith("Micro QR")) {

                holder.imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.table_qr));
            } else if (historyObject.barcodeType.startsWith("StingRay")) {
                holder.imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.table_stingray));
            } else {
                holder.imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.table_barcode));
            }

            // The select marker reflects membership in selectedItems, which is why toggling and
            // select-all rebind every row.
            if (isSelected(historyObject)) {
                holder.selectButton.setVisibility(View.VISIBLE);
            } else {
                holder.selectButton.setVisibility(View.GONE);
            }

            holder.rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap opens the result dialog normally, but in selection mode it toggles the
                    // row instead.
                    if (!selectionMode) {
                        showResultDialog(historyObject);
                    } else {
                        toggleSelection(historyObject);
                    }
                }
            });

            holder.rowLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // The first long press turns on selection mode, turns the clear item into
                    // select-all, shows the export bar and selects this row; long presses while
                    // already in selection mode change nothing.
                    if (!selectionMode) {
                        selectionMode = true;
                        clearMenuItem.setIcon(null);
                        clearMenuItem.setTitle(R.string.history_select_all_title);
                        exportBar.setVisibility(View.VISIBLE);

                        toggleSelection(historyObject);
                    }

                    return true;
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The row layout is inflated without a parent, so RecyclerView supplies its layout
            // params.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.table_row_history, null);

            return new HistoryViewHolder(view);
        }

        /**
         * Caches the row's subviews once per holder, so binding doesn't repeat the findViewById
         * lookups.
         */
        private class HistoryViewHolder extends RecyclerView.ViewHolder {
            final TextView titleView;
            final TextView descriptionView;
            final TextView timeView;
            final ImageView imageView;
            final ImageButton selectButton;
            final RelativeLayout rowLayout;

            private HistoryViewHolder(final View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.txtTitle);
                descriptionView = (TextView) itemView.findViewById(R.id.txtDescription);
                timeView = (TextView) itemView.findViewById(R.id.txtTimeStamp);
                imageView = (ImageView) itemView.findViewById(R.id.imgCode);
                selectButton = (ImageButton) itemView.findViewById(R.id.btnSelect);
                rowLayout = (RelativeLayout) itemView.findViewById(R.id.rlRow);
            }
        }
    }
}
