/*
 * Builds every settings screen of the scanner app inside one activity class. The extra stored
 * under settingsTypeKey picks which screen onCreate assembles, and with no extra the main screen
 * is shown. Rows are inflated from row layouts, filled through the bind helpers and appended to
 * settingsContainer, and each change is written straight into Constants.settings. Sub-screens are
 * new instances of this same activity, started plainly or for a result; onActivityResult then
 * refreshes the row that opened them. On the main, scanner-settings and initial-zoom screens the
 * activity connects to the reader in onResume and disconnects in onPause, and reader and
 * target-decoding events reach it through the listener interfaces it implements.
 */
package com.lormebex.barcodescanners;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solvilio.cmbsdk.DataManSystem;
import com.solvilio.cmbsdk.DmccResponse;
import com.solvilio.cmbsdk.enums.ConnectionState;
import com.solvilio.cmbsdk.enums.ReadStringEncoding;
import com.solvilio.cmbsdk.exceptions.CameraPermissionException;
import com.solvilio.cmbsdk.readerdevice.ReadResults;
import com.solvilio.cmbsdk.readerdevice.ReaderDevice;
import com.solvilio.cmbsdktoolkit.symbologies.SymbologySettingsFragment;
import com.solvilio.cmbsdktoolkit.targetdecoding.TargetDecodingFragment;
import com.solvilio.cmbsdktoolkit.targetdecoding.TargetDecodingWindow;
import com.lormebex.barcodescanners.Objects.BarcodeObject;
import com.lormebex.barcodescanners.Objects.ResultObject;
import com.lormebex.barcodescanners.utils.SimpleOnSeekBarChangeListener;
import com.lormebex.barcodescanners.utils.SoundPlayer;
import com.lormebex.barcodescanners.utils.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

/**
 * The activity is its own reader-device listener, so connection, read-result and target-decoding
 * callbacks all land here; which of them matter depends on the screen flags set in onCreate.
 */
