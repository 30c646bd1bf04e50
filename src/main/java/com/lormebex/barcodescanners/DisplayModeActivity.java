/*
 * Runs the live barcode scanning screen. It creates a camera-based reader through Util, connects
 * it in onResume and disconnects it in onPause. Once the reader reports Connected, it applies
 * configuration and zoom before resumeScanning starts decoding. Each good read reaches
 * onReadResultReceived, which either prepends it to a rapid-scan log, opens a URL or web search,
 * or shows an animated result card whose Continue button restarts scanning. Zoom state is shared
 * across zoomLevel, zoomFactor and currentScale: the zoom button, double tap and pinch change it,
 * and ZoomApplyListener and ZoomFallbackListener finish part of the update after the reader
 * answers. Values in Constants.settings are read on each call, and tip and rate dialogs are shown
 * between scans.
 */
package com.lormebex.barcodescanners;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.solvilio.cmbsdk.DataManSystem;
import com.solvilio.cmbsdk.DmccResponse;
import com.solvilio.cmbsdk.enums.ConnectionState;
import com.solvilio.cmbsdk.exceptions.CameraPermissionException;
import com.solvilio.cmbsdk.mwoverlay.MWOverlay;
import com.solvilio.cmbsdk.readerdevice.ReadResults;
import com.solvilio.cmbsdk.readerdevice.ReaderDevice;
import com.lormebex.barcodescanners.Objects.ResultObject;
import com.lormebex.barcodescanners.Objects.SearchObject;
import com.lormebex.barcodescanners.Objects.TipObject;
import com.lormebex.barcodescanners.utils.SimpleAnimationListener;
import com.lormebex.barcodescanners.utils.SoundPlayer;
import com.lormebex.barcodescanners.utils.Util;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Passes itself to Util's reader create and connect calls; the overrides below react to connection
 * results, state changes and decoded reads.
 */
public final class DisplayModeActivity extends AppCompatActivity implements ReaderDevice.ReaderDeviceListener, ReaderDevice.OnConnectionCompletedListener {

    private TextView barcodeTypeView;
    private TextView barcodeSubTypeView;
    private TextView barcodeResultView;

    private TextView rapidTextView;

    private TextView lastScanningDurationView;

    private RelativeLayout displayLayout;
    private RelativeLayout rapidTextLayout;
    private RelativeLayout resultView;

    private ScrollView rapidTextScroll;

    private Button searchButton;
    private Button continueButton;
    private Button clearRapidButton;
    private Button copyButton;
    private Button shareButton;

    private Vibrator vibrator;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;

    private AlertDialog tipDialog;
    private AlertDialog rateDialog;

    private RelativeLayout previewView;

    private ImageView resultImageView;

    private ImageButton settingsButton;
    private ImageButton aboutButton;
    private ImageButton historyButton;
    private ImageButton shareAppButton;
    private ImageButton flashButton;
    private ImageButton zoomButton;

    /**
     * Wall-clock time when the current scan began. It is reset in resumeScanning and after the
     * result card hides, and each good read subtracts it to get lastScanDuration.
     */
    private long scanStartTime;
    /**
     * Milliseconds from scanStartTime to the latest good read. It is kept so that
     * onConfigurationChanged can rebuild the duration text after re-inflating the layout.
     */
    private long lastScanDuration;
    /**
     * Scan mode the current reader was created with: 35 when a scanning resolution above 0 is set,
     * otherwise 3. onResume tests its 0x20 bit, which is set in 35 and clear in 3, against the
     * setting to decide whether the reader must be rebuilt.
     */
    private int scanMode;
    /**
     * Requested torch state. It is re-applied whenever scanning starts or restarts, and
     * initReaderDevice resets it to false.
     */
    private boolean flashOn;

    /**
     * Camera facing passed to the reader: 2 when the front camera setting is on, 0 otherwise.
     * onResume tests bit 2 against the setting in the same way as scanMode.
     */
    private int cameraFacing;
    /**
     * Zoom step 0, 1 or 2. It is package-visible because ZoomApplyListener and
     * ZoomFallbackListener read and adjust it after the reader answers a zoom command.
     */
    int zoomLevel;
    /**
     * Copy of the stored initialZoom setting. Above 1.0 its percentage becomes the first zoom
     * step; otherwise the first step is 150 percent.
     */
    float zoomFactor;
    /**
     * Scale as a multiplier of 1.0, reached by pinching or set for the last chosen step. The next
     * pinch event multiplies onto it.
     */
    float currentScale;

    /**
     * Built lazily on the first Continue tap and reused afterwards, just as showAnimation is in
     * showResult.
     */
    private AnimationSet hideAnimation;
    private AnimationSet showAnimation;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Text must be captured before the views are replaced, because the new views start with
        // the layout's defaults.
        boolean resultVisible = (resultView.getVisibility() == View.VISIBLE);

        String barcodeType = "";
        String barcodeSubType = "";
        String resultText = "";
        boolean rapidTextVisible = Constants.settings.getBoolean("useRapidScanning", false);
        String rapidText = "";