public class SettingsActivity extends AppCompatActivity
    implements ReaderDevice.ReaderDeviceListener,
    ReaderDevice.OnConnectionCompletedListener,
    TargetDecodingFragment.TargetDecodingFragmentListener {

  /**
   * The toolbar becomes the support action bar in onCreate; toolbarImage is shown only while no
   * title is set.
   */
  private Toolbar toolbar;
  private ImageView toolbarImage;

  /**
   * Screen flags set in onCreate; onResume and onPause read them to decide whether this instance
   * opens and closes a reader connection.
   */
  private boolean mainScreen, scannerSettingsScreen;

  /**
   * True only on the initial-zoom screen; it enables the zoom-limit query in
   * onConnectionStateChanged and the live-preview shutdown in onSupportNavigateUp.
   */
  private boolean zoomSettingsScreen;
  /**
   * Kept as fields because onActivityResult and the target-decoding callbacks rewrite these rows'
   * descriptions after a sub-screen finishes or a reader reply arrives.
   */
  private RelativeLayout autofocusRow, duplicatesRow, searchUsingRow, targetDecodingRow,
          initialZoomRow;
  private RelativeLayout sliderRow; // Needed to update 'maxInitialZoom' value after connecting to a reader.
  /**
   * Created on the first gallery image and reused; closed by onReadResultReceived or by any error
   * path of the image load.
   */
  private ProgressDialog progressDialog;
  /**
   * True while the gallery picker is open or a picked image is being decoded; it stops onPause and
   * onResume from dropping and reopening the reader connection meanwhile, and every outcome of the
   * pick clears it.
   */
  private boolean pickingImage;

  /**
   * Every builder appends its rows to this container in display order.
   */
  private LinearLayout settingsContainer;

  /**
   * Request codes matched in onActivityResult, each naming the row to refresh when the started
   * screen returns. searchRequestCode equals the literal 3333 used by EditSearchEnginesListener,
   * so the two must stay equal.
   */
  private final int autofocusRequestCode = 1111;
  private final int duplicatesRequestCode = 2222;
  private final int searchRequestCode = 3333;
  private final int imageRequestCode = 4444;

  private final int zoomRequestCode = 5555;
  /**
   * Intent extra keys; EditSearchEnginesListener writes the same literals, so these strings must
   * keep matching it.
   */
  private final String settingsTypeKey = "settingsType";
  private final String returnResultKey = "returnResult";

  /**
   * Built on demand by showParserDialog and reused for later taps on the parser spec row.
   */
  AlertDialog parserDialog = null;

  /**
   * Adds a blank separator row between groups on the current screen.
   */
  private void addSpacingRow() {
    LinearLayout spacingRow = (LinearLayout) getLayoutInflater().inflate(R.layout.table_row_spacing, null);
    settingsContainer.addView(spacingRow);
  }

  /**
   * Passing null shows the toolbar image with no title, which is how the main screen looks; any
   * title hides the image. Nothing happens when no support action bar is set.
   */
  private void setActionBarTitle(String title) {
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      if (toolbarImage != null) {
        toolbarImage.setVisibility(title == null ? View.VISIBLE : View.GONE);
      }
      getSupportActionBar().setTitle(title);
    }
  }

  /**
   * Needs READ_MEDIA_IMAGES from API 33 on and READ_EXTERNAL_STORAGE below it. With the permission
   * already granted the picker opens directly; otherwise a request goes out under code 9898, which
   * onRequestPermissionsResult answers by reconnecting and calling this method again.
   */
  private void pickImageWithPermission() {
    String[] permissions;
    if (Build.VERSION.SDK_INT >= 33) {
      permissions = new String[] {Manifest.permission.READ_MEDIA_IMAGES};
    } else {
      permissions = new String[] {Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    if (ContextCompat.checkSelfPermission(SettingsActivity.this, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(
          SettingsActivity.this, permissions[0])) {
        Util.showPermissionRationale(SettingsActivity.this, permissions[0], getString(R.string.permission_gallery), 9898);
      } else {
        ActivityCompat.requestPermissions(
            SettingsActivity.this, permissions, 9898);
      }
    } else {
      pickImage();
    }
  }

  /**
   * Row factories inflate a fresh row from its layout each call, with no parent, so the caller
   * places it with addView.
   */
  private RelativeLayout createDescriptionRow() {
    return (RelativeLayout) getLayoutInflater().inflate(R.layout.table_row_description, null);
  }

  private RelativeLayout createSliderRow() {
    return (RelativeLayout) getLayoutInflater().inflate(R.layout.table_row_slider, null);
  }

  private RelativeLayout createSubtitleRow() {
    return (RelativeLayout) getLayoutInflater().inflate(R.layout.table_row_subtitle, null);
  }

  private RelativeLayout createSubtitleDescriptionRow() {
    return (RelativeLayout) getLayoutInflater().inflate(R.layout.table_row_subtitle_description, null);
  }

  private RelativeLayout createSwitchRow() {
    return (RelativeLayout) getLayoutInflater().inflate(R.layout.table_row_switch, null);
  }

  private LinearLayout createTitleRow() {
    return (LinearLayout) getLayoutInflater().inflate(R.layout.table_row_title, null);
  }

  /**
   * Summarises the stored window string of four space-separated values by its last two: if they
   * equal SMALL_WINDOW's size pair that window is reported, then NORMAL_WINDOW is tried, and any
   * other size counts as custom. With targetDecoding off the result is OFF whatever window is
   * stored.
   */
  private String getTargetDecodingSummary() {
    String summary = "OFF";
    if (Constants.settings.getBoolean("targetDecoding", false)) {
      String targetWindow = Constants.settings.getString("targetDecodingWindow", "50 50 10 10");
      if (targetWindow != null && targetWindow.endsWith(TargetDecodingWindow.SMALL_WINDOW.getSizeX() + " " + TargetDecodingWindow.SMALL_WINDOW.getSizeY())) {
        summary = TargetDecodingWindow.SMALL_WINDOW.toString();
      } else if (targetWindow != null && targetWindow.endsWith(TargetDecodingWindow.NORMAL_WINDOW.getSizeX() + " " + TargetDecodingWindow.NORMAL_WINDOW.getSizeY())) {
        summary = TargetDecodingWindow.NORMAL_WINDOW.toString();
      } else {
        summary = TargetDecodingWindow.CUSTOM_WINDOW.toString();
      }
    }
    return summary;
  }

  /**
   * The string depends on the minimum and maximum value of the slider.
   *
   * @param key Preferences key.
   * @param progress Current slider value.
   * @param intValue (int) value of the slider (is used to compute the float value).
   * @param min Minimum value of the slider.
   * @param max Maximum value of the slider.
   * @param minDesc Slider minimum value description.
   * @param maxDesc Slider maximum value description.
   * @return to-be-appended value to the slider description string.
   */
  private String formatSliderValue(String key, int progress, int intValue, float min, float max, String minDesc, String maxDesc) {
    // Zoom is checked first because its slider counts in tenths, so an absolute value of 15
    // formats as 1.5 even at either end. For the other keys, a value equal to min or max shows
    // the matching edge text instead of a number.
    if (key.equals("initialZoom")) {
      return String.valueOf(intValue / 10f);

    } else if (intValue == min) {
      return minDesc;

    } else if (intValue == max) {
      return maxDesc;

    } else if (key.equals("notificationSoundModulationValue")) {
      // The modulation slider runs 0..6; subtracting 3 and dividing by 10 maps it onto -0.3..0.3,
      // so 5 shows as 0.2 and 1 as -0.2.
      return String.valueOf((intValue - 3) / 10f);

    } else {
      return String.valueOf(intValue);
    }
  }

  /**
   * Registered only on the main screen; once every fragment pushed by setFragmentOnClick has been
   * popped, the plain title and toolbar image return.
   */
  private void onMainBackStackChanged() {
    if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
      setActionBarTitle(null);
    }
  }

  /**
   * Scanner-settings counterpart: after the target-decoding fragment is popped the screen's own
   * title is restored.
   */
  private void onSettingsBackStackChanged() {
    if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
      setActionBarTitle(getString(R.string.setting_group_scanner_settings));
    }
  }

  /**
   * Slider from 0 to 10 seconds for scannerDelay, where 0 reads as Auto; bindSlider saves it on
   * release and the parent's onActivityResult rereads it for the autofocus row.
   */
  private void buildScannerDelayRow() {
    RelativeLayout scannerDelayRow = createSliderRow();
    String minDesc = "Auto";
    String maxDesc = "10";
    bindSlider(scannerDelayRow, "scannerDelay", "0", "10", 0, 10, R.string.setting_autofocus_slider_title, minDesc, maxDesc);
    settingsContainer.addView(scannerDelayRow);
  }

  /**
   * Slider from 0 to 10 seconds for duplicatesTimeout, where 0 reads as OFF; the parent rereads
   * the value through duplicatesRequestCode.
   */
  private void buildDuplicatesRow() {
    RelativeLayout duplicatesRow = createSliderRow();
    String minDesc = "OFF";
    String maxDesc = "10";
    bindSlider(duplicatesRow, "duplicatesTimeout", "0", "10", 0, 10, R.string.setting_duplicates_delay_slider_title, minDesc, maxDesc);
    settingsContainer.addView(duplicatesRow);
  }

  /**
   * Lays out the initial-zoom screen inside rlFragmentLayout: the slider pinned to the bottom, a
   * camera preview container filling the space above it, and a transparent touch layer over the
   * preview. The slider's range and listener are not bound here; onConnectionStateChanged binds
   * them once the reader has reported its zoom limit.
   */
  private void buildInitialZoomScreen() {
    sliderRow = createSliderRow();
    RelativeLayout.LayoutParams params =
        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    sliderRow.setLayoutParams(params);
    final RelativeLayout fragmentLayout = findViewById(R.id.rlFragmentLayout);
    fragmentLayout.addView(sliderRow);

    // Container handed to the reader device, which draws its live preview inside it.
    RelativeLayout cameraPreview = new RelativeLayout(this);
    RelativeLayout.LayoutParams cameraParams =
        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    cameraParams.addRule(RelativeLayout.ABOVE, R.id.rlSlider);
    cameraPreview.setLayoutParams(cameraParams);
    fragmentLayout.addView(cameraPreview);

    // With no device yet the container stays empty; the preview appears only when a device exists
    // at this point.
    if (Util.device != null) {
      Util.device.setCameraPreviewContainer(cameraPreview);
    }

    // Capture events that are happening on top of the camera preview so that the preview doesn't capture touches.
    FrameLayout touchCatcherView = new FrameLayout(this);
    RelativeLayout.LayoutParams params2 =
        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    params2.addRule(RelativeLayout.ABOVE, R.id.rlSlider);
    touchCatcherView.setLayoutParams(params2);
    touchCatcherView.setClickable(true);
    touchCatcherView.setFocusable(true);
    // The gesture handler moves this same SeekBar, so pinching and dragging share one value.
    final SeekBar seekBar = sliderRow.findViewById(R.id.slider);
    ScaleGestureDetector detector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
      @Override
      public boolean onScale(final ScaleGestureDetector scaleGestureDetector) {
        // A factor above 1 means fingers spreading apart, below 1 pinching together.
        float scaleFactor = scaleGestureDetector.getScaleFactor();
        final int currentProgress = seekBar.getProgress();
        final int maxProgress = seekBar.getMax();

        // At a limit, pinching further in the same direction is swallowed without touching the
        // slider.
        if ((currentProgress == maxProgress && scaleFactor >= 1) || (currentProgress == 0 && scaleFactor <= 1)) {
          // Zoom already cannot be increased further / consume the event.
          return true;
        }

        // Growth rounds up and shrinking rounds down, so any factor other than 1 moves at least
        // one step, and progress 0 counts as 1 so zooming in from 0 can start. Example: progress
        // 10 with factor 1.15 gives ceil(11.5) = 12, factor 0.9 gives floor(9.0) = 9, and progress
        // 0 with factor 1.2 gives 2.
        int updatedProgress = scaleFactor >= 1
            ? (int) Math.ceil(scaleFactor * Math.max(currentProgress, 1))
            : (int) Math.floor(scaleFactor * Math.max(currentProgress, 1));
        // Only the upper bound needs clamping, since the floor of a positive factor times a
        // positive count can't drop below 0.
        updatedProgress = updatedProgress > maxProgress ? maxProgress : updatedProgress;
        // Once bindSlider has attached its listener, this change arrives there with fromUser
        // false, which applies the zoom on the reader and saves it.
        seekBar.setProgress(updatedProgress);
        return true;
      }
    });
    touchCatcherView.setOnTouchListener(new View.OnTouchListener() {
      @SuppressLint("ClickableViewAccessibility")
      @Override
      public boolean onTouch(final View view, final MotionEvent motionEvent) {
        // Returning true keeps every touch away from the camera preview underneath; only pinch
        // gestures have any effect.
        detector.onTouchEvent(motionEvent);
        return true;
      }
    });
    fragmentLayout.addView(touchCatcherView);
  }

  /**
   * Main screen: the parser switch and its spec row, links to the symbology, scanner and result
   * sub-screens, the gallery scan action and the reset action.
   */
  private void buildMainScreen() {
    // Parser row
    RelativeLayout parserPluginRow = createSwitchRow();
    SwitchCompat parserPluginSwitch = parserPluginRow.findViewById(R.id.switchToggle);
    // Each switch row inflates with the shared switchToggle id, so each switch is given its own id
    // here.
    parserPluginSwitch.setId(R.id.parserPluginSwitchToggle);
    final RelativeLayout parserSpecDescriptionRow = createDescriptionRow();
    // One adapter instance serves the parser dialog for the whole lifetime of this screen.
    final ParserAdapter parserAdapter = new ParserAdapter();
    settingsContainer.addView(parserPluginRow);
    settingsContainer.addView(parserSpecDescriptionRow);
    parserSpecDescriptionRow.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View view) {
        // On the first tap showParserDialog builds the dialog and assigns parserDialog before show
        // runs.
        if (parserDialog == null) {
          showParserDialog(parserAdapter, parserSpecDescriptionRow);
        }
        parserDialog.show();
      }
    });
    setRowTexts(parserPluginRow, getString(R.string.setting_parser), "");
    // useParser holds an index into getParsers, and the last index means no parser, so the switch
    // is on for any other value. With 8 parsers, for example, 7 is off and 0 to 6 are on.
    parserPluginSwitch.setChecked(Constants.settings.getInt("useParser", Constants.getParsers().size() - 1) != Constants.getParsers().size() - 1);
    parserSpecDescriptionRow.setVisibility(parserPluginSwitch.isChecked() ? View.VISIBLE : View.GONE);
    // Builds the dialog up front when parsing is already on, so the spec row's first tap reuses
    // it.
    if (parserPluginSwitch.isChecked()) {
      showParserDialog(parserAdapter, parserSpecDescriptionRow);
    }
    parserPluginSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(final CompoundButton compoundButton, final boolean b) {
        // Switching on selects parser 0 and switching off stores the last index; the spec row text
        // is then read back from the stored index.
        Constants.settings.edit().putInt("useParser", b ? 0 : Constants.getParsers().size() - 1).apply();
        setRowTexts(parserSpecDescriptionRow, getString(R.string.setting_parser_spec), Constants.getParsers().get(Constants.settings.getInt("useParser", Constants.getParsers().size() - 1)).toString());
        parserSpecDescriptionRow.setVisibility(b ? View.VISIBLE : View.GONE);
        if (b) {
          if (parserDialog == null) {
            showParserDialog(parserAdapter, parserSpecDescriptionRow);
          }
        }
      }
    });
    // Parser spec row
    RelativeLayout parserSpecRow = parserSpecDescriptionRow;
    // Gives the spec row its first text and its id; the row was already added to the container
    // above.
    bindRowTextsAndId(parserSpecRow, getString(R.string.setting_parser_spec), Constants.getParsers().get(Constants.settings.getInt("useParser", Constants.getParsers().size() - 1)).toString(), R.id.parserSpecRowWithDescription);

    // Scanner settings title.
    View titleRow = createTitleRow();
    // Group title separating the parser rows from the scanner links.
    TextView titleRowTextView = titleRow.findViewById(R.id.txtTitle);
    titleRowTextView.setText(R.string.setting_group_scanner);
    settingsContainer.addView(titleRow);
    // Barcode types row.
    RelativeLayout barcodeTypesRow = createDescriptionRow();
    // Symbology opens as a toolkit fragment over this screen rather than as a new activity.
    setFragmentOnClick(barcodeTypesRow, "barcodeTypes");
    bindRowTextsAndId(barcodeTypesRow, getString(com.solvilio.cmbsdktoolkit.R.string.cmbtk_settings_symbology), "", R.id.barcodeTypesRowWithDescription);
    settingsContainer.addView(barcodeTypesRow);
    // Scanner settings row.
    RelativeLayout scannerRow = createDescriptionRow();
    // Request code 0 makes setNavigateOnClick start these sub-screens without waiting for a
    // result.
    setNavigateOnClick(scannerRow, "scanSettings", 0);
    bindRowTextsAndId(scannerRow, getString(R.string.setting_group_scanner_settings), "", R.id.scannerSettingsRowWithDescription);
    settingsContainer.addView(scannerRow);
    // Result settings row.
    RelativeLayout resultRow = createDescriptionRow();
    setNavigateOnClick(resultRow, "resultSettings", 0);
    bindRowTextsAndId(resultRow, getString(R.string.setting_group_result_settings), "", R.id.resultSettingsRowWithDescription);
    settingsContainer.addView(resultRow);

    addSpacingRow();

    // Read barcode from image action.
    RelativeLayout scanImageRow = createSubtitleRow();
    // Tapping this row goes through the permission check before the picker opens.
    bindRowTextsAndId(scanImageRow, getString(R.string.setting_scan_image), getString(R.string.setting_scan_image_desc), R.id.scanImageRowWithSubtitle);
    scanImageRow.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        pickImageWithPermission();
      }
    });
    settingsContainer.addView(scanImageRow);

    addSpacingRow();

    // Reset default settings action.
    RelativeLayout defaultSettingsRow = createSubtitleRow();
    bindRowTextsAndId(defaultSettingsRow, getString(R.string.setting_reset_default), "", R.id.resetDefaultSettingsRowWithSubtitle);
    defaultSettingsRow.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Confirmation dialog; cancelling leaves every setting untouched.
        new AlertDialog.Builder(SettingsActivity.this)
            .setTitle(getString(R.string.setting_reset_default) + "?")
            .setPositiveButton(R.string.button_reset, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                // The reset runs only with a connected reader; without one the confirmation closes
                // and nothing changes.
                if (Util.isReaderConnected(SettingsActivity.this)) {
                  Util.loadDefaultBSSettings();
                  Util.loadDefaultCMBSettings(SettingsActivity.this);
                  // The tone buffer is regenerated after the defaults load, as bindSlider does
                  // whenever a sound setting changes.
                  Util.ToneBuffer = Util.generateToneBuffer();
                  // If the switch was on, unchecking it runs its listener, which stores the last
                  // parser index; the spec row is hidden either way.
                  parserPluginSwitch.setChecked(false);
                  parserSpecDescriptionRow.setVisibility(View.GONE);
                }
              }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .create()
            .show();
      }
    });
    settingsContainer.addView(defaultSettingsRow);
  }

  // Param row is the row where you click to bring up the dialog and also the row from where we get the currently selected parser.
  private void showParserDialog(final ParserAdapter parserAdapter, final RelativeLayout row) {
    // The dialog is a ListView of ParserAdapter rows with only a cancel button; the created dialog
    // is kept in parserDialog so it can be dismissed after a pick.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    final ListView listView = new ListView(this);
    listView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
    listView.setDivider(null);
    listView.setAdapter(parserAdapter);
    builder.setTitle(R.string.setting_parser_spec)
        .setView(listView)
        .setNegativeButton(android.R.string.cancel, null);
    parserDialog = builder.create();
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(final AdapterView adapterView, final View v, final int position, final long l) {
        // The list position is stored as the parser index directly, which works because
        // ParserAdapter's row at a position shows getParsers at that same index.
        Constants.settings.edit().putInt("useParser", position).apply();
        ReaderDevice.ResultParser rp = Constants.getParsers().get(Constants.settings.getInt("useParser", Constants.getParsers().size() - 1));
        // The row passed in shows the newly picked parser's name right away.
        setRowTexts(row, getString(R.string.setting_parser_spec), rp.toString());
        parserDialog.dismiss();
        // Certain parsers also switch on the barcode types with matching mask values, saving each
        // one under its own key so the change persists; types already enabled are rewritten with
        // the same value.
        if (rp == ReaderDevice.ResultParser.SCM) {
          for (BarcodeObject barcode : Constants.getBarcodes()) {
            if (barcode.mask == 16384) {
              barcode.enabled = true;
              Constants.settings.edit().putBoolean(barcode.key, barcode.enabled).apply();
            }
          }
        }
        if (rp == ReaderDevice.ResultParser.HIBC) {
          for (BarcodeObject barcode : Constants.getBarcodes()) {
            if (barcode.mask == 2) {
              barcode.enabled = true;
              Constants.settings.edit().putBoolean(barcode.key, barcode.enabled).apply();
            }
          }
        }
        if (rp == ReaderDevice.ResultParser.IUID) {
          for (BarcodeObject barcode : Constants.getBarcodes()) {
            if (barcode.mask == 2) {
              barcode.enabled = true;
              Constants.settings.edit().putBoolean(barcode.key, barcode.enabled).apply();
            }
          }
        }
        if (rp == ReaderDevice.ResultParser.ISBT128) {
          for (BarcodeObject barcode : Constants.getBarcodes()) {
            if (barcode.mask == 2 || barcode.mask == 32) {
              barcode.enabled = true;
              Constants.settings.edit().putBoolean(barcode.key, barcode.enabled).apply();
            }
          }
        }
      }
    });
  }

  /**
   * Result settings: vibration and sound link, open mode, search engine, string encoding, then the
   * automatic option switches.
   */
  private void buildResultSettings() {
    // Vibration and sound notification row.
    RelativeLayout notificationRow = createDescriptionRow();
    bindRowTextsAndId(notificationRow, getString(R.string.setting_vibration_sound_title), "", R.id.vibrationAndSoundRowWithDescription);
    setNavigateOnClick(notificationRow, "notificationSoundSettings", 0);
    settingsContainer.addView(notificationRow);

    // Open search and URL in row.
    RelativeLayout urlRow = createDescriptionRow();
    // openSearchIn indexes Constants.openModes; the choice dialog writes the picked position back
    // under the same key.
    bindRowTextsAndId(urlRow, getString(R.string.setting_search_url_title), Constants.openModes[Constants.settings.getInt("openSearchIn", 0)],
        R.id.searchAndUrlRowWithDescription);
    urlRow.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showChoiceDialog(Constants.openModes,
            new int[] {
                R.id.searchAndUrlItemWebView,
                R.id.searchAndUrlItemDedicatedApp,
            },
            "openSearchIn",
            getString(R.string.setting_search_url_alert_title),
            urlRow.findViewById(R.id.txtDescription));
      }
    });
    settingsContainer.addView(urlRow);

    // Search using row.
    searchUsingRow = createDescriptionRow();
    // Engine names in display order; a tapped position in the chooser therefore equals the stored
    // searchEngine index.
    int searchUrlsSize = Constants.getSearchURLs(false).size();
    final String[] searchUrls = new String[searchUrlsSize];
    for (int i = 0; i < Constants.getSearchURLs(false).size(); i++) {
      searchUrls[i] = Constants.getSearchURLs(false).get(i).name;
    }
    // This description view is handed to SearchEngineClickListener, whose selection and add
    // handlers rewrite it.
    final TextView description = searchUsingRow.findViewById(R.id.txtDescription);

    if (Constants.settings.getInt("searchEngine", 0) >= searchUrlsSize) {  // reset wrong engine
      Constants.settings.edit().putInt("searchEngine", 0).apply();
    }

    bindRowTextsAndId(searchUsingRow, getString(R.string.setting_search_using_title),
        searchUrls[Constants.settings.getInt("searchEngine", 0)], R.id.searchUsingRowWithDescription);
    // The chooser is a separate listener class because it also offers adding and editing custom
    // engines.
    searchUsingRow.setOnClickListener(new SearchEngineClickListener(this, description));
    settingsContainer.addView(searchUsingRow);

    // Read string encoding row.
    RelativeLayout encodingRow = createDescriptionRow();
    // readStringEncoding is an ordinal of ReadStringEncoding.values(); the dialog lists the values
    // in that same order, so the picked position becomes the new ordinal.
    bindRowTextsAndId(encodingRow, getString(R.string.setting_read_string_encoding_title),
        ReadStringEncoding.values()[Constants.settings.getInt("readStringEncoding", 0)].getDescription(), R.id.encodingRowWithDescription);
    encodingRow.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        String[] items = new String[ReadStringEncoding.values().length];
        for (int i = 0; i < ReadStringEncoding.values().length; i++) {
          items[i] = ReadStringEncoding.values()[i].getDescription();
        }
        final TextView description = encodingRow.findViewById(R.id.txtDescription);
        // The nine ids line up with the enum order; showChoiceDialog skips ids for any rows beyond
        // them.
        showChoiceDialog(items,
            new int[] {
                R.id.encodingItemAuto,
                R.id.encodingItemUtf8,
                R.id.encodingItemUtf16,
                R.id.encodingItemUtf32,
                R.id.encodingItemIso88591,
                R.id.encodingItemIso88592,
                R.id.encodingItemShiftJis,
                R.id.encodingItemUsAscii,
                R.id.encodingItemUsAsciiWithHex,
            },
            "readStringEncoding",
            getString(R.string.setting_read_string_encoding_title), description);
      }
    });
    settingsContainer.addView(encodingRow);

    // Automatic options title.
    View titleRow = createTitleRow();
    TextView titleRowTextView = titleRow.findViewById(R.id.txtTitle);
    titleRowTextView.setText(R.string.setting_group_automatic_options);
    settingsContainer.addView(titleRow);

    // Open URL automatically row.
    RelativeLayout openUrlRow = createSwitchRow();
    // Every automatic option is a plain boolean switch that bindSwitch saves on each toggle.
    SwitchCompat openUrlSwitch = openUrlRow.findViewById(R.id.switchToggle);
    openUrlSwitch.setId(R.id.openUrlAutomaticallySwitchToggle);
    bindSwitch(openUrlSwitch, "openUrlAutomatically", null);
    setRowTexts(openUrlRow, getString(R.string.setting_open_url_automatically_title), "");
    settingsContainer.addView(openUrlRow);

    // Search barcode automatically row.
    RelativeLayout searchBarcodeRow = createSwitchRow();
    SwitchCompat searchBarcodeSwitch = searchBarcodeRow.findViewById(R.id.switchToggle);
    searchBarcodeSwitch.setId(R.id.searchBarcodeAutomaticallySwitchToggle);
    bindSwitch(searchBarcodeSwitch, "openSearchAutomatically", null);
    setRowTexts(searchBarcodeRow, getString(R.string.setting_search_barcode_automatically_title), "");
    settingsContainer.addView(searchBarcodeRow);

    // Auto copy to clipboard row.
    RelativeLayout autoCopyRow = createSwitchRow();
    SwitchCompat autoCopySwitch = autoCopyRow.findViewById(R.id.switchToggle);
    autoCopySwitch.setId(R.id.autoCopySwitchToggle);
    bindSwitch(autoCopySwitch, "autoCopyToClipboard", null);
    setRowTexts(autoCopyRow, getString(R.string.setting_auto_copy_title), getString(R.string.setting_auto_copy_desc));
    settingsContainer.addView(autoCopyRow);
  }

  /**
   * Scanner settings sub-screen. Setting scannerSettingsScreen here makes onResume connect the
   * reader, which the target-decoding callbacks need.
   */
  private void buildScannerSettings() {
    scannerSettingsScreen = true;
    setActionBarTitle(getString(R.string.setting_group_scanner_settings));
    // Effort level row.
    RelativeLayout effortLevelRow = createDescriptionRow();
    // effortLevel indexes Constants.effortLevels, defaulting to entry 1.
    bindRowTextsAndId(effortLevelRow, getString(R.string.setting_effort_level_title),
        Constants.effortLevels[Constants.settings.getInt("effortLevel", 1)], R.id.effortLevelRowWithDescription);
    effortLevelRow.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        showChoiceDialog(Constants.effortLevels,
            new int[]{
                R.id.effortLevelItemGoFast,
                R.id.effortLevelItemNormal,
                R.id.effortLevelItemTryHarder
            },
            "effortLevel",
            getString(R.string.setting_effort_level_title),
            effortLevelRow.findViewById(R.id.txtDescription));
      }
    });
    settingsContainer.addView(effortLevelRow);

    // Scanning orientation row.
    RelativeLayout orientationRow = createSubtitleDescriptionRow();
    // scanOrientations indexes getOrientations(), defaulting to entry 2; the dialog lists
    // orientations in the same order.
    bindRowTextsWithId(orientationRow, getString(R.string.setting_scanning_orientation_title),
        getString(R.string.setting_scanning_orientation_desc),
        Constants.getOrientations().get(Constants.settings.getInt("scanOrientations", 2)).name,
        R.id.scanningOrientationRowWithSubtitle);
    orientationRow.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        String[] orientations = new String[Constants.getOrientations().size()];
        for (int i = 0; i < Constants.getOrientations().size(); i++) {
          orientations[i] = Constants.getOrientations().get(i).name;
        }

        showChoiceDialog(orientations,
            new int[] {
                R.id.scanningOrientationItemHorizontal,
                R.id.scanningOrientationItemVertical,
                R.id.scanningOrientationItemBoth,
                R.id.scanningOrientationItemOmni},
            "scanOrientations",
            getString(R.string.setting_scanning_orientation_title),
            orientationRow.findViewById(R.id.txtDescription));
      }
    });
    settingsContainer.addView(orientationRow);

    // Scanning resolution row.
    RelativeLayout resolutionRow = createDescriptionRow();
    // Any stored scanningResolution above 0 shows the second label, so only the first label maps
    // to 0.
    bindRowTextsAndId(resolutionRow, getString(R.string.setting_scanning_resolution_title),
        Constants.resolutions[Constants.settings.getInt("scanningResolution", 0) > 0 ? 1 : 0], R.id.scanningResolutionRowWithDescription);
    resolutionRow.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showChoiceDialog(Constants.resolutions,
            new int[] {R.id.scanningResolutionItemHD, R.id.scanningResolutionItemFullHD},
            "scanningResolution",
            getString(R.string.setting_scanning_resolution_title), resolutionRow.findViewById(R.id.txtDescription));
      }
    });
    settingsContainer.addView(resolutionRow);

    // Initial zoom row.
    initialZoomRow = createDescriptionRow();
    // initialZoom is stored as a float multiplier, shown as stored, e.g. 1.5.
    bindRowTextsAndId(initialZoomRow, getString(R.string.setting_initial_zoom_title),
        String.valueOf(Constants.settings.getFloat("initialZoom", 1f)), R.id.initialZoomRowWithDescription);
    // The zoom screen returns through zoomRequestCode so onActivityResult rereads initialZoom for
    // this row.
    setNavigateOnClick(initialZoomRow, "initialZoom", zoomRequestCode);
    settingsContainer.addView(initialZoomRow);

    // Auto focus row.
    autofocusRow = createDescriptionRow();
    // scannerDelay defaults to 3 here; 0 reads as Auto and other values as seconds.
    bindRowTextsAndId(autofocusRow, getString(R.string.setting_autofocus_title),
        Constants.settings.getInt("scannerDelay", 3) == 0 ? "Auto" : Constants.settings.getInt("scannerDelay", 3) + " seconds",
        R.id.autofocusPeriodRowWithDescription);
    setNavigateOnClick(autofocusRow, "scannerDelay", autofocusRequestCode);
    settingsContainer.addView(autofocusRow);

    // Duplicates delay row.
    duplicatesRow = createDescriptionRow();
    // duplicatesTimeout 0 reads as OFF, other values as seconds.
    int duplicatesTimeout = Constants.settings.getInt("duplicatesTimeout", 0);
    bindRowTextsAndId(duplicatesRow, getString(R.string.setting_duplicates_delay_title), duplicatesTimeout == 0 ? "OFF" : duplicatesTimeout + " seconds", R.id.duplicatesDelayRowWithDescription);
    setNavigateOnClick(duplicatesRow, "duplicatesTimeout", duplicatesRequestCode);
    settingsContainer.addView(duplicatesRow);

    // Used scanner camera row (rear or front).
    RelativeLayout cameraRow = createDescriptionRow();
    // useFrontCamera false shows the rear label, matching position 0 in
    // CameraPickerClickListener's list.
    String camera = getString(Constants.settings.getBoolean("useFrontCamera", false) ? R.string.setting_scanner_camera_front : R.string.setting_scanner_camera_rear);
    bindRowTextsAndId(cameraRow, getString(R.string.setting_scanner_camera_title), camera, R.id.scannerCameraRowWithDescription);
    cameraRow.setOnClickListener(new CameraPickerClickListener(this, cameraRow));
    settingsContainer.addView(cameraRow);

    // Advanced title.
    View titleRow = createTitleRow();
    TextView titleRowTextView = titleRow.findViewById(R.id.txtTitle);
    titleRowTextView.setText(R.string.setting_group_advanced);
    settingsContainer.addView(titleRow);

    // Continuous scanning row.
    RelativeLayout continuousRow = createSwitchRow();
    // The switch gets its own id for the same reason as the parser switch.
    SwitchCompat continuousSwitch = continuousRow.findViewById(R.id.switchToggle);
    continuousSwitch.setId(R.id.continuousScanningSwitchToggle);
    bindSwitch(continuousSwitch, "useRapidScanning", null);
    setRowTexts(continuousRow, getString(R.string.setting_continuous_title), getString(R.string.setting_continuous_desc));
    settingsContainer.addView(continuousRow);

    // Set CPU cores used row.
    RelativeLayout maxCoresRow = createDescriptionRow();
    // maxCpuCores stores a zero-based index and the row shows it plus one, so index 3 reads as 4.
    bindRowTextsAndId(maxCoresRow, getString(R.string.setting_cpu_cores_title),
        "" + (Constants.settings.getInt("maxCpuCores", Util.getDefaultMaxCoresIndex()) + 1), R.id.maxCPUCoresRowWithDescription);
    maxCoresRow.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Choices run from 1 up to maxAvailableCpuCores, default 1; the tapped position is stored
        // as the zero-based index. Only the first eight rows receive ids.
        String[] cpuCores = new String[Constants.settings.getInt("maxAvailableCpuCores", 1)];
        for (int i = 0; i < Constants.settings.getInt("maxAvailableCpuCores", 1); i++) {
          cpuCores[i] = String.valueOf(i + 1);
        }
        showChoiceDialog(cpuCores,
            new int[] {
                R.id.maxCPUCoresItemOne,
                R.id.maxCPUCoresItemTwo,
                R.id.maxCPUCoresItemThree,
                R.id.maxCPUCoresItemFour,
                R.id.maxCPUCoresItemFive,
                R.id.maxCPUCoresItemSix,
                R.id.maxCPUCoresItemSeven,
                R.id.maxCPUCoresItemEight
            },
            "maxCpuCores",
            getString(R.string.setting_cpu_cores_title),
            maxCoresRow.findViewById(R.id.txtDescription));
      }
    });
    settingsContainer.addView(maxCoresRow);

    // Target decoding
    targetDecodingRow = createDescriptionRow();
    // Target decoding opens as a toolkit fragment; its callbacks to this activity rewrite this
    // row's summary.
    bindRowTextsAndId(targetDecodingRow, getString(com.solvilio.cmbsdktoolkit.R.string.cmbtk_settings_target_decoding),
        getTargetDecodingSummary(), R.id.targetDecodingRowWithDescription);
    setFragmentOnClick(targetDecodingRow, "targetDecoding");
    settingsContainer.addView(targetDecodingRow);
  }

  /**
   * Lists custom engines from the alternativeSearchEngines JSON array, each entry an object with
   * name and url, and offers deleting an engine when its row is tapped. With no stored key there
   * is nothing to show, so the screen closes.
   */
  private void buildCustomSearchEngines() {
    if (Constants.settings.contains("alternativeSearchEngines")) {
      try {
        final JSONArray engines = new JSONArray(Constants.settings.getString("alternativeSearchEngines", ""));
        for (int i = 0; i < engines.length(); i++) {
          final String name = engines.getJSONObject(i).getString("name");
          final String url = engines.getJSONObject(i).getString("url");

          final RelativeLayout row = createSubtitleRow();
          // The tag holds the entry's array index, read back when deleting.
          row.setTag(i);
          setRowTexts(row, name, url);

          row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              new AlertDialog.Builder(SettingsActivity.this)
                  .setTitle(name)
                  .setMessage(url)
                  .setNegativeButton(R.string.button_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      // Copies every entry except the tapped one; counter ends as the deleted
                      // entry's index.
                      JSONArray newValues = new JSONArray();
                      int counter = 0;
                      for (int j = 0; j < engines.length(); j++) {
                        if (j != (int) row.getTag()) {
                          try {
                            newValues.put(engines.get(j));
                            row.setVisibility(View.GONE);
                          } catch (Exception e) {
                            e.printStackTrace();
                          }
                        } else {
                          counter = j;
                        }
                      }
                      // The shortened array replaces the stored one before the selected-engine
                      // index is adjusted.
                      Constants.settings.edit().putString("alternativeSearchEngines", newValues.toString()).apply();

                      // Engines are numbered defaults first, then customs, so the deleted engine's
                      // overall index is defaultSearchURLs.size() plus counter. A selection on it
                      // falls back to 0, and one after it moves down by one: with 4 defaults,
                      // deleting custom 0 turns selection 4 into 0 and 5 into 4.
                      int searchInt = Constants.settings.getInt("searchEngine", 0);
                      if (searchInt >= Constants.defaultSearchURLs.size() + counter) {
                        //check if deleted engine is selected
                        searchInt = (searchInt == Constants.defaultSearchURLs.size() + counter) ? 0 : searchInt - 1;
                        Constants.settings.edit().putInt("searchEngine", searchInt).apply();
                      }
                      //if all newly added search engines are deleted
                      if (newValues.length() == 0) {
                        Intent resultIntent = new Intent();
                        // Go to main settings screen to rebuild view.
                        SettingsActivity.this.setResult(RESULT_OK, resultIntent);
                        SettingsActivity.this.finish();
                      } else {
                        // The rows and tags of this screen still describe the old array, so the
                        // screen is rebuilt from the saved one with fresh indices.
                        settingsContainer.removeAllViews();
                        buildCustomSearchEngines();
                      }
                    }
                  })
                  .create()
                  .show();
            }
          });
          settingsContainer.addView(row);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

    } else {
      finish();
    }
  }

  /**
   * Vibration and sound sub-screen: two switches, then sliders for the notification tone.
   */
  private void buildNotificationSettings() {
    // Vibrate row.
    RelativeLayout vibrateRow = createSwitchRow();
    SwitchCompat vibrateSwitch = vibrateRow.findViewById(R.id.switchToggle);
    bindSwitch(vibrateSwitch, "notificationVibrateEnabled", null);
    setRowTexts(vibrateRow, getString(R.string.setting_vibrate_title), "");
    settingsContainer.addView(vibrateRow);

    // Play sound row.
    RelativeLayout soundRow = createSwitchRow();
    final SwitchCompat soundSwitch = soundRow.findViewById(R.id.switchToggle);
    bindSwitch(soundSwitch, "notificationSoundEnabled", null);
    setRowTexts(soundRow, getString(R.string.setting_play_sound_title), "");
    settingsContainer.addView(soundRow);

    addSpacingRow();

    // Sound volume slider row.
    RelativeLayout volumeRow = createSliderRow();
    String minDesc = "0";
    String maxDesc = "100";
    // minDesc and maxDesc serve both as the labels at each slider end and as the text shown when
    // the slider sits at an end.
    bindSlider(volumeRow, "notificationSoundVolumeValue", minDesc, maxDesc, 0, 100, R.string.setting_sound_volume_title, minDesc, maxDesc);
    settingsContainer.addView(volumeRow);

    // Sound length slider row.
    RelativeLayout lengthRow = createSliderRow();
    minDesc = "100";
    maxDesc = "1000";
    // Sound length runs 100..1000, so its SeekBar spans 0..900.
    bindSlider(lengthRow, "notificationSoundLengthValue", minDesc, maxDesc, 100, 1000, R.string.setting_sound_length_title, minDesc, maxDesc);
    settingsContainer.addView(lengthRow);

    // Sound frequency slider row.
    RelativeLayout frequencyRow = createSliderRow();
    minDesc = "300";
    maxDesc = "3000";
    bindSlider(frequencyRow, "notificationSoundFrequencyValue", minDesc, maxDesc, 300, 3000, R.string.setting_sound_frequency_title, minDesc, maxDesc);
    settingsContainer.addView(frequencyRow);

    // Sound modulation slider row.
    RelativeLayout modulationRow = createSliderRow();
    minDesc = "-0.3";
    maxDesc = "0.3";
    // Modulation uses an integer slider 0..6 that formatSliderValue shows as -0.3..0.3.
    bindSlider(modulationRow, "notificationSoundModulationValue", minDesc, maxDesc, 0, 6, R.string.setting_sound_modulation_title, minDesc, maxDesc);
    settingsContainer.addView(modulationRow);
  }

  /**
   * Opens another instance of this activity for the given screen type. Request code 0 starts it
   * plainly; any other code starts it for a result with returnResultKey set, which makes the
   * child's onSupportNavigateUp return RESULT_OK so onActivityResult here refreshes the row.
   */
  private void setNavigateOnClick(View targetView, final String settingsType, final int requestCode) {
    targetView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Intent settingsIntent = new Intent(SettingsActivity.this, SettingsActivity.class);
        settingsIntent.putExtra(settingsTypeKey, settingsType);
        if (requestCode == 0) {
          startActivity(settingsIntent);
        } else {
          settingsIntent.putExtra(returnResultKey, true);
          startActivityForResult(settingsIntent, requestCode);
        }
      }
    });
  }

  /**
   * Replaces rlFragmentLayout's content with a toolkit fragment and pushes it on the back stack
   * under its TAG, the tag the target-decoding callbacks use to find it again. The title set here
   * is restored by the back-stack listener after popping, and an unknown type commits an empty
   * transaction.
   */
  private void setFragmentOnClick(View targetView, final String settingsType) {
    targetView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        switch (settingsType) {
          case "barcodeTypes":
            setActionBarTitle(getString(com.solvilio.cmbsdktoolkit.R.string.cmbtk_settings_symbology));
            transaction.replace(
                R.id.rlFragmentLayout,
                SymbologySettingsFragment.newInstance(Util.device),
                SymbologySettingsFragment.TAG);
            transaction.addToBackStack(SymbologySettingsFragment.TAG);
            break;
          case "targetDecoding":
            setActionBarTitle(getString(com.solvilio.cmbsdktoolkit.R.string.cmbtk_settings_target_decoding));
            transaction.replace(
                R.id.rlFragmentLayout,
                TargetDecodingFragment.newInstance(),
                TargetDecodingFragment.TAG);
            transaction.addToBackStack(TargetDecodingFragment.TAG);
            break;
          default:
        }

        transaction.commit();
      }
    });
  }

  /**
   * For rows with title, subtitle and description views; the description is hidden only for an
   * exactly empty string, so null still leaves it visible.
   */
  private void bindRowTexts(RelativeLayout row, String title, String subtitle, String description) {
    TextView txt1 = row.findViewById(R.id.txtTitle);
    txt1.setText(title);
    TextView txt2 = row.findViewById(R.id.txtSubtitle);
    txt2.setText(subtitle);
    TextView txt3 = row.findViewById(R.id.txtDescription);
    txt3.setText(description);
    TextView txt = row.findViewById(R.id.txtDescription);
    txt.setVisibility("".equals(description) ? View.GONE : View.VISIBLE);
  }

  /**
   * An id of -1 keeps the id the layout gave the row.
   */
  private void bindRowTextsWithId(RelativeLayout row, String title, String subtitle, String description, int id) {
    bindRowTexts(row, title, subtitle, description);
    if (id != -1) {
      row.setId(id);
    }
  }

  // 'key' is used to get the specific setting that needs to be stored.
  private void bindSwitch(SwitchCompat targetView, final String key, final RelativeLayout description) {
    // The switch starts from the stored value, default false, and the optional row follows its
    // state both now and on every toggle.
    targetView.setChecked(Constants.settings.getBoolean(key, false));
    if (description != null) {
      description.setVisibility(targetView.isChecked() ? View.VISIBLE : View.GONE);
    }
    targetView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Each toggle is saved at once; there is no separate save step.
        Constants.settings.edit().putBoolean(key, b).apply();
        if (description != null) {
          description.setVisibility(b ? View.VISIBLE : View.GONE);
        }
      }
    });
  }

  /**
   * Package-visible so CameraSelectListener can rewrite the camera row. The row needs title and
   * description views, and an empty description hides its view.
   */
  final void setRowTexts(RelativeLayout row, String title, String description) {
    TextView txt1 = row.findViewById(R.id.txtTitle);
    txt1.setText(title);
    TextView txt2 = row.findViewById(R.id.txtDescription);
    txt2.setText(description);
    TextView txt = row.findViewById(R.id.txtDescription);
    txt.setVisibility("".equals(description) ? View.GONE : View.VISIBLE);
  }

  /**
   * An id of -1 keeps the id the layout gave the row.
   */
  private void bindRowTextsAndId(RelativeLayout row, String title, String description, int id) {
    setRowTexts(row, title, description);
    if (id != -1) {
      row.setId(id);
    }
  }

  /**
   * Constructs the slider settings screen.
   *
   * @param row The slider row.
   * @param key Preferences key.
   * @param minDescString The slider's min value as a string.
   * @param maxDescString The slider's max value as a string.
   * @param min The slider's min value as a float (to properly format for float values in the int slider).
   * @param max The slider's max value as a float.
   * @param titleString Title of the slider.
   * @param minDesc Slider minimum value text region.
   * @param maxDesc Slider maximum value text region.
   */
  private void bindSlider(final RelativeLayout row, final String key,
                          final String minDescString, final String maxDescString,
                          final float min, final float max, final int titleString,
                          final String minDesc, final String maxDesc) {
    final SeekBar slider = (SeekBar) row.findViewById(R.id.slider);
    // Fallback used when nothing is stored; keys not listed below fall back to 4.
    int defInt = 4;
    switch (key) {
      case "initialZoom":
        defInt = 1;
        break;
      case "notificationSoundVolumeValue":
        defInt = 100;
        break;
      case "notificationSoundLengthValue":
        defInt = 500;
        break;
      case "notificationSoundFrequencyValue":
        defInt = 3000;
        break;
      case "notificationSoundModulationValue":
        defInt = 3;
        break;
      default:
        break;
    }

    // SeekBar counts from 0, so the range is shifted by min and progress equals value minus min.
    // Sound length 100..1000, for example, gets max 900, and a stored 500 becomes progress 400.
    slider.setMax((int) (max-min));
    // The slider can only handle int values, so multiply the initial zoom by 10 to include one decimal point precision.
    float intValue = key.equals("initialZoom")
        ? Math.round(Constants.settings.getFloat(key, defInt) * 10)
        : Constants.settings.getInt(key, defInt);
    // Stored values above max are clamped before positioning the slider.
    intValue = intValue > max ? max : intValue;
    slider.setProgress((int) (intValue - min));
    TextView min_textview = (TextView) row.findViewById(R.id.txtMinValue);
    min_textview.setText(minDescString);
    final TextView max_textview = (TextView) row.findViewById(R.id.txtMaxValue);
    max_textview.setText(maxDescString);
    // formatSliderValue receives both the raw progress and the absolute value progress plus min.
    String append = formatSliderValue(key, slider.getProgress(), (int) (slider.getProgress() + min), min, max, minDesc, maxDesc);
    final TextView titleView = row.findViewById(R.id.txtTitle);
    titleView.setText(getString(titleString, append));

    slider.setOnSeekBarChangeListener(new SimpleOnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The title follows the slider live; for zoom the reader's zoom is also updated live.
        final int intProgress = (int) (seekBar.getProgress() + min);
        titleView.setText(getString(titleString, formatSliderValue(key, slider.getProgress(), intProgress, min, max, minDesc, maxDesc)));
        if (key.equals("initialZoom")) {
          // intProgress is zoom in tenths, so times 10 gives percent: 15 becomes 150.
          int zoom = Math.round(intProgress * 10);
          int maxZoom = Util.calculateSecondZoomLevelValue(zoom, -1);
          Util.setCmbSDKValue("CAMERA.ZOOM-PERCENT", zoom + " " + maxZoom);
          // Only programmatic changes, such as pinch gestures, save here; drags save once on
          // release in onStopTrackingTouch.
          if (!fromUser)
            Constants.settings.edit().putFloat(key, intProgress / 10f).apply();
        }
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        // Saves once the drag ends: zoom as a float multiplier (tenths divided by 10, e.g. 15
        // gives 1.5), every other key as its absolute int.
        int intProgress = (int)(seekBar.getProgress() + min);
        if (key.equals("initialZoom")) {
          Constants.settings.edit().putFloat(key, intProgress / 10f).apply();
        } else {
          Constants.settings.edit().putInt(key, (int) intProgress).apply();
        }
        // Sound sliders regenerate the tone and play it so the new setting can be heard right
        // away.
        if (key.equals("notificationSoundVolumeValue") || key.equals("notificationSoundLengthValue") || key.equals("notificationSoundFrequencyValue") || key.equals("notificationSoundModulationValue")) {
          Util.ToneBuffer = Util.generateToneBuffer();
          new SoundPlayer(Util.ToneBuffer).execute();
        }
      }
    });
  }

  /**
   * Shows itemArray as a list and, on a tap, stores the tapped position as an int under key and
   * puts the item text into description. The position itself is the stored value, so itemArray's
   * order must match how that key is read elsewhere. itemIdArray may be null or shorter than the
   * list; rows without a matching entry keep their default id.
   */
  private void showChoiceDialog(String[] itemArray, final int[] itemIdArray, final String key, String title,
                                final TextView description) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    List<Map<String, String>> items = new ArrayList<>();
    for (String item : itemArray) {
      Map<String, String> elem = new HashMap<String, String>();
      elem.put("title", item);
      items.add(elem);
    }
    SimpleAdapter adapter = new SimpleAdapter(this, items, android.R.layout.simple_list_item_1,
        new String[]{"title"}, new int[]{android.R.id.text1}) {
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        // The length check lets callers pass fewer ids than items, as the CPU-cores dialog does.
        if (itemIdArray != null && position < itemIdArray.length) {
          v.setId(itemIdArray[position]);
        }
        return v;
      }
    };

    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int item) {
        Constants.settings.edit().putInt(key, item).apply();
        description.setText(itemArray[item]);
      }
    }).setNegativeButton(android.R.string.cancel, null)
        .setTitle(title)
        .create()
        .show();
  }

  /**
   * Refreshes the row that launched the finished sub-screen, chosen by request code; apart from
   * the image case these branches run whatever resultCode is. The image case loads the picked
   * picture and sends it to the reader, whose decode arrives later in onReadResultReceived.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      case autofocusRequestCode:
        setRowTexts(autofocusRow, getString(R.string.setting_autofocus_title),
            Constants.settings.getInt("scannerDelay", 3) == 0 ? "Auto" : Constants.settings.getInt("scannerDelay", 3) + " seconds");
        break;
      case duplicatesRequestCode:
        setRowTexts(duplicatesRow, getString(R.string.setting_duplicates_delay_title),
            Constants.settings.getInt("duplicatesTimeout", 0) == 0 ? "OFF" : Constants.settings.getInt("duplicatesTimeout", 0) + " seconds");
        break;
      case searchRequestCode:
        // Engine names are rebuilt because engines may have been deleted on the custom-engines
        // screen.
        String[] searchUrls = new String[Constants.getSearchURLs(true).size()];
        for (int i = 0; i < Constants.getSearchURLs(false).size(); i++) {
          searchUrls[i] = Constants.getSearchURLs(false).get(i).name;
        }
        setRowTexts(searchUsingRow, getString(R.string.setting_search_using_title),
            searchUrls[Constants.settings.getInt("searchEngine", 0)]);
        break;
      case zoomRequestCode:
        setRowTexts(initialZoomRow, getString(R.string.setting_initial_zoom_title),
                String.valueOf(Constants.settings.getFloat("initialZoom", 1f)));
        break;
      case imageRequestCode:
        // A cancelled pick ends picking so the next onPause and onResume manage the connection
        // again.
        if (resultCode == RESULT_CANCELED) {
          pickingImage = false;
          Toast.makeText(this, getString(R.string.warning_message_canceled), Toast.LENGTH_SHORT).show();

        } else if (resultCode == RESULT_OK) {
          if (data != null && data.getData() != null) {
            // NOOP
          } else {
            pickingImage = false;
            Util.showMessage(getString(R.string.warning_message_sorry), getString(R.string.warning_message_image_not_readed), this);
            return;
          }

          // Created once and reused for later images; it can't be cancelled, so the user waits for
          // the reader's reply or an error.
          if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.warning_message_wait));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
          }
          progressDialog.show();

          // grab image from disk and build byte array from it
          try (InputStream is = getContentResolver().openInputStream(data.getData());
               ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            // Reads the whole image in 1 KB chunks; a null stream skips the loop, leaving an empty
            // array that takes the early exit below.
            byte [] buffer = new byte[1024];
            int len;
            while (is != null && (len = is.read(buffer, 0, buffer.length)) != -1) {
              baos.write(buffer, 0, len);
            }
            baos.flush();

            byte[] content = baos.toByteArray();
            // Nothing is sent when the image is empty or no reader is connected; the dialog closes
            // and picking ends.
            if (content == null || content.length <= 0 || !Util.isReaderConnected(this)) {
              pickingImage = false;
              if (progressDialog != null) {
                progressDialog.dismiss();
              }
              return;
            }

            // IMAGE.LOAD carries the byte length in the command and the bytes as payload. The
            // reply is used only to report errors; a decode arrives through onReadResultReceived,
            // which closes the dialog.
            Util.device.getDataManSystem().sendCommand(
                String.format(Locale.getDefault(), "IMAGE.LOAD %d", content.length),
                content,
                500,
                false,
                new DataManSystem.OnResponseReceivedListener() {
                  @Override
                  public void onResponseReceived(DataManSystem dataManSystem, DmccResponse dmccResponse) {
                    // Handle gallery image scanning errors and response
                    if (dmccResponse.getError() != null) {
                      // On an error no read result will follow, so picking ends and the dialog
                      // closes here.
                      pickingImage = false;
                      if (progressDialog != null) {
                        progressDialog.dismiss();
                      }
                      Toast.makeText(SettingsActivity.this,
                          "ERROR [" + dmccResponse.getError().toString() + "]: " + dmccResponse.getError().getLocalizedMessage(),
                          Toast.LENGTH_LONG).show();
                    }
                  }
                });
          } catch (IOException e) {
            // A read failure ends picking and closes the dialog like the other error paths.
            pickingImage = false;
            if (progressDialog != null) {
              progressDialog.dismiss();
            }
            e.printStackTrace();
            return;
          }
        } else {
          pickingImage = false;
          Toast.makeText(this, "Error getting image", Toast.LENGTH_SHORT).show();
          return;
        }
        break;
    }
  }

  @Override
  public void onAvailabilityChanged(ReaderDevice readerDevice) {
    // We don't need to handle availability changes on the settings screen.
  }

  /**
   * Only a camera permission failure is handled. Request code 12322 makes
   * onRequestPermissionsResult reconnect once the permission is granted.
   */
  @Override
  public void onConnectionCompleted(ReaderDevice readerDevice, Throwable error) {
    if (error != null) {
      // If there was a CameraPermissionException during connection, handle the permissions change.
      if (error instanceof CameraPermissionException) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(SettingsActivity.this, Manifest.permission.CAMERA)) {
          Util.showPermissionRationale(SettingsActivity.this, Manifest.permission.CAMERA, getString(R.string.permission_rationale_camera), 12322);
        } else {
          ActivityCompat.requestPermissions(SettingsActivity.this, new String[]{Manifest.permission.CAMERA}, 12322);
        }
      }
    }
  }

  /**
   * Each connection runs configureReaderDevice. On the zoom screen it also chains reader commands,
   * each sent from the previous command's reply, so they run in order.
   */
  @Override
  public void onConnectionStateChanged(ReaderDevice readerDevice) {
    if (readerDevice.getConnectionState() == ConnectionState.Connected) {
      Util.configureReaderDevice(this);
      if (zoomSettingsScreen) {
        // Setup preview on initial zoom screen
        Util.setCmbSDKFromSetting("initialZoom", "1");
        // Zoom limits have to be queried from the reader and then saved in Constants.settings.
        Util.setCmbSDKValue("CAMERA.ZOOM-PERCENT", "100 1000",
            new DataManSystem.OnResponseReceivedListener() {
              @Override
              public void onResponseReceived(DataManSystem dataManSystem, DmccResponse dmccResponse) {
                // After the range command returns, CAMERA.ZOOM-PERCENT is read back and its second
                // value is taken as the maximum.
                Util.getCmbSDKValue("CAMERA.ZOOM-PERCENT", new DataManSystem.OnResponseReceivedListener() {
                  @Override
                  public void onResponseReceived(DataManSystem dataManSystem, DmccResponse dmccResponse) {
                    // 300 is kept when the reply reports an error or its payload can't be parsed;
                    // otherwise the second space-separated value wins, so a payload of 100 400
                    // gives 400.
                    int maxZoom = 300;
                    if (dmccResponse.getError() == null) {
                      try {
                        String responsePayload = dmccResponse.getPayLoad();
                        maxZoom = Integer.parseInt(responsePayload.split(" ")[1].trim());
                      } catch (Exception e) {
                        // NOOP, maxZoom value was already set before try-catch block.
                      }
                    }
                    // After querying the zoom limits, we need to set the preview's zoom level.
                    int zoom = Math.round(Constants.settings.getFloat("initialZoom", 1f) * 100);
                    // initialZoom is a multiplier; times 100 gives percent, so 1.5 becomes 150.
                    int secondZoom = Util.calculateSecondZoomLevelValue(zoom, maxZoom);
                    Util.setCmbSDKValue("CAMERA.ZOOM-PERCENT", zoom + " " + secondZoom, new DataManSystem.OnResponseReceivedListener() {
                      @Override
                      public void onResponseReceived(DataManSystem dataManSystem, DmccResponse dmccResponse) {
                        // The live preview starts only after the zoom has been applied.
                        Util.setCmbSDKValue("LIVEIMG.MODE", "1");
                      }
                    });

                    // The percent maximum becomes a multiplier, so 400 gives 4.0 and is saved as
                    // maxInitialZoom. The slider is then bound in tenths from 10 to 40, so its
                    // SeekBar max is 30.
                    float trueMaxZoom = maxZoom / 100f;
                    Constants.settings.edit().putFloat("maxInitialZoom", trueMaxZoom).apply();
                    bindSlider(sliderRow, "initialZoom", "1.0", String.valueOf(trueMaxZoom), 10f, trueMaxZoom * 10, R.string.setting_initial_zoom_slider_title, "1.0", String.valueOf(trueMaxZoom));
                  }
                });
              }
            });
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout must supply toolbar, toolbarIV, settingsContainer and rlFragmentLayout, all
    // looked up by id here and in the builders.
    setContentView(R.layout.activity_settings);

    toolbar = findViewById(R.id.toolbar);
    toolbarImage = findViewById(R.id.toolbarIV);
    setSupportActionBar(toolbar);
    setActionBarTitle(null);

    // Filled on first use here so every builder below can read and write settings.
    if (Constants.settings == null) {
      Constants.settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }

    settingsContainer = findViewById(R.id.settingsContainer);

    if (getIntent().hasExtra(settingsTypeKey)) {
      // All flags are cleared first; only the scanner-settings and zoom builders set theirs again.
      mainScreen = false;
      scannerSettingsScreen = false;
      zoomSettingsScreen = false;
      switch (getIntent().getStringExtra(settingsTypeKey)) {
        case "scannerDelay":
          setActionBarTitle(getString(R.string.setting_autofocus_title));
          buildScannerDelayRow();
          break;
        case "duplicatesTimeout":
          setActionBarTitle(getString(R.string.setting_duplicates_delay_title));
          buildDuplicatesRow();
          break;
        case "scanSettings":
          buildScannerSettings();
          // Back-stack listeners are added only on screens that host toolkit fragments.
          getSupportFragmentManager().addOnBackStackChangedListener(settingsBackStackListener);
          break;
        case "notificationSoundSettings":
          setActionBarTitle(getString(R.string.setting_vibration_sound_title));
          buildNotificationSettings();
          break;
        case "resultSettings":
          setActionBarTitle(getString(R.string.setting_group_result_settings));
          buildResultSettings();
          break;
        case "initialZoom":
          zoomSettingsScreen = true;
          setActionBarTitle(getString(R.string.setting_initial_zoom_title));
          buildInitialZoomScreen();
          break;
        case "alternativeSearchEngines":
          setActionBarTitle(getString(R.string.custom_engine_title));
          buildCustomSearchEngines();
          break;
        default:
          // An unknown screen type closes the activity at once.
          finish();
          break;
      }
    } else {
      mainScreen = true;
      buildMainScreen();
      getSupportFragmentManager().addOnBackStackChangedListener(mainBackStackListener);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The toolbar's home button behaves like back.
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    // Mirrors onResume's connect. While the gallery picker is open on the main screen the
    // connection stays up, because the reader decodes the picked image.
    if ((mainScreen && !pickingImage) || scannerSettingsScreen || zoomSettingsScreen) {
      Util.disconnectFromReaderDevice();
    }

    super.onPause();
  }

  /**
   * Ends the image pick and closes the wait dialog, then shows the first result or a no-barcode
   * message when it isn't a good read.
   */
  @Override
  public void onReadResultReceived(ReaderDevice readerDevice, ReadResults readResults) {
    pickingImage = false;
    if (progressDialog != null) {
      progressDialog.dismiss();
    }

    if (readResults.getResultAt(0).isGoodRead()) {
      ResultObject decodedResult = Util.handleReceivedResult(readResults.getResultAt(0));
      Util.displayResultDialog(decodedResult.getType(), decodedResult.getSubType(),
          decodedResult.getContent(), "", this);
    } else {
      Util.showMessage(getString(R.string.warning_message_no_result), getString(R.string.warning_message_no_barcode_found), this);
    }

  }

  /**
   * 12322 is the camera request from onConnectionCompleted; 9898 is the gallery request from
   * pickImageWithPermission, which reconnects and retries the pick. Denials and other codes go to
   * the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    if (requestCode == 12322 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      Util.connectToReaderDevice(SettingsActivity.this);
    } else if (requestCode == 9898 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      Util.connectToReaderDevice(SettingsActivity.this);
      pickImageWithPermission();
    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Connects only on screens that talk to the reader, and not while an image pick is still in
    // progress.
    if ((mainScreen && !pickingImage) || scannerSettingsScreen || zoomSettingsScreen) {
      Util.connectToReaderDevice(this);
    }
  }

  /**
   * When launched for a result, RESULT_OK lets the caller's onActivityResult refresh its row. On
   * the zoom screen finishing waits until the reader confirms the live preview is off.
   */
  @Override
  public boolean onSupportNavigateUp() {
    if (getIntent().hasExtra(settingsTypeKey) && getIntent().hasExtra(returnResultKey)) {
      Intent resultIntent = new Intent();
      setResult(RESULT_OK, resultIntent);
    }
    // Stop the live preview before leaving the zoom screen.
    if (zoomSettingsScreen) {
      Util.setCmbSDKValue("LIVEIMG.MODE", "0", new DataManSystem.OnResponseReceivedListener() {
        @Override
        public void onResponseReceived(DataManSystem dataManSystem, DmccResponse dmccResponse) {
          SettingsActivity.this.finish();
        }
      });
    } else {
      finish();
    }
    return super.onSupportNavigateUp();
  }

  /**
   * pickingImage is set before leaving for the picker so onPause keeps the reader connected; a
   * missing picker app resets it and shows a message.
   */
  public void pickImage() {
    try {
      pickingImage = true;
      startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), imageRequestCode);
    } catch (ActivityNotFoundException ignored) {
      pickingImage = false;
      Toast.makeText(SettingsActivity.this, R.string.warning_image_picker_not_found, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Lists every parser except the last, which stands for no parser. A row's position equals its
   * index in getParsers, which the dialog's click handler relies on. Rows are inflated fresh on
   * every call without reusing views.
   */
  private class ParserAdapter extends BaseAdapter {
    @Override
    public int getCount() {
      return Constants.getParsers().size() - 1;
    }

    @Override
    public Object getItem(final int position) {
      return null;
    }

    @Override
    public long getItemId(final int i) {
      return 0;
    }

    @Override
    public View getView(final int position, final View view, final ViewGroup viewGroup) {
      ReaderDevice.ResultParser rp = Constants.getParsers().get(position);
      int subTitleId = -1;
      // Each parser row gets a fixed id; a parser not listed keeps -1, so the layout id stays.
      switch (rp) {
        case AUTO:
          subTitleId = R.id.parserSpecAUTORowWithSubtitle;
          break;
        case AAMVA:
          subTitleId = R.id.parserSpecAAMVARowWithSubtitle;
          break;
        case GS1:
          subTitleId = R.id.parserSpecGS1RowWithSubtitle;
          break;
        case HIBC:
          subTitleId = R.id.parserSpecHIBCRowWithSubtitle;
          break;
        case ISBT128:
          subTitleId = R.id.parserSpecISBT128RowWithSubtitle;
          break;
        case IUID:
          subTitleId = R.id.parserSpecIUIDRowWithSubtitle;
          break;
        case SCM:
          subTitleId = R.id.parserSpecSCMRowWithSubtitle;
          break;
        default:
          break;
      }
      RelativeLayout row = createSubtitleRow();
      bindRowTextsAndId(row, rp.toString(), rp.getDescription(), subTitleId);
      // The divider is hidden inside the dialog list.
      View vDivider = row.findViewById(R.id.vDivider);
      vDivider.setVisibility(View.GONE);
      return row;
    }
  }

  /**
   * Pushes the stored enabled flag and window into the open target-decoding fragment, found by the
   * tag it was added under.
   */
  @Override
  public void requestTargetDecodingRefresh() {
    TargetDecodingFragment targetDecodingFragment = (TargetDecodingFragment) getSupportFragmentManager().findFragmentByTag(TargetDecodingFragment.TAG);
    targetDecodingFragment.setTargetDecodingEnabled(Constants.settings.getBoolean("targetDecoding", false));
    ((TargetDecodingFragment) getSupportFragmentManager().findFragmentByTag(TargetDecodingFragment.TAG))
        .setTargetDecodingWindow(
            TargetDecodingWindow.createTargetDecodingWindow(
                Constants.settings.getString("targetDecodingWindow", "50 50 10 10")));
  }

  /**
   * Sends the change to the reader first and saves the flag only on success, then updates the row
   * summary. On every path the fragment is reset from the stored flag, so a failed or offline
   * change reverts its toggle.
   */
  @Override
  public void setReaderTargetDecoding(final boolean enabled) {
    if (Util.isReaderConnected(this)) {
      Util.setCmbSDKFromSetting("targetDecoding", enabled ? "ON" : "OFF", new DataManSystem.OnResponseReceivedListener() {
        @Override
        public void onResponseReceived(DataManSystem dataManSystem, DmccResponse dmccResponse) {
          if (dmccResponse.getError() == null) {
            Constants.settings.edit().putBoolean("targetDecoding", enabled).apply();
            TextView description = targetDecodingRow.findViewById(R.id.txtDescription);
            description.setText(getTargetDecodingSummary());
          } else {
            Toast.makeText(SettingsActivity.this, "Error: " + dmccResponse.getError().getMessage(), Toast.LENGTH_SHORT).show();
          }
          TargetDecodingFragment targetDecodingFragment = (TargetDecodingFragment) getSupportFragmentManager().findFragmentByTag(TargetDecodingFragment.TAG);
          targetDecodingFragment.setTargetDecodingEnabled(Constants.settings.getBoolean("targetDecoding", false));
        }
      });
    } else {
      TargetDecodingFragment targetDecodingFragment = (TargetDecodingFragment) getSupportFragmentManager().findFragmentByTag(TargetDecodingFragment.TAG);
      targetDecodingFragment.setTargetDecodingEnabled(Constants.settings.getBoolean("targetDecoding", false));
    }
  }

  @Override
  public void setReaderTargetDecodingWindow(final TargetDecodingWindow targetDecodingWindow) {
    // Keeps the first two stored values and swaps in the new size: stored 50 50 10 10 with a
    // window sized W by H gives 50 50 W H. With fewer than two stored values, 50 50 is used.
    String storedTargetDecodingWindow = Constants.settings.getString("targetDecodingWindow", "50 50 10 10");
    String[] targetDecodingWindowArray = storedTargetDecodingWindow.split(" ");

    if (Util.isReaderConnected(this)) {
      String updatedTargetDecodingWindow;
      if (targetDecodingWindowArray.length > 1) {
        updatedTargetDecodingWindow = targetDecodingWindowArray[0] + " " + targetDecodingWindowArray[1] + " " + targetDecodingWindow.getSizeX() + " " + targetDecodingWindow.getSizeY();
      } else {
        updatedTargetDecodingWindow = "50 50 " + targetDecodingWindow.getSizeX() + " " + targetDecodingWindow.getSizeY();
      }
      final String settingValue = updatedTargetDecodingWindow;

      Util.setCmbSDKFromSetting("targetDecodingWindow", updatedTargetDecodingWindow, new DataManSystem.OnResponseReceivedListener() {
        @Override
        public void onResponseReceived(DataManSystem dataManSystem, DmccResponse dmccResponse) {
          // Success saves the new string and refreshes both the row summary and the fragment;
          // failure puts the stored window back into the fragment.
          if (dmccResponse.getError() == null) {
            Constants.settings.edit().putString("targetDecodingWindow", settingValue).apply();
            TextView description = targetDecodingRow.findViewById(R.id.txtDescription);
            description.setText(getTargetDecodingSummary());
            TargetDecodingFragment targetDecodingFragment = (TargetDecodingFragment) getSupportFragmentManager().findFragmentByTag(TargetDecodingFragment.TAG);
            targetDecodingFragment.setTargetDecodingWindow(TargetDecodingWindow.createTargetDecodingWindow(settingValue));
          } else {
            TargetDecodingFragment targetDecodingFragment = (TargetDecodingFragment) getSupportFragmentManager().findFragmentByTag(TargetDecodingFragment.TAG);
            targetDecodingFragment.setTargetDecodingWindow(
                TargetDecodingWindow.createTargetDecodingWindow(
                    Constants.settings.getString("targetDecodingWindow", "50 50 10 10")));
            Toast.makeText(SettingsActivity.this, "Error: " + dmccResponse.getError().getMessage(), Toast.LENGTH_SHORT).show();
          }
        }
      });
    } else {
      // Without a reader nothing is sent and the fragment shows the stored window again.
      TargetDecodingFragment targetDecodingFragment = (TargetDecodingFragment) getSupportFragmentManager().findFragmentByTag(TargetDecodingFragment.TAG);
      targetDecodingFragment.setTargetDecodingWindow(
          TargetDecodingWindow.createTargetDecodingWindow(
              Constants.settings.getString("targetDecodingWindow", "50 50 10 10")));
    }
  }

  /**
   * Built when the activity is constructed so onCreate can register the listener for its screen.
   */
  private final FragmentManager.OnBackStackChangedListener mainBackStackListener =
      () -> onMainBackStackChanged();

  private final FragmentManager.OnBackStackChangedListener settingsBackStackListener =
      () -> onSettingsBackStackChanged();
}