        if (resultVisible) {
            barcodeType = barcodeTypeView.getText().toString();
            barcodeSubType = barcodeSubTypeView.getText().toString();
            resultText = barcodeResultView.getText().toString();
        } else if (rapidTextVisible) {
            rapidText = rapidTextView.getText().toString();
        }

        ViewGroup myViewGroup = findViewById(R.id.displayMainLayout);
        // Removing and re-inflating produces new view objects, so bindViews must run next to
        // re-point every field and listener at them.
        myViewGroup.removeViewInLayout(findViewById(R.id.displayLayout));
        myViewGroup.addView(getLayoutInflater().inflate(R.layout.display_mode_layout, null));

        bindViews();
        updateViewVisibility();

        if (resultVisible) {
            // Shows whole seconds, then the remaining milliseconds padded to three digits. For
            // example, 2345 ms gives toSeconds 2 and 2345 - 2000 = 345, so it reads 2:345.
            lastScanningDurationView.setText(getString(R.string.last_scanning_duration,
                    String.format(Locale.getDefault(), "%d:%03d", TimeUnit.MILLISECONDS.toSeconds(lastScanDuration),
                            lastScanDuration - TimeUnit.MILLISECONDS.toSeconds(lastScanDuration) * 1000)));
            // The duration line is made visible only when Constants.loaded is true; otherwise it
            // keeps the visibility from the fresh layout.
            if (Constants.loaded) {
                lastScanningDurationView.setVisibility(View.VISIBLE);
            }

            barcodeTypeView.setText(barcodeType);
            barcodeSubTypeView.setText(barcodeSubType);
            barcodeResultView.setText(resultText);
            // The label comes from the same URL, vCard and plain-text test that the search
            // button's click handler uses, so the label matches the action.
            if (Util.isStringUrl(resultText)) {
                searchButton.setText(R.string.button_search_url);
            } else if (Util.resultIsVCard(resultText)) {
                searchButton.setText(R.string.button_search_contact);
            } else {
                searchButton.setText(R.string.button_search_web);
            }

            resultView.setVisibility(View.VISIBLE);
        } else if (rapidTextVisible) {
            rapidTextView.setText(rapidText);
            // The clear button appears only when the restored log is not empty.
            clearRapidButton.setVisibility(rapidTextView.getText().toString().length() > 0 ? View.VISIBLE : View.GONE);
            rapidTextLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onConnectionCompleted(ReaderDevice readerDevice, Throwable throwable) {
        if (throwable != null && throwable instanceof CameraPermissionException) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                Util.showPermissionRationale(this, Manifest.permission.CAMERA, getString(R.string.permission_rationale_camera), 12322);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 12322);
            }
        }
    }

    @Override
    public void onConnectionStateChanged(ReaderDevice readerDevice) {
        if (readerDevice.getConnectionState() == ConnectionState.Connected) {
            applyInitialSettings();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while this screen is in front, since scanning may run without
        // touches.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_display_mode);

        previewView = findViewById(R.id.preview_view);
        resultImageView = findViewById(R.id.resultImageView);

        if (Constants.settings == null) {
            Constants.settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }

        zoomFactor = Constants.settings.getFloat("initialZoom", 1.0f);
        // A stored zoom above 1.0 starts at step 1, so initialZoom 2.0 gives zoomLevel 1, while
        // 1.0 gives 0.
        zoomLevel = (zoomFactor > 1.0f) ? 1 : 0;
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                toggleZoom();
                return true;
            }
        });

        currentScale = zoomFactor;
        scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Pinch scale is cumulative: the detector's per-event factor multiplies the last
                // accepted scale.
                float scaleFactor = currentScale * detector.getScaleFactor();
                // Scales below 1.0 or above maxInitialZoom (default 10) return early without
                // updating currentScale, which keeps the pinch inside that range.
                if (scaleFactor < 1.0f || scaleFactor > Constants.settings.getFloat("maxInitialZoom", 10.0f)) {
                    return true;
                }
                int newScalePercent = Math.round(scaleFactor * 100);
                int previousPercent = Math.round(currentScale * 100);
                int previousZoomLevel = zoomLevel;
                // A command is sent only when the whole-percent value changes. currentScale is
                // still updated below either way.
                if (newScalePercent != previousPercent) {
                    // Example with zoomFactor 1.0: the first step is 150. If Util's second step is
                    // above 150 and the pinch reaches it, level 2 is set and the pinch percent
                    // replaces the second value. From 102 upward the pinch percent replaces the
                    // first value at level 1. At 101 or below, both default steps are sent and the
                    // level is set to 0.
                    int firstZoomLevel = (zoomFactor > 1.0f) ? Math.round(zoomFactor * 100) : 150;
                    int secondZoomLevel = Util.calculateSecondZoomLevelValue(firstZoomLevel, -1);
                    if (newScalePercent >= secondZoomLevel && secondZoomLevel > firstZoomLevel) {
                        zoomLevel = 2;
                        secondZoomLevel = newScalePercent;
                        newScalePercent = firstZoomLevel;
                    } else if (newScalePercent > 101) {
                        zoomLevel = 1;
                    } else {
                        zoomLevel = 0;
                        newScalePercent = firstZoomLevel;
                    }
                    int zoomPercentFinal = newScalePercent;
                    int zoomPercentFinal2 = secondZoomLevel;

                    // The command carries both step percents separated by a space; the value for
                    // the active level carries the pinch percent.
                    Util.setCmbSDKValue("CAMERA.ZOOM-PERCENT",
                            zoomPercentFinal + " " + zoomPercentFinal2, new DataManSystem.OnResponseReceivedListener() {
                                @Override
                                public void onResponseReceived(DataManSystem dataManSystem, DmccResponse dmccResponse) {
                                    // Only a change of level is written to the reader's
                                    // initialZoom setting and shown on the icon. Pinching within
                                    // one level sends just the percents.
                                    if (previousZoomLevel != zoomLevel) {
                                        Util.setCmbSDKFromSetting("initialZoom", String.valueOf(zoomLevel));
                                        updateZoomIcon();
                                    }
                                }
                            });
                }

                currentScale = scaleFactor;
                return true;
            }
        });

        bindViews();
        // initReaderDevice only creates the reader; onResume connects it.
        initReaderDevice();
    }

    @Override
    public void onReadResultReceived(ReaderDevice readerDevice, ReadResults readResults) {
        if (!readResults.getResultAt(0).isGoodRead()) {
            return;
        }

        // Duration runs from scanStartTime, which resumeScanning and the Continue handler reset.
        lastScanDuration = System.currentTimeMillis() - scanStartTime;
        // Any open rate or tip dialog is closed so it does not cover the new result.
        dismissRateDialog();
        dismissTipDialog();
        // Vibration is suppressed in rapid mode, but the beep still plays when enabled.
        if (Constants.settings.getBoolean("notificationVibrateEnabled", true) && !Constants.settings.getBoolean("useRapidScanning", false)) {
            vibrate();
        }
        if (Constants.settings.getBoolean("notificationSoundEnabled", true)) {
            playBeep();
        }

        ResultObject resObj = Util.handleReceivedResult(readResults.getResultAt(0));
        if (Constants.settings.getBoolean("autoCopyToClipboard", false)) {
            // Auto-copy happens before any mode-specific handling, so it applies in rapid mode as
            // well as normal mode.
            Util.copyResult(resObj.getType(), resObj.getSubType(), resObj.getContent(), this);
        }
        if (Constants.settings.getBoolean("useRapidScanning", false)) {
            String aux = resObj.getType();
            if (!TextUtils.isEmpty(resObj.getSubType())) {
                aux = aux + "\n" + resObj.getSubType();
            }
            // The newest entry goes on top. A read with type T, subtype S and content C prepends
            // the line T, then the line S: C, above the older log; without a subtype it is a
            // single line, T: C.
            rapidTextView.setText(aux + ": " + resObj.getContent() + "\n"
                    + rapidTextView.getText().toString());
            clearRapidButton.setVisibility(View.VISIBLE);
            rapidTextLayout.setVisibility(View.VISIBLE);
            // In rapid mode the rate popup check runs after every read, since no Continue tap
            // follows.
            maybeShowRatePopup();
        } else {
            String urlToOpen = null;
            // A URL opens directly only when openUrlAutomatically is on. Otherwise, with
            // openSearchAutomatically on, the content, URL or not, is URL-encoded and appended to
            // the base URL of the search engine at index searchEngine.
            if (Util.isStringUrl(resObj.getContent()) && Constants.settings.getBoolean("openUrlAutomatically", false)) {
                urlToOpen = Util.urlFromString(resObj.getContent());
            } else if (Constants.settings.getBoolean("openSearchAutomatically", false)) {
                urlToOpen = Util.urlFromString(((SearchObject) Constants.getSearchURLs(false)
                        .get(Constants.settings.getInt("searchEngine", 0))).url
                        + Uri.encode(resObj.getContent()));
            }
            // Opening a URL skips the result card, so neither the card nor the read image is
            // shown.
            if (urlToOpen != null) {
                Util.openUrl(urlToOpen, this);
            } else {
                showResult(resObj.getContent(), resObj.getType(), resObj.getSubType());
                // The read's image is shown alongside the card; restartScanning and resumeScanning
                // clear it.
                resultImageView.setImageBitmap(readResults.getResultAt(0).getImage());
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 12322) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Util.connectToReaderDevice(this);
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    Util.showPermissionRationale(this, Manifest.permission.CAMERA, getString(R.string.permission_rationale_camera), 12322);
                } else {
                    Util.showPermissionMandatory(this, 12322);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With no reader in Util.device, nothing is done here.
        if (Util.device != null) {
            if (Constants.settings.getInt("scanningResolution", 0) > 0) {
                // A resolution above 0 needs the 0x20 bit, which only scanMode 35 has; a reader
                // created with 3 is rebuilt.
                if ((scanMode & 0x20) <= 0) {
                    initReaderDevice();
                    return;
                }
            } else {
                if ((scanMode & 0x20) > 0) {
                    initReaderDevice();
                    return;
                }
            }

            if (Constants.settings.getBoolean("useFrontCamera", false)) {
                // The front camera setting needs bit 2 in cameraFacing, and the back camera needs
                // it clear; a mismatch rebuilds the reader.
                if ((cameraFacing & 2) <= 0) {
                    initReaderDevice();
                    return;
                }
            } else {
                if ((cameraFacing & 2) > 0) {
                    initReaderDevice();
                    return;
                }
            }
            // The preview container is re-attached before connecting. Without camera permission,
            // no connection is attempted here.
            Util.device.setCameraPreviewContainer(previewView);
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                Util.connectToReaderDevice(this);
            }
        }
    }

    @Override
    protected void onPause() {
        Util.disconnectFromReaderDevice();
        super.onPause();
    }

    @Override
    public void onAvailabilityChanged(ReaderDevice readerDevice) {
    }

    @Override
    public void onBackPressed() {
        if (resultView.getVisibility() == View.VISIBLE) {
            continueButton.performClick();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_FOCUS || keyCode == KeyEvent.KEYCODE_CAMERA) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Records scanMode and cameraFacing from the current settings, because onResume compares
     * against them. It also resets the torch to off before creating a new reader attached to the
     * preview.
     */
    private void initReaderDevice() {
        flashOn = false;

        // The legacy overlay mode is set on the SDK's static field before the reader is created.
        MWOverlay.overlayMode = MWOverlay.OverlayMode.OM_LEGACY;
        if (Constants.settings.getInt("scanningResolution", 0) > 0) {
            scanMode = 35;
        } else {
            scanMode = 3;
        }
        if (Constants.settings.getBoolean("useFrontCamera", false)) {
            cameraFacing = 2;
        } else {
            cameraFacing = 0;
        }
        Util.createReaderDevice(this, cameraFacing, scanMode, previewView);
    }

    /**
     * Runs after the reader has been configured. If a result card is still visible, scanning stays
     * stopped and Continue restarts it later.
     */
    private void resumeScanning() {
        if (resultView.getVisibility() != View.VISIBLE) {
            Util.device.startScanning();
            Util.device.setLightsOn(flashOn, null);
            resultImageView.setImageBitmap(null);
        }

        // Constants.initialized works as a one-shot flag: showTipDialog clears it, so a tip
        // appears at most once until the flag is set again.
        if (Constants.initialized) {
            showTipDialog();
        }

        scanStartTime = System.currentTimeMillis();
        updateViewVisibility();
    }

    /**
     * Looks up every view and attaches its listeners. It runs from onCreate and again after
     * onConfigurationChanged re-inflates the layout, so it must bind everything the handlers
     * touch.
     */
    private void bindViews() {
        displayLayout = findViewById(R.id.displayLayout);
        resultView = findViewById(R.id.rlResultView);
        lastScanningDurationView = findViewById(R.id.tvLastScanningDuration);
        barcodeTypeView = findViewById(R.id.tvBarcodeType);
        barcodeSubTypeView = findViewById(R.id.tvBarcodeSubType);

        barcodeResultView = findViewById(R.id.tvBarcodeResult);
        barcodeResultView.setMovementMethod(new ScrollingMovementMethod());
        rapidTextLayout = findViewById(R.id.rlRapidText);
        rapidTextScroll = findViewById(R.id.scrollRapidText);
        rapidTextView = findViewById(R.id.rapidTextView);

        // Forward touches on the layout and the rapid text scroll view to the gesture detectors
        displayLayout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                forwardTouchEvent(event);
                return true;
            }
        });
        // Returning false lets the scroll view still scroll while the detectors also see the
        // touch. The main layout returns true so it receives the rest of the gesture.
        rapidTextScroll.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                forwardTouchEvent(event);
                return false;
            }
        });
        zoomButton = findViewById(R.id.zoomButton);
        updateZoomIcon();
        zoomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleZoom();
            }
        });
        flashButton = findViewById(R.id.flashButton);
        updateFlashIcon();
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Torch changes are requested only while connected. flashOn takes the state the
                // reader reports back, and any error shows its message.
                if (Util.isReaderConnected(DisplayModeActivity.this)) {
                    Util.device.setLightsOn(!flashOn, new ReaderDevice.OnLightsListener() {
                        @Override
                        public void onLightsOnCompleted(ReaderDevice readerDevice, Boolean aBoolean, Throwable throwable) {
                            flashOn = aBoolean;
                            updateFlashIcon();
                            if (throwable != null) {
                                Toast.makeText(DisplayModeActivity.this, throwable.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });
        settingsButton = findViewById(R.id.btnSettings);
        settingsButton.setOnClickListener(v -> startActivity(new Intent(DisplayModeActivity.this,
                SettingsActivity.class)));
        aboutButton = findViewById(R.id.btnAbout);
        aboutButton.setOnClickListener(v -> startActivity(new Intent(DisplayModeActivity.this,
                AboutActivity.class)));
        historyButton = findViewById(R.id.historyButton);
        historyButton.setOnClickListener(v -> startActivity(new Intent(DisplayModeActivity.this,
                HistoryActivity.class)));
        shareAppButton = findViewById(R.id.btnShareApp);
        shareAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.sharing_extra_subject));
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.sharing_extra_text));
                try {
                    // If no app can handle the chooser, a toast is shown instead.
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.sharing_title)));
                } catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(DisplayModeActivity.this, R.string.warning_activity_not_found, Toast.LENGTH_LONG).show();
                }
            }
        });
        continueButton = findViewById(R.id.btnContinue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hideAnimation == null) {
                    hideAnimation = new AnimationSet(true);
                    // Grows to 130 percent around the centre while fading out over 250 ms.
                    // Fill-after keeps the card transparent until onAnimationEnd sets it to GONE.
                    Animation scaleAnimation = new ScaleAnimation(1f, 1.3f, 1f, 1.3f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    scaleAnimation.setDuration(250);
                    hideAnimation.addAnimation(scaleAnimation);
                    Animation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                    alphaAnimation.setDuration(250);
                    alphaAnimation.setFillAfter(true);
                    hideAnimation.addAnimation(alphaAnimation);
                    hideAnimation.setInterpolator(new AccelerateInterpolator());
                    hideAnimation.setAnimationListener(new SimpleAnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // When a zoom step is active, it is re-sent to the reader and the
                            // restart waits for that reply. Without a connection, scanning is not
                            // restarted here, but the card still hides.
                            if (Util.isReaderConnected(DisplayModeActivity.this)) {
                                if (zoomLevel > 0) {
                                    Util.setCmbSDKFromSetting("initialZoom", String.valueOf(zoomLevel), new DataManSystem.OnResponseReceivedListener() {
                                        @Override
                                        public void onResponseReceived(DataManSystem dataManSystem, DmccResponse dmccResponse) {
                                            restartScanning();
                                        }
                                    });
                                } else {
                                    restartScanning();
                                }
                            }

                            // The copy button returns to its normal label and background for the
                            // next result.
                            copyButton.setText(getString(R.string.button_copy));
                            copyButton.setBackground(ContextCompat.getDrawable(DisplayModeActivity.this, R.drawable.btn_rounded_white));

                            resultView.setVisibility(View.GONE);
                            maybeShowRatePopup();
                            // Timing of the next scan starts when the card is gone.
                            scanStartTime = System.currentTimeMillis();
                        }
                    });
                }
                // Clearing the previous animation lets the same AnimationSet run again from its
                // start.
                resultView.clearAnimation();
                resultView.setAnimation(hideAnimation);
                hideAnimation.start();
            }
        });
        copyButton = findViewById(R.id.btnCopy);
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.copyResult(barcodeTypeView.getText().toString(), barcodeSubTypeView.getText().toString(),
                        barcodeResultView.getText().toString(), DisplayModeActivity.this);
                // The copied label and background stay until the Continue handler resets them.
                copyButton.setText(R.string.button_copied);
                copyButton.setBackground(ContextCompat.getDrawable(DisplayModeActivity.this, R.drawable.btn_rounded_primary_bright));
            }
        });
        searchButton = findViewById(R.id.btnSearch);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a URL, builds a contact from a vCard, or searches the text with the
                // selected engine, which is the same three-way choice showResult uses for the
                // label.
                if (Util.isStringUrl(barcodeResultView.getText().toString())) {
                    Util.openUrl(Util.urlFromString(barcodeResultView.getText().toString()), DisplayModeActivity.this);
                } else if (Util.resultIsVCard(barcodeResultView.getText().toString())) {
                    Util.createVCardFromString(barcodeResultView.getText().toString(), DisplayModeActivity.this);
                } else {
                    Util.openUrl(Util.urlFromString(((SearchObject) Constants.getSearchURLs(false)
                            .get(Constants.settings.getInt("searchEngine", 0))).url
                            + Uri.encode(barcodeResultView.getText().toString())), DisplayModeActivity.this);
                }
            }
        });
        shareButton = findViewById(R.id.btnShare);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // URL content is shared in the form produced by Util.urlFromString; other text is
                // shared as shown.
                if (Util.isStringUrl(barcodeResultView.getText().toString())) {
                    sendIntent.putExtra(Intent.EXTRA_TEXT, Util.urlFromString(barcodeResultView.getText().toString()));
                } else {
                    sendIntent.putExtra(Intent.EXTRA_TEXT, barcodeResultView.getText().toString());
                }
                try {
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.sharing_title)));
                } catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(DisplayModeActivity.this, R.string.warning_activity_not_found, Toast.LENGTH_LONG).show();
                }
            }
        });
        clearRapidButton = findViewById(R.id.btnClearRapid);
        clearRapidButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing empties the log and hides it until the next rapid read shows it again.
                rapidTextView.setText("");
                rapidTextLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Adds the tip to the skipped list so getNextTip passes over it. The dialog and button id
     * parameters are unused but match the click listener's signature.
     */
    private static void skipTip(TipObject tip, DialogInterface v, int id) {
        Util.addTipInSkippedList(tip);
    }

    /**
     * Opens the tip's link inside WebViewActivity, passed under the url extra.
     */
    private void openTipLink(TipObject tip, DialogInterface v, int id) {
        Intent intent = new Intent(DisplayModeActivity.this, WebViewActivity.class);
        intent.putExtra("url", tip.getTipUrlLink());
        startActivity(intent);
    }

    /**
     * Show-once tips are marked as skipped as soon as they appear, so they never return; that is
     * why they get no skip button.
     */
    private static void onTipDialogShown(TipObject tip, DialogInterface dialog) {
        if (tip.isShowOnlyOnce()) {
            Util.addTipInSkippedList(tip);
        }
    }

    /**
     * Both detectors see every event, so double tap and pinch are recognised independently.
     */
    private void forwardTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);
    }

    /**
     * Cycles zoomLevel through 0, 1, 2 and back to 0, skipping 2 when both step percents are
     * equal. For example, with equal steps, level 1 moves straight to 0. Both step percents are
     * sent; ZoomApplyListener then stores the new level in the reader, and ZoomFallbackListener
     * rolls the level back on error and sets currentScale.
     */
    private void toggleZoom() {
        if (Util.isReaderConnected(this)) {
            int firstZoomLevel = (zoomFactor > 1.0f) ? Math.round(zoomFactor * 100) : 150;
            int secondZoomLevel = Util.calculateSecondZoomLevelValue(firstZoomLevel, -1);
            boolean levelsMatch = firstZoomLevel == secondZoomLevel;
            zoomLevel++;
            if (zoomLevel > 2 || (zoomLevel > 1 && levelsMatch)) {
                zoomLevel = 0;
            }
            Util.setCmbSDKValue("CAMERA.ZOOM-PERCENT",
                    firstZoomLevel + " " + secondZoomLevel, new ZoomApplyListener(this, levelsMatch));
        }
    }

    /**
     * The tone buffer is generated once and kept in Util.ToneBuffer; each beep plays it through a
     * new SoundPlayer task.
     */
    private void playBeep() {
        if (Util.ToneBuffer == null) {
            Util.ToneBuffer = Util.generateToneBuffer();
        }
        SoundPlayer soundPlayer = new SoundPlayer(Util.ToneBuffer);
        soundPlayer.execute();
    }

    /**
     * The system vibrator is looked up on first use, and each good read vibrates for 200 ms.
     */
    private void vibrate() {
        if (vibrator == null) {
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        }
        if (vibrator != null) {
            vibrator.vibrate(200);
        }
    }

    /**
     * Picks the tip after the last one shown, wrapping around the tip list and skipping IDs in
     * skippedTipsIDs. The first call ever returns tip ID 1. If every other tip is skipped, the
     * last tip is reused unless it is skipped too, in which case the result is null. A chosen
     * tip's ID is saved as lastShownTipID.
     */
    private TipObject getNextTip() {
        TipObject nextTip = null;
        String nextTipID;
        if (Constants.settings.contains("lastShownTipID")) {
            String lastTipID = Constants.settings.getString("lastShownTipID", "1");
            int lastTipIndex = Util.getTipIndexByID(lastTipID);

            Set<String> skippedTips = Constants.settings.getStringSet("skippedTipsIDs", new HashSet<String>());

            // Example with three tips and last index 1: i starts at 2; if that tip is skipped, i
            // wraps to 0 and tip 0 is returned. The loop stops when i comes back to the last
            // index.
            int i = lastTipIndex + 1;
            while (i != lastTipIndex) {
                // Wraps to the start when the last shown tip was the final one in the list.
                if (i >= Constants.getTips().size()) {
                    i = 0;
                }
                if (!skippedTips.contains(Constants.getTips().get(i).getTipId())) {
                    nextTip = Constants.getTips().get(i);
                    break;
                } else {
                    i = (i + 1) % Constants.getTips().size();
                }
            }
            if (nextTip == null) {
                if (!skippedTips.contains(lastTipID)) {
                    nextTip = Util.getTipByID(lastTipID);
                }
            }
        } else {
            nextTip = Util.getTipByID("1");
        }
        if (nextTip != null) {
            nextTipID = nextTip.getTipId();
            Constants.settings.edit().putString("lastShownTipID", nextTipID).apply();
        }

        return nextTip;
    }

    private void updateFlashIcon() {
        if (flashOn) {
            flashButton.setImageResource(R.drawable.btn_flash_on);
        } else {
            flashButton.setImageResource(R.drawable.btn_flash);
        }
    }

    /**
     * Package-visible so ZoomFallbackListener can refresh the icon. Any level other than 1 or 2
     * shows the plain zoom icon.
     */
    final void updateZoomIcon() {
        switch (zoomLevel) {
            case 1:
                zoomButton.setImageResource(R.drawable.btn_zoom_one);
                break;
            case 2:
                zoomButton.setImageResource(R.drawable.btn_zoom_two);
                break;
            default:
                zoomButton.setImageResource(R.drawable.btn_zoom);
                break;
        }
    }

    /**
     * Shows the rate dialog only when all of these hold: showRatePopup is not -1, at least two
     * whole days have passed since lastRatePopup, rateExecutionsCount is at least 3, and the skip
     * counter has reached 0.
     */
    private void maybeShowRatePopup() {
        if (Constants.settings.getInt("showRatePopup", 1) == -1) {
            return;
        }
        int daysFromLastShow = 2;
        // With no stored time, the default is the current time, which gives 0 days, so the popup
        // stays hidden until a time has been stored.
        long lastShownTime = Constants.settings.getLong("lastRatePopup",
                System.currentTimeMillis());
        if (daysFromLastShow > TimeUnit.DAYS.convert(System.currentTimeMillis() - lastShownTime,
                TimeUnit.MILLISECONDS)) {
            return;
        }
        if (Constants.settings.getInt("rateExecutionsCount", 0) < 3) {
            return;
        }
        // Count down the remaining skips before the popup is shown
        if (Constants.settings.getInt("showRatePopup", 1) > 0) {
            // With the default value 1, the first qualifying call stores 0 and returns; the next
            // qualifying call shows the dialog.
            Constants.settings.edit()
                    .putInt("showRatePopup", Constants.settings.getInt("showRatePopup", 1) - 1)
                    .apply();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_positive_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Rating turns the popup off for good with -1, then tries the store app's
                        // market URI and falls back to the web page when no app handles it.
                        Constants.settings.edit().putInt("showRatePopup", -1).apply();
                        Uri uri = Uri.parse("market://details?id=" + getPackageName());
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        try {
                            startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            try {
                                startActivity(
                                        new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName()))
                                );
                            } catch (ActivityNotFoundException ex) {
                                Toast.makeText(DisplayModeActivity.this, R.string.warning_activity_not_found, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.rate_negative_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Declining sets the counter back to 1, so one more qualifying call is
                        // skipped before the dialog shows again.
                        Constants.settings.edit().putInt("showRatePopup", 1).apply();
                    }
                })
                .setNeutralButton(R.string.rate_neutral_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The neutral button turns the popup off permanently, just as
                                // rating does.
                                Constants.settings.edit().putInt("showRatePopup", -1).apply();
                            }
                        })
                .setCancelable(false);

        // The dialog is not cancelable, so it closes only through one of its three buttons or
        // dismissRateDialog.
        rateDialog = builder.create();
        rateDialog.show();

        // Restarts the two-day window and resets the execution count to 1, so the count must reach
        // 3 again.
        Constants.settings.edit().putLong("lastRatePopup", System.currentTimeMillis())
                .putInt("rateExecutionsCount", 1).apply();

    }

    /**
     * Clears Constants.initialized before anything else. The dialog always has an OK button, a
     * skip button only for repeatable tips, and a link button when the tip has a URL, labelled
     * with its URL text or else the URL itself.
     */
    private void showTipDialog() {
        Constants.initialized = false;

        TipObject tipObject = getNextTip();

        if (tipObject != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(tipObject.getTipTitle())
                    .setMessage(tipObject.getTipMessage())
                    .setPositiveButton(R.string.tip_positive_button, null);

            if (!tipObject.isShowOnlyOnce()) {
                builder.setNegativeButton(R.string.tip_negative_button, (DialogInterface.OnClickListener) (v, id) -> skipTip(tipObject, v, id));
            }

            if (!TextUtils.isEmpty(tipObject.getTipUrlLink())) {
                String buttonText = tipObject.getTipUrlText() != null ? tipObject.getTipUrlText() : tipObject.getTipUrlLink();
                builder.setNeutralButton(buttonText, (DialogInterface.OnClickListener) (v, id) -> openTipLink(tipObject, v, id));
            }

            tipDialog = builder.create();

            // Show-once tips are recorded as skipped only once the dialog is actually on screen.
            tipDialog.setOnShowListener(dialog -> onTipDialogShown(tipObject, dialog));

            tipDialog.show();
        }
    }

    /**
     * The field is nulled either way, so a later call does nothing until a new dialog is created.
     */
    private void dismissTipDialog() {
        if (tipDialog != null && tipDialog.isShowing()) {
            tipDialog.dismiss();
        }
        tipDialog = null;
    }

    private void dismissRateDialog() {
        if (rateDialog != null && rateDialog.isShowing()) {
            rateDialog.dismiss();
        }
        rateDialog = null;
    }

    /**
     * Starts decoding again and re-applies the requested torch state before the read image is
     * cleared.
     */
    private void restartScanning() {
        Util.device.startScanning();
        Util.device.setLightsOn(flashOn, null);
        // Clear the result image after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resultImageView.setImageBitmap(null);
                    }
                });
            }
        }, 50);
    }

    private void showResult(String resultString, String typeString, String subTypeString) {
        // Same duration format as after a rotation: for example, 987 ms gives 0 whole seconds and
        // shows 0:987.
        lastScanningDurationView.setText(getString(R.string.last_scanning_duration,
                String.format(Locale.getDefault(), "%d:%03d", TimeUnit.MILLISECONDS.toSeconds(lastScanDuration),
                        lastScanDuration - TimeUnit.MILLISECONDS.toSeconds(lastScanDuration) * 1000)));
        if (Constants.loaded) {
            lastScanningDurationView.setVisibility(View.VISIBLE);
        }
        barcodeTypeView.setText(typeString);
        barcodeSubTypeView.setText(subTypeString);
        barcodeResultView.setText(resultString);
        if (Util.isStringUrl(resultString)) {
            searchButton.setText(R.string.button_search_url);
        } else if (Util.resultIsVCard(resultString)) {
            searchButton.setText(R.string.button_search_contact);
        } else {
            searchButton.setText(R.string.button_search_web);
        }
        resultView.setVisibility(View.VISIBLE);
        // Shrinks from 130 percent to full size while fading in over 300 ms. It is built once and
        // reused for every result.
        if (showAnimation == null) {
            showAnimation = new AnimationSet(true);
            Animation scaleAnimation = new ScaleAnimation(1.3f, 1.0f, 1.3f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setDuration(300);
            showAnimation.addAnimation(scaleAnimation);
            Animation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
            alphaAnimation.setDuration(300);
            alphaAnimation.setFillAfter(true);
            showAnimation.addAnimation(alphaAnimation);
            showAnimation.setInterpolator(new DecelerateInterpolator());
        }

        resultView.clearAnimation();
        resultView.setAnimation(showAnimation);
        showAnimation.start();
    }

    /**
     * Turning rapid mode off discards the rapid log. The copy button is hidden when results are
     * copied automatically.
     */
    private void updateViewVisibility() {
        if (!Constants.settings.getBoolean("useRapidScanning", false)) {
            rapidTextView.setText("");
        }
        clearRapidButton.setVisibility(Constants.settings.getBoolean("useRapidScanning", false) && rapidTextView.getText().toString().length() > 0 ? View.VISIBLE : View.GONE);
        rapidTextLayout.setVisibility(Constants.settings.getBoolean("useRapidScanning", false) ? View.VISIBLE : View.GONE);
        copyButton.setVisibility(Constants.settings.getBoolean("autoCopyToClipboard", false) ? View.GONE : View.VISIBLE);
        updateZoomIcon();
        updateFlashIcon();
    }

    /**
     * Runs on each transition to Connected. If the stored initialZoom changed since the last sync,
     * the zoom state resets to it; otherwise an active, pinch-adjusted step is re-sent so the
     * reconnected reader matches currentScale. The decode region is set last, and scanning resumes
     * only after the reader answers.
     */
    private void applyInitialSettings() {
        Util.configureReaderDevice(this);

        float initialZoom = Constants.settings.getFloat("initialZoom", 1.0f);
        if (zoomFactor != initialZoom) {
            zoomFactor = initialZoom;
            currentScale = initialZoom;
            zoomLevel = (zoomFactor > 1.0f) ? 1 : 0;
        } else if (zoomLevel > 0) {
            int firstZoomLevel = (zoomFactor > 1.0f) ? Math.round(zoomFactor * 100) : 150;
            int secondZoomLevel = Util.calculateSecondZoomLevelValue(firstZoomLevel, -1);
            // Example: zoomFactor 1.0, level 1 and currentScale 1.8 give 180, which differs from
            // the first step of 150, so 180 followed by the second step is sent.
            int currentScalePercent = Math.round(currentScale * 100);
            if (zoomLevel == 2 && currentScalePercent != secondZoomLevel) {
                Util.setCmbSDKValue("CAMERA.ZOOM-PERCENT",
                        firstZoomLevel + " " + currentScalePercent, new DataManSystem.OnResponseReceivedListener() {
                            @Override
                            public void onResponseReceived(DataManSystem dataManSystem, DmccResponse dmccResponse) {
                                Util.setCmbSDKFromSetting("initialZoom", String.valueOf(zoomLevel));
                            }
                        });
            } else if (zoomLevel == 1 && currentScalePercent != firstZoomLevel) {
                Util.setCmbSDKValue("CAMERA.ZOOM-PERCENT",
                        currentScalePercent + " " + secondZoomLevel, new DataManSystem.OnResponseReceivedListener() {
                            @Override
                            public void onResponseReceived(DataManSystem dataManSystem, DmccResponse dmccResponse) {
                                Util.setCmbSDKFromSetting("initialZoom", String.valueOf(zoomLevel));
                            }
                        });
            } else {
                // The scale already sits on its step, so only the level is stored.
                Util.setCmbSDKFromSetting("initialZoom", String.valueOf(zoomLevel));
            }
        } else {
            Util.setCmbSDKFromSetting("initialZoom", String.valueOf(zoomLevel));
        }
        // resumeScanning runs from this reply, so scanning starts only after all earlier commands
        // have been sent.
        Util.setCmbSDKValue("DECODER.ROI-PERCENT", "10 80 10 80", new DataManSystem.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(DataManSystem dataManSystem, DmccResponse dmccResponse) {
                resumeScanning();
            }
        });
    }
}
