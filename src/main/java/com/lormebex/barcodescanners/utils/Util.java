/*
 * Static helpers shared by the scanner screens: tip lookup, scan history kept as one JSON string
 * in Constants.settings, result dialogs with URL, search, vCard, copy and share actions, a
 * generated WAV beep, and setup of one shared ReaderDevice. The usual device sequence is
 * createReaderDevice, which builds and connects the camera reader, and then configureReaderDevice.
 * On first run that loads defaults; otherwise it pushes stored settings to the reader as "SET key
 * value" command strings through setCmbSDKValue. The query*Setting methods send "GET" commands,
 * and their asynchronous callbacks parse the reply and write it back into Constants.settings. Most
 * reader methods dereference the static device without a null check, so they need
 * createReaderDevice to have run first.
 */
package com.lormebex.barcodescanners.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.solvilio.cmbsdk.DataManSystem;
import com.solvilio.cmbsdk.DmccResponse;
import com.solvilio.cmbsdk.enums.ConnectionState;
import com.solvilio.cmbsdk.enums.ReadStringEncoding;
import com.solvilio.cmbsdk.enums.Symbology;
import com.solvilio.cmbsdk.readerdevice.ReadResult;
import com.solvilio.cmbsdk.readerdevice.ReaderDevice;
import com.solvilio.cmbsdktoolkit.util.CMBTKInternalUtils;
import com.lormebex.barcodescanners.Constants;
import com.lormebex.barcodescanners.Objects.BarcodeObject;
import com.lormebex.barcodescanners.Objects.BarcodeSubtypeObject;
import com.lormebex.barcodescanners.Objects.HistoryObject;
import com.lormebex.barcodescanners.Objects.ResultObject;
import com.lormebex.barcodescanners.Objects.SearchObject;
import com.lormebex.barcodescanners.Objects.TipObject;
import com.lormebex.barcodescanners.R;
import com.lormebex.barcodescanners.WebViewActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {

    /**
     * Request codes passed to ActivityCompat.requestPermissions. Only the camera code makes a
     * declined rationale end in showPermissionMandatory and activity.finish().
     */
    public static final int REQUEST_STORAGE_PERMISSION_CODE = 9898;
    public static final int REQUEST_CAMERA_PERMISSION_CODE = 12322;

    public static byte[] ToneBuffer = null;
    /**
     * The single reader shared by every method below. It is null until createReaderDevice assigns
     * it, and the SET/GET helpers call device.getDataManSystem() without checking it.
     */
    public static ReaderDevice device = null;

    /**
     * Linear scan of Constants.getTips() by exact id match. Returns the first match, or null when
     * no tip has that id.
     */
    public static TipObject getTipByID(String tipId) {
        for (TipObject tip : Constants.getTips()) {
            if (tip.getTipId().equals(tipId)) {
                return tip;
            }
        }
        return null;
    }

    /**
     * Same scan as getTipByID, but it returns the tip's position, or -1 when the id is absent.
     */
    public static int getTipIndexByID(String tipId) {
        for (int i = 0; i < Constants.getTips().size(); i++) {
            if (Constants.getTips().get(i).getTipId().equals(tipId)) {
                return i;
            }
        }
        return -1;
    }

    public static void addTipInSkippedList(TipObject tip) {

        // The stored set is copied before adding because the instance returned by getStringSet
        // must not be modified. Adding an id that is already present leaves the set unchanged.
        Set<String> tips = new HashSet<>(Constants.settings.getStringSet("skippedTipsIDs", new HashSet<String>()));

        tips.add(tip.getTipId());
        Constants.settings.edit().putStringSet("skippedTipsIDs", tips).apply();
    }

    /**
     * Returns twice the first zoom level, capped at width; a width of -1 means the cap comes from
     * the stored maxInitialZoom times 100, or 1000 when that key is absent. Example: zoom 250 with
     * maxInitialZoom 4.0 gives width 400 and min(500, 400) = 400.
     */
    public static int calculateSecondZoomLevelValue(int zoom, int width) {

        int val = 2 * zoom;

        if (width == -1) {
            if (Constants.settings.contains("maxInitialZoom")) {
                width = Math.round(Constants.settings.getFloat("maxInitialZoom", 10f) * 100);
            } else {
                width = 1000;
            }
        }

        return Math.min(val, width);
    }

    /**
     * Yields a 0-based index: 0 when the stored core count is below 2 or missing (default 1),
     * otherwise 1. Callers add 1 before sending it as the thread count, so the reader gets 1 or 2.
     */
    public static int getDefaultMaxCoresIndex() {
        int index = Constants.settings.getInt("maxAvailableCpuCores", 1) < 2 ? 1 : 2;
        return index - 1;
    }


    static float dpToPx(float dp, Context context) {
        // Scales against the 160 dpi baseline. Example: 15 dp on a 480 dpi screen gives 15 * 3 =
        // 45 px.
        float px = dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);
        return px;
    }

    public static String urlFromString(String str) {
        if (!isStringUrl(str)) {
            return str;
        }

        if (!str.toLowerCase().startsWith("http://") && !str.toLowerCase().startsWith("https://")) {
            return "http://" + str;
        }
        return str;
    }

    /**
     * The result text is the read string, or "" when that is null, and it is replaced by the
     * parser output when there is any. The type label is the symbology name plus " (GS1)", or the
     * active parser's name in parentheses when parsed text exists; it is "N/A" when no symbology
     * is reported. The parser-name branch reads the static device, so device must be set.
     */
    public static ResultObject handleReceivedResult(ReadResult r) {
        String barcodeResult = r.getReadString();

        if (barcodeResult == null) {
            barcodeResult = "";
        }

        if (r.getParsedText() != null) {
            barcodeResult = r.getParsedText();
        }

        String type = "N/A";

        if (r.getSymbology() != null) {

            type = r.getSymbology().toString();
            if (r.getIsGS1()) {
                type += " (GS1)";
            } else {
                if (r.getParsedText() != null) {
                    type += " (" + device.getParser().toString() + ")";
                }
            }
        }
        String subtype = "";
        // The subtype is taken from the result extras only when the reader supplied
        // "symbologyExtra"; otherwise it stays "".
        if (r.getResultExtras().containsKey("symbologyExtra")) {
            subtype = (String) r.getResultExtras().get("symbologyExtra");
        }



        // Each handled read is written to history before the ResultObject is built, whatever the
        // caller then does with it.
        Util.saveToHistory(type, subtype, barcodeResult);

        return new ResultObject(type, subtype, barcodeResult);
    }

    /**
     * Formats epoch milliseconds with the user's locale medium date format and time format. When
     * add is true, a bullet separator is put in front so the text can follow other text on one
     * line. Any failure returns "".
     */
    public static String getDateAndTimeFromStamp(long timeStamp, boolean add, Context context) {
        String dateTime = "";

        try {
            Date currentTimeStamp = new Date(timeStamp);
            java.text.DateFormat dateFormat = DateFormat.getMediumDateFormat(context);
            java.text.DateFormat timeFormat = DateFormat.getTimeFormat(context);

            if (add) {
                try {
                    dateTime = " \u2022 " + dateFormat.format(currentTimeStamp) + " " + timeFormat.format(currentTimeStamp);
                } catch (Exception ex) {
                    dateTime = dateFormat.format(currentTimeStamp) + " " + timeFormat.format(currentTimeStamp);
                }
            } else {
                dateTime = dateFormat.format(currentTimeStamp) + " " + timeFormat.format(currentTimeStamp);
            }
        } catch (Exception ex) {
        }

        return dateTime;
    }

    /**
     * A null title or text is left off the dialog; the single OK button only closes it.
     */
    public static void showMessage(String title, String text, Context context) {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context);

        if (title != null) {
            dlgAlert.setTitle(title);
        }

        if (text != null) {
            dlgAlert.setMessage(text);
        }

        dlgAlert.setPositiveButton(android.R.string.ok, null);
        dlgAlert.create().show();
    }

    public static void addCustomSearchEngine(Context context, TextView value) {
        LinearLayout layout = new LinearLayout(context);
        // Padding is given in dp and converted with dpToPx: 15 on the sides, 5 on top, 2 at the
        // bottom.
        layout.setPadding((int) dpToPx(15, context), (int) dpToPx(5, context), (int) dpToPx(15, context), (int) dpToPx(2, context));
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView labelTextView = new TextView(context);
        labelTextView.setText(R.string.custom_engine_name_title);
        layout.addView(labelTextView);

        final EditText inputName = new EditText(context);
        layout.addView(inputName);

        TextView labelTextView2 = new TextView(context);
        labelTextView2.setText(R.string.custom_engine_url_title);
        layout.addView(labelTextView2);

        final EditText inputUrl = new EditText(context);
        inputUrl.setHint(R.string.custom_engine_url_hint);
        inputUrl.setInputType(InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT);
        layout.addView(inputUrl);

        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setView(layout)
                .setTitle(R.string.custom_engine_dialog_title)
                .setPositiveButton(R.string.button_save, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        // The dialog must be shown before getButton can return the positive button. Replacing that
        // button's click listener keeps the dialog open when validation fails, whereas the
        // listener passed to setPositiveButton would dismiss it.
        alertDialog.show();

        Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in this order and stop at the first error: URL empty, URL not
                // matching Patterns.WEB_URL, then name empty.
                if (inputUrl.getText().length() == 0) {
                    inputUrl.setError(context.getString(R.string.error_required_field));
                } else if (!isStringUrl(inputUrl.getText().toString())) {
                    inputUrl.setError(context.getString(R.string.error_invalid_url));
                } else if (inputName.getText().length() == 0) {
                    inputName.setError(context.getString(R.string.error_required_field));
                } else {
                    // The engine is added to the in-memory list before it is persisted. If the
                    // JSON step below throws, the entry stays in memory for this run but is not
                    // saved.
                    Constants.searchURLs.add(new SearchObject(inputName.getText().toString(), inputUrl.getText().toString(), inputUrl.getText().toString()));
                    try {
                        JSONObject json = new JSONObject();
                        json.put("name", inputName.getText().toString());
                        json.put("url", inputUrl.getText().toString());

                        JSONArray urls = new JSONArray();
                        // Existing custom engines are parsed from the stored JSON string; when the
                        // key is absent the new engine starts a fresh array.
                        if (Constants.settings.contains("alternativeSearchEngines")) {
                            urls = new JSONArray(Constants.settings.getString("alternativeSearchEngines", ""));
                        }
                        urls.put(json);

                        // The persisted array has the new engine appended last, and the next
                        // statement stores size - 1 of getSearchURLs(true) as the selected index
                        // on that basis.
                        Constants.settings.edit().putString("alternativeSearchEngines", urls.toString()).apply();

                        //Make the newly added searchEngine default
                        Constants.settings.edit().putInt("searchEngine",Constants.getSearchURLs(true).size() - 1).apply();


                        // value is optional; a non-null label is updated to show the new engine's
                        // name.
                        if (value != null) {
                            value.setText(inputName.getText().toString());
                        }
                        Toast.makeText(context, inputName.getText().toString() + " was saved!", Toast.LENGTH_LONG).show();
                    } catch (Exception ex) {
                        Toast.makeText(context, "Couldn't save " + inputName.getText().toString(), Toast.LENGTH_LONG).show();
                        ex.printStackTrace();
                    }
                    // Dismissed after the save attempt whether it succeeded or not; only
                    // validation errors keep the dialog open.
                    alertDialog.dismiss();
                }
            }
        });
    }

    /**
     * Rebuilds the stored history without every entry equal to hObj, so duplicates of it are
     * removed too. The loop runs from the last element to the first, so the rewritten JSON lists
     * the kept entries in the reverse order of getHistoryArray. Entries whose JSON conversion
     * returns null are dropped.
     */
    public static void removeFromHistory(final HistoryObject hObj) {
        ArrayList<HistoryObject> historyArray = Constants.getHistoryArray();
        JSONArray history = new JSONArray();
        boolean didRemove = false;
        try {
            for (int i = historyArray.size() - 1; i >= 0; i--) {
                HistoryObject obj = historyArray.get(i);
                if (!obj.equals(hObj)) {
                    JSONObject json = HistoryObject.getJSONfromHistoryObject(obj, true);
                    if (json != null) {
                        history.put(json);
                    }
                } else {
                    didRemove = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Constants.settings.edit().putString("historyCache", history.toString()).apply();

        // Finding no match is only logged; the history has still been rewritten with the same
        // entries.
        if (!didRemove) {
            Log.e("removeFromHistoryFAILED", "OBJECT NOT FOUND: bc: " + hObj.barcodeType + " | bcs: " + hObj.barcodeSubType + " | br: " + hObj.barcodeResult + " | time: " + hObj.timeStamp);
        }

    }

    /**
     * Appends one entry with the current time at the end of the stored JSON array. If the existing
     * string cannot be parsed, the JSONException is caught before anything is written, so the
     * history stays unchanged.
     */
    static void saveToHistory(String type, String subType, String result) {
        try {
            JSONArray history = new JSONArray();
            if (Constants.settings.contains("historyCache")) {
                history = new JSONArray(Constants.settings.getString("historyCache", ""));
            }
            JSONObject json = new JSONObject();
            json.put("bcType", type);
            json.put("bcSubType", subType);
            json.put("bcResult", result);
            json.put("bcTimestamp", System.currentTimeMillis());

            history.put(json);

            Constants.settings.edit().putString("historyCache", history.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static boolean isStringUrl(String str) {
        // A null string counts as not a URL. The text is lowercased and must match
        // Patterns.WEB_URL in full, so a URL followed by other words does not qualify.
        return str != null && Patterns.WEB_URL.matcher(str.toLowerCase()).matches();
    }

    private static void saveCmbConfig() {
        // Sends CONFIG.SAVE with no response listener.
        device.getDataManSystem().sendCommand("CONFIG.SAVE");
    }

    /**
     * Does nothing when device is null, and it also skips a reader that is already connecting or
     * connected, so repeated calls start no second connect. context is cast to both listener
     * interfaces, so it must implement ReaderDeviceListener and OnConnectionCompletedListener or a
     * ClassCastException follows.
     */
    public static void connectToReaderDevice(Context context) {
        if (device != null) {
            if (device.getConnectionState() != ConnectionState.Connecting && device.getConnectionState() != ConnectionState.Connected) {
                device.setReaderDeviceListener((ReaderDevice.ReaderDeviceListener) context);
                device.connect((ReaderDevice.OnConnectionCompletedListener) context);
            }
        }
    }

    /**
     * The listener is cleared before disconnect so that events raised during and after
     * disconnecting no longer reach the old listener. Readers that are already disconnecting or
     * disconnected are left alone.
     */
    public static void disconnectFromReaderDevice() {
        if (device != null) {
            if (device.getConnectionState() != ConnectionState.Disconnecting && device.getConnectionState() != ConnectionState.Disconnected) {
                device.setReaderDeviceListener(null);
                device.disconnect();
            }
        }
    }

    /**
     * Trailing line-break characters are removed before checking the VCARD begin and end markers.
     */
    public static boolean resultIsVCard(String barcodeRes) {
        // A null input is not a vCard. Only CR and LF are trimmed from the end, so trailing spaces
        // or leading whitespace make the markers fail. Example: "BEGIN:VCARD...END:VCARD\r\n"
        // matches after trimming two characters.
        if (barcodeRes == null) return false;
        while (barcodeRes.endsWith("\n") || barcodeRes.endsWith("\r")) {
            barcodeRes = barcodeRes.substring(0, barcodeRes.length() - 1);
        }

        return barcodeRes.startsWith("BEGIN:VCARD") && barcodeRes.endsWith("END:VCARD");
    }

    /**
     * Writes the text to a new timestamped file in the app's external files directory and opens it
     * with ACTION_VIEW through a FileProvider content URI that has a read grant. It returns
     * silently when that directory is null or not writable, or when the write fails. The authority
     * string must match the provider declared for the app.
     */
    public static void createVCardFromString(String vCardStr, Activity activity) {
        File vcfFile = null;

        File appCacheDir = activity.getExternalFilesDir(null);
        if (appCacheDir != null && appCacheDir.canWrite()) {
            String fileName = "BarcodeScannerHistory_" + System.currentTimeMillis() + ".csv";
            vcfFile = new File(appCacheDir, fileName);

            try (FileOutputStream fos = new FileOutputStream(vcfFile)) {
                // getBytes() uses the platform default charset, which is UTF-8 on Android.
                fos.write(vCardStr.getBytes());
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }

        if (vcfFile == null) {
            return;
        }

        Uri uri = FileProvider.getUriForFile(activity, "com.lormebex.barcodescanners.provider", vcfFile);

        try {
            // The MIME type is taken for the "vcf" extension, independent of the file name used
            // above.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("vcf");
            Intent cIntent = new Intent(Intent.ACTION_VIEW);
            cIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cIntent.setDataAndType(uri, mimeType);

            try {
                PackageManager packageManager = activity.getPackageManager();

                if (packageManager != null) {
                    // Among the activities that can handle the intent, the first one whose package
                    // is com.android.contacts and whose class name contains ImportVCardActivity is
                    // pinned as the target. If none is found, the intent stays implicit and the
                    // system resolves it.
                    List<ResolveInfo> resolveInfoList = activity.getPackageManager().queryIntentActivities(
                            cIntent, 0 /* no flags */);

                    if (resolveInfoList != null) {
                        for (ResolveInfo resolveInfo : resolveInfoList) {
                            ActivityInfo activityInfo = resolveInfo.activityInfo;

                            if (activityInfo != null) {
                                String packageName = activityInfo.packageName;
                                String className = activityInfo.name;

                                if (packageName != null && packageName.equals("com.android.contacts")) {
                                    if (className != null) {
                                        if (className.contains("ImportVCardActivity")) {
                                            cIntent.setPackage(packageName);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {

            }

            // Any exception from the lookup above is swallowed, so this launch still happens,
            // pinned or not.
            activity.startActivity(cIntent);

        } catch (ActivityNotFoundException e) {
            // Shown when no installed app can view the vCard.
            Toast.makeText(activity, R.string.warning_activity_not_found, Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Builds a mono 16-bit PCM WAV in memory from four settings: length in ms (default 500),
     * frequency (3000), modulation (3) and volume percent (100). It returns the 44-byte header
     * plus samples, or null if anything throws. The caller owns the returned array; it is not
     * stored in ToneBuffer here.
     */
    public static byte[] generateToneBuffer() {

        try {
            int length = 44100;
            float intDuration = Constants.settings.getInt("notificationSoundLengthValue", 500);
            float duration = (intDuration / 1000);
            int freq = Constants.settings.getInt("notificationSoundFrequencyValue", 3000);
            // The modulation setting is shifted so that 3 is neutral and scaled by a tenth.
            // Example: 3 gives 0, 5 gives 0.2 and 1 gives -0.2.
            float mdmDbl = ((float) Constants.settings.getInt("notificationSoundModulationValue", 3) - 3) / 10;

            // Volume percent becomes a 0-1 gain; 100 gives 1.0.
            float volume = ((float) (Constants.settings.getInt("notificationSoundVolumeValue", 100))) / 100f;

            double dnumSamples = (duration * length);
            // The sample count is truncated and rounded down to a multiple of 4; dataSize counts 2
            // bytes per 16-bit sample.
            int numSamples = ((int)dnumSamples) / 4;
            int sampleCount = numSamples * 4;
            int dataSize = sampleCount * 2;

            // Sized for the fixed 44-byte header followed by the sample data.
            byte[] soundData = new byte[dataSize + 44];

            byte[] wavHeader = {82, 73, 70, 70, 36, 0, 0, 0, 87, 65, 86, 69, 102, 109, 116, 32, 16, 0, 0, 0, 1, 0, 1, 0, 68, -84, 0, 0, -120, 88, 1, 0, 2, 0, 16, 0, 100, 97, 116, 97, 0, 0, 0, 0};
            // The fixed header bytes are copied first; the length field is then overwritten for
            // this buffer's size.
            System.arraycopy(wavHeader, 0, soundData, 0, wavHeader.length);

            // Writes the little-endian data length into bytes 40-43. Example: 500 ms gives 22050
            // samples, rounded down to a multiple of 4 is 22048, so dataSize is 44096.
            soundData[40] = (byte) ((dataSize) & 255);
            soundData[41] = (byte) (((dataSize) >> 8) & 255);
            soundData[42] = (byte) (((dataSize) >> 16) & 255);
            soundData[43] = (byte) (((dataSize) >> 24) & 255);

            double dVal;
            short intVal;

            float dmdMax = 40;
            float mdmMin = 10;

            // The exponent shapes the sine wave. Modulation 0 keeps power 1, which is a plain
            // sine. 0.2 gives 1 + 0.2 * 40 = 9, which sharpens the peaks. -0.2 gives 1 / (1 + 0.2
            // * 10) = 1/3, which flattens them.
            float power = 1;
            if (mdmDbl > 0) {
                power += (mdmDbl * dmdMax);
            }
            if (mdmDbl < 0) {
                power = 1f / (1f - (mdmDbl * mdmMin));
            }

            // phase step per sample: freq * 2 * PI / 44100
            float step = freq * 0.00014247587f;

            // Samples are written starting at byte 44, right after the header.
            int counter = 44;
            for (int i = 0; i < sampleCount; i++) {
                // The envelope holds full level for the first half, then falls along 1 - sqrt of
                // the distance past the midpoint. stepsRatio is only used in that second half,
                // where d is non-negative. Example: with 22048 samples, i = 16536 gives d = 5512,
                // a ratio of sqrt(0.5) of about 0.707, and mod of about 0.293.
                float d = i - sampleCount / 2;
                float stepsRatio = (float) Math.pow(d / (sampleCount / (float) 2), 0.5);

                float mod = 1;
                if (i >= (sampleCount / 2)) {
                    mod = 1 - stepsRatio;
                }

                float signal = 0.f;
                float harmonic = 0.9f;
                // Sums ten harmonics at 1 to 10 times the base phase. Each weight is the square of
                // the previous one (0.9, 0.81, 0.6561 and so on), so the higher harmonics fade
                // quickly.
                for (int s = 1; s <= 10; s++) {
                    dVal = (float) Math.pow((float) Math.sin(i * step * s), power)
                            * (volume * 32767.0 * mod * harmonic);
                    signal += dVal;
                    harmonic *= harmonic;
                }
                // The summed harmonics are divided by 4, and the result is clamped to plus or
                // minus 32767 so that the short cast below cannot wrap.
                signal /= 4;
                if (signal > Short.MAX_VALUE) {
                    signal = (float) Short.MAX_VALUE;
                } else if (signal < -Short.MAX_VALUE) {
                    signal = (float) -Short.MAX_VALUE;
                }

                intVal = (short) signal;
                // Each sample is written little-endian, low byte first, two bytes per sample.
                soundData[counter++] = (byte) (intVal & 255);
                soundData[counter++] = (byte) (((intVal) >> 8) & 255);
            }
            return soundData;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

    }

    public static void copyResult(String title, String barcodeType, String result, Context context) {
        ClipboardManager clipboard = (ClipboardManager)
                context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip label is "title-type" when a barcode type is given, otherwise just the title;
        // the clip text is always the raw result.
        ClipData clip = ClipData.newPlainText(!TextUtils.isEmpty(barcodeType) ? title + "-" + barcodeType : title, result);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * The previous reader is disconnected and its listener cleared before a new phone-camera
     * reader is created for the given preview window. The new reader then connects with context as
     * its listener, so context must implement both reader listener interfaces.
     */
    public static void createReaderDevice(Context context,int previewWidth,int previewHeight, ViewGroup previewWindow) {
        disconnectFromReaderDevice();
        device = null;
        device = ReaderDevice.getPhoneCameraDevice(context, previewWidth, previewHeight, previewWindow, "YOUR_CMBSDK_LICENSE_KEY");
        Util.connectToReaderDevice(context);
    }

    public static void displayResultDialog(final String title, final String barcodeType, final String result, final String timeStamp, final Context context) {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        // context is cast to Activity here and again for the vCard action, so this dialog needs an
        // Activity context.
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        RelativeLayout dialogView = (RelativeLayout) inflater.inflate(R.layout.buttons_layout, null);


        final TextView txtMessage = (TextView) dialogView.findViewById(R.id.txtMessage);
        txtMessage.setText(result);
        // Makes long results scroll inside the fixed message view.
        txtMessage.setMovementMethod(new ScrollingMovementMethod());

        TextView txtTitle = (TextView) dialogView.findViewById(R.id.txtTitle);
        txtTitle.setText(title);


        TextView txtSubTitle = (TextView) dialogView.findViewById(R.id.txtSubTitle);
        // An empty or null barcode type hides the subtitle instead of leaving a blank line.
        if (TextUtils.isEmpty(barcodeType)) {
            txtSubTitle.setVisibility(View.GONE);
        } else {
            txtSubTitle.setText(barcodeType);
            txtSubTitle.setVisibility(View.VISIBLE);
        }


        TextView txtTimeStamp = (TextView) dialogView.findViewById(R.id.txtTimeStamp);
        txtTimeStamp.setText(timeStamp);

        Button searchButton = (Button) dialogView.findViewById(R.id.btnSearch);
        // The button label and the click action below use the same checks in the same order: URL
        // first, then vCard, then web search. This keeps the label matching what the button does.
        if (isStringUrl(result)) {
            searchButton.setText(R.string.button_search_url);
        } else if (resultIsVCard(result)) {
            searchButton.setText(R.string.button_search_contact);
        } else {
            searchButton.setText(R.string.button_search_web);
        }

        dialogBuilder.setView(dialogView);
        final AlertDialog alertDialog = dialogBuilder.create();
        // Touching outside does not close the dialog; one of the buttons has to be used.
        alertDialog.setCanceledOnTouchOutside(false);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isStringUrl(result)) {
                    openUrl(urlFromString(result), context);
                } else if (resultIsVCard(result)) {
                    Util.createVCardFromString(result, (Activity) context);
                } else {
                    // The search engine URL is joined with the result text, encoded as a query value.
                    String uri = Uri.encode(result);
                    String url = Constants.getSearchURLs(false).get(Constants.settings.getInt("searchEngine", 0)).url + uri;
                    openUrl(urlFromString(url), context);
                }

                alertDialog.dismiss();
            }
        });

        Button copyButton = (Button) dialogView.findViewById(R.id.btnCopy);
        copyButton.setText(R.string.button_copy);
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copying only changes the label to confirm the action; the dialog stays open.
                copyButton.setText(R.string.button_copied);
                copyResult(title, barcodeType, result, context);
            }
        });

        dialogView.findViewById(R.id.btnContinue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        dialogView.findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed before the share chooser opens, so it is gone even if no
                // app can handle the share.
                alertDialog.dismiss();

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");

                // A URL result is shared with a scheme in front, as urlFromString produces; other
                // text is shared as it is.
                if (isStringUrl(result)) {
                    intent.putExtra(Intent.EXTRA_TEXT, urlFromString(result));
                } else {
                    intent.putExtra(Intent.EXTRA_TEXT, result);
                }

                try {
                    context.startActivity(Intent.createChooser(intent, context.getString(R.string.sharing_title)));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(context, R.string.warning_activity_not_found, Toast.LENGTH_LONG).show();
                }
            }
        });

        alertDialog.show();
    }

    public static void openUrl(String url, Context context) {
        // openSearchIn 0 opens the page in the app's own WebViewActivity with the URL as the "url"
        // extra. Any other value sends ACTION_VIEW to an external app through a chooser, with a
        // toast if nothing can handle it.
        int openType = Constants.settings.getInt("openSearchIn", 0);
        if (openType == 0) {
            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("url", url);
            context.startActivity(intent);
        } else {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));

            //Always use the chooser so the user can decide which browser to open in.
            Intent intent = Intent.createChooser(i, context.getString(R.string.open_url_title));
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(context, R.string.warning_browser_not_installed, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out. For the camera request code, OK
     * finishes the activity; for any other code it only closes the dialog.
     */
    public static void showPermissionMandatory(final Activity activity, final int requestCode) {
        new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setTitle(activity.getString(R.string.permission_camera))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (requestCode == REQUEST_CAMERA_PERMISSION_CODE) {
                            activity.finish();
                        }
                    }
                })
                .create()
                .show();
    }

    /**
     * OK asks for the permission again with the same request code, so the answer arrives in the
     * activity's permission result callback. For the camera code, Cancel leads on to
     * showPermissionMandatory; for other codes Cancel only closes the dialog.
     */
    public static void showPermissionRationale(final Activity activity, final String permission, String title, final int requestCode) {
        new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setTitle(title)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (requestCode == REQUEST_CAMERA_PERMISSION_CODE) {
                            Util.showPermissionMandatory(activity, requestCode);
                        }
                    }
                })
                .create()
                .show();
    }




    private static void logResponse(String command, String type, String message) {

    }
    // mask is the barcode type bit flag
    private static String getSymbologyDmcc(int mask) {
        // Maps a single-bit barcode mask to the reader's symbology name. An unlisted or combined
        // mask returns "", which setCmbSDKValue ignores without sending. Mask 32768 has no entry
        // here, so applyBarcodeSettings skips its parent SET but still sends its subtypes through
        // getSubtypeDmcc.
        switch (mask) {
            case 1:
                return Symbology.QR.getDMCC();
            case 128:
                return Symbology.AZTECCODE.getDMCC();
            case 2:
                return Symbology.DATAMATRIX.getDMCC();
            case 64:
                return Symbology.PDF417.getDMCC();
            case 16:
                return Symbology.UPC_EAN.getDMCC();
            case 32:
                return Symbology.C128.getDMCC();
            case 8:
                return Symbology.C39.getDMCC();
            case 512:
                return Symbology.C93.getDMCC();
            case 1024:
                return Symbology.CODABAR.getDMCC();
            case 2048:
                return Symbology.DOTCODE.getDMCC();
            case 4096:
                return Symbology.C11.getDMCC();
            case 8192:
                return Symbology.MSI.getDMCC();
            case 4:
                return Symbology.DATABAR.getDMCC();
            case 16384:
                return Symbology.MAXICODE.getDMCC();
            case 0x100:
                return Symbology.C25.getDMCC();
        }
        return "";
    }
    private static String getSubtypeDmcc(int mask, int subMask) {
        // Looks up the pair of parent mask and sub-mask. Example: (16, 4) gives "UPC-EAN.UPC-A".
        // Pairs that are not listed fall through to "", which makes the SET a no-op.
        if (mask == 1) {
            if (subMask == 1) {
                return "QR.MODEL2";
            } else if (subMask == 2) {
                return "QR.MICRO";
            }
        } else if (mask == 4) {
            if (subMask == 1) {
                return "DATABAR.RSS14";
            } else if (subMask == 4) {
                return "DATABAR.LIMITED";
            } else if (subMask == 8) {
                return "DATABAR.EXPANDED";
            }
        } else if (mask == 64) {
            if (subMask == 2) {
                return Symbology.MICROPDF417.getDMCC();
            }
        } else if (mask == 16) {
            if (subMask == 1) {
                return "UPC-EAN.EAN13";
            } else if (subMask == 2) {
                return "UPC-EAN.EAN8";
            } else if (subMask == 4) {
                return "UPC-EAN.UPC-A";
            } else if (subMask == 8) {
                return "UPC-EAN.UPC-E";
            } else if (subMask == 16) {
                return "UPC-EAN.UPCE1";
            }
        } else if (mask == 0x100) {
            if (subMask == 1) {
                return Symbology.I2O5.getDMCC();
            } else if (subMask == 4) {
                return "SYMBOL.ITF14";
            } else if (subMask == 8) {
                return "SYMBOL.IATA";
            } else if (subMask == 16) {
                return "SYMBOL.MATRIX";
            } else if (subMask == 32) {
                return "SYMBOL.COOP";
            } else if (subMask == 64) {
                return "SYMBOL.INVERTED";
            }
        } else if (mask == 32768) {
            if (subMask == 1) {
                return Symbology.POSTNET.getDMCC();
            } else if (subMask == 2) {
                return Symbology.PLANET.getDMCC();
            } else if (subMask == 4) {
                return Symbology.FOUR_STATE_IMB.getDMCC();
            } else if (subMask == 8) {
                return Symbology.FOUR_STATE_RMC.getDMCC();
            } else if (subMask == 16) {
                return Symbology.FOUR_STATE_AUS.getDMCC();
            }
        }
        return "";
    }



    private static int parseScanOrientation(String payload, int defaultValue) {
        // The inverse of scanOrientationToString: the reader's "0" to "3" map to the settings
        // values 3 to 0. Example: the default setting 2 is sent as "1" and read back as 2. An
        // unknown payload keeps defaultValue.
        switch (payload) {
            case "1":
                return 2;
            case "2":
                return 1;
            case "3":
                return 0;
            case "0":
                return 3;
            default:
                return defaultValue;
        }
    }

    private static int parseMinLengthPayload(String payload, int defaultValue) {
        // Reads a payload such as "OFF 6 50" as 6. A leading "ON" reads as 1, which matches
        // buildMinLengthValue sending "ON 2 40" for any value of 1 or below. A missing or
        // non-numeric second token returns defaultValue.
        String parts[] = payload.split(" ");
        if (parts.length > 0) {
            if ("ON".equalsIgnoreCase(parts[0])) {
                return 1;
            }
        }
        if (parts.length > 1) {
            try {
                return Integer.parseInt(parts[1]);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return defaultValue;
    }

    private static int mapChkSumPayload(String key, String payload, int defaultValue) {
        // Converts the reader's checksum option code into the stored value; buildChkSumValue does
        // the reverse. Example: for MSI, "1" maps to 4 and 4 maps back to "1". Unknown codes or
        // keys return defaultValue.
        if ("chkSum11".equalsIgnoreCase(key)) {
            switch (payload) {
                case "0":
                    return 1;
                case "1":
                    return 2;
            }
        } else if ("chkSumMsi".equalsIgnoreCase(key)) {
            switch (payload) {
                case "0":
                    return 1;
                case "1":
                    return 4;
                case "2":
                    return 2;
                case "3":
                    return 16;
                case "4":
                    return 8;
                case "5":
                    return 32;
            }
        }
        return defaultValue;
    }

    private static String buildMinLengthValue(int configuredValue) {
        // A value above 1 becomes "OFF value 50"; 1 or less becomes "ON 2 40". Example: 6 gives
        // "OFF 6 50".
        return configuredValue > 1 ? "OFF " + configuredValue + " " + 50 : "ON " + 2 + " " + 40;
    }

    private static String buildChkSumValue(String key, int configuredValue) {
        // Returns "-1" for a value or key that has no mapping; that string is not blank, so
        // setCmbSDKValue still sends it.
        if ("chkSum11".equalsIgnoreCase(key)) {
            if (configuredValue == 1) {
                return "0";
            }
            if (configuredValue == 2) {
                return "1";
            }
        } else if ("chkSumMsi".equalsIgnoreCase(key)) {
            if (configuredValue == 1) {
                return "0";
            }
            if (configuredValue == 2) {
                return "2";
            }
            if (configuredValue == 4) {
                return "1";
            }
            if (configuredValue == 8) {
                return "4";
            }
            if (configuredValue == 16) {
                return "3";
            }
            if (configuredValue == 32) {
                return "5";
            }
        }
        return "-1";
    }

    private static String getCmbSDKKey(String key) {
        // Translates app setting keys into reader configuration names. An unknown key returns "",
        // which setCmbSDKValue and the query helpers treat as "send nothing".
        switch (key) {
            case "useRapidScanning":
                return "TRIGGER.TYPE";
            case "scannerDelay":
                return "FOCUS.FOCUSTIME";
            case "effortLevel":
                return "DECODER.EFFORT";
            case "scanOrientations":
                return "DECODER.1D-SYMBOLORIENTATION";
            case "duplicatesTimeout":
                return "DECODER.REREAD-TIME";
            case "initialZoom":
                return "CAMERA.ZOOM";
            case "upcAddonDisabled":
                return "UPC-EAN.SUPPLEMENT";
            case "maxCpuCores":
                return "DECODER.THREADS-USED";
            case "maxAvailableCpuCores":
                return "DECODER.MAX-THREADS";
            case "codabarMinLength":
                return "CODABAR.CODESIZE";
            case "code39MinLength":
                return "C39.CODESIZE";
            case "code25MinLength":
                return "C25.CODESIZE";
            case "code11MinLength":
                return "C11.CODESIZE";
            case "chkSum11":
                return "C11.CHKCHAR";
            case "msiMinLength":
                return "MSI.CODESIZE";
            case "chkSum25":
                return "I2O5.CHKCHAR";
            case "chkSum39":
                return "C39.CHKCHAR";
            case "chkSumMsi":
                return "MSI.CHKCHAR";
            case "code32Enabled":
                return "SYMBOL.C39-CONVERT-TO-C32";
            case "code39extendedEnabled":
                return "C39.ASCII";
            case "code93extendedEnabled":
                return "C93.ASCII";
            case "targetDecoding":
                return "DECODER.TARGET-DECODING";
            case "targetDecodingWindow":
                return "DECODER.CENTERING-WINDOW";
        }
        return "";
    }

    public static void getCmbSDKValue(String key, @NonNull DataManSystem.OnResponseReceivedListener cb) {
        // key is the reader's own name, not an app setting key, and must be non-null. A blank key
        // returns without sending, so cb is never called.
        if("".equals(key.trim())) {
            return;
        }
        final String command = String.format("GET %s", key.trim());
        device.getDataManSystem().sendCommand(command, cb);
    }

    private static boolean parseBooleanResponse(String key, String command, DmccResponse cmbResponse, boolean defaultValue) {
        // A reply with an error yields defaultValue. Otherwise most keys count "ON" (any case) as
        // true. Rapid scanning is true for "5" and UPC add-on disabled is true for "0", matching
        // the values configureReaderDevice and applyBarcodeSettings send for those keys.
        if (cmbResponse.getError() != null) {
            Util.logResponse(command, "Error", cmbResponse.getError().getMessage());
            return defaultValue;
        }

        Util.logResponse(command, "Payload", cmbResponse.getPayLoad());
        switch (key) {
            case "useRapidScanning":
                return "5".equals(cmbResponse.getPayLoad());
            case "upcAddonDisabled":
                return "0".equals(cmbResponse.getPayLoad());
            default:
                return "ON".equalsIgnoreCase(cmbResponse.getPayLoad());
        }
    }

    private static String scanOrientationToString(int configuredValue) {
        // Maps stored orientation 0 to 3 onto reader values "3" to "0"; any other value gives
        // "-1".
        switch (configuredValue) {
            case 0:
                return "3";
            case 1:
                return "2";
            case 2:
                return "1";
            case 3:
                return "0";
            default:
                return "-1";
        }
    }

    public static void setCmbSDKValue(String key, String value, DataManSystem.OnResponseReceivedListener cb) {
        // A null or blank key or value sends nothing and never calls cb. This is how unmapped
        // settings, whose key comes back as "", are skipped.
        if (key == null || value == null) {
            return;
        }
        if ("".equals(key.trim()) || "".equals(value.trim())) {
            return;
        }

        // Only the ends are trimmed; inner spaces stay. Example: key "CAMERA.ZOOM-PERCENT" with
        // value "150 300" sends "SET CAMERA.ZOOM-PERCENT 150 300".
        final String command = String.format("SET %s %s", key.trim(), value.trim());
        // Without a caller callback, a default one is used that only passes the error or the
        // payload to logResponse.
        if (cb == null) {
            cb = new DataManSystem.OnResponseReceivedListener() {
                @Override
                public void onResponseReceived(DataManSystem dataManSystem, DmccResponse cmbResponse) {
                    if (cmbResponse.getError() != null) {
                        logResponse(command, "Error", cmbResponse.getError().getMessage());
                        return;
                    }
                    logResponse(command, "Payload", cmbResponse.getPayLoad());
                }
            };
        }
        device.getDataManSystem().sendCommand(command, cb);

    }

    public static void setCmbSDKValue(String key, String value) {
        setCmbSDKValue(key, value, null);
    }

    public static void setCmbSDKFromSetting(String key, String value) {
        // The key is translated through getCmbSDKKey first, so an app setting key without a
        // mapping sends nothing.
        setCmbSDKValue(getCmbSDKKey(key), value, null);
    }

    public static void setCmbSDKFromSetting(String key, String value, DataManSystem.OnResponseReceivedListener cb) {
        setCmbSDKValue(getCmbSDKKey(key), value, cb);
    }

    private static int parseIntResponse(String key, String command, DmccResponse cmbResponse, int defaultValue) {
        // A reply with an error, or a NumberFormatException from the payload, yields defaultValue.
        // Otherwise each key converts the reader's value back to the form stored in settings.
        if (cmbResponse.getError() != null) {
            Util.logResponse(command, "Error", cmbResponse.getError().getMessage());
            return defaultValue;
        }

        Util.logResponse(command, "Payload", cmbResponse.getPayLoad());
        try {
            switch (key) {
                case "duplicatesTimeout":
                    // The reader value is in milliseconds and the setting in seconds, rounded.
                    // Example: "2500" gives 3.
                    return Math.round(Integer.parseInt(cmbResponse.getPayLoad()) / 1000f);
                case "effortLevel":
                case "maxCpuCores":
                    // The reader counts from 1 and the setting stores a 0-based index. Example:
                    // "2" gives 1.
                    return Integer.parseInt(cmbResponse.getPayLoad()) - 1;
                case "scanOrientations":
                    return parseScanOrientation(cmbResponse.getPayLoad(), defaultValue);
                case "chkSum11":
                case "chkSumMsi":
                    // An ON/OFF payload is the reply to the checksum flag itself, not to its
                    // option code. ON starts a second GET of the option through
                    // queryIntSetting(key, 1), and that later reply overwrites the value stored
                    // now with the mapped option. Meanwhile defaultValue is returned.
                    if ("ON".equalsIgnoreCase(cmbResponse.getPayLoad()) || "OFF".equalsIgnoreCase(cmbResponse.getPayLoad())) {
                        if ("ON".equalsIgnoreCase(cmbResponse.getPayLoad())) {
                            Util.queryIntSetting(key, 1);
                        }
                        return defaultValue;
                    }
                    return mapChkSumPayload(key, cmbResponse.getPayLoad(), 0);
                case "codabarMinLength":
                case "code11MinLength":
                case "code25MinLength":
                case "code39MinLength":
                case "msiMinLength":
                    return parseMinLengthPayload(cmbResponse.getPayLoad(), defaultValue);
                default:
                    // A plain ON/OFF reply becomes 1 or 0; anything else must parse as an integer.
                    if ("ON".equalsIgnoreCase(cmbResponse.getPayLoad()) || "OFF".equalsIgnoreCase(cmbResponse.getPayLoad())) {
                        return "ON".equalsIgnoreCase(cmbResponse.getPayLoad()) ? 1 : 0;
                    }
                    return Integer.parseInt(cmbResponse.getPayLoad());
            }
        }
        catch(NumberFormatException ex) {
            ex.printStackTrace();
        }

        return defaultValue;

    }

    private static void queryIntSetting(String key, int defaultValue) {
        // For the two checksum keys, a defaultValue of exactly 1 also selects the option code
        // query instead of the on/off flag. Every other key goes through getCmbSDKKey, and an
        // unmapped key sends nothing.
        String query = key;
        if (query.equals("chkSum11") && defaultValue == 1) {
            query = "C11.CHKCHAR-OPTION";
        } else if (query.equals("chkSumMsi") && defaultValue == 1) {
            query = "MSI.CHKCHAR-OPTION";
        } else {
            query = getCmbSDKKey(key);
        }

        if ("".equals(query.trim())) {
            return;
        }

        final String command = String.format("GET %s", query.trim());
        device.getDataManSystem().sendCommand(command, new DataManSystem.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(DataManSystem dataManSystem, DmccResponse cmbResponse) {
                // The setting is written only when the reply arrives, so code that reads it right
                // after this call may still see the old value.
                Constants.settings.edit().putInt(key, Util.parseIntResponse(key, command, cmbResponse, defaultValue)).apply();
            }
        });
    }

    private static void queryBooleanSetting(String key, boolean defaultValue) {
        // Same request pattern as queryIntSetting, but the reply is stored as a boolean through
        // parseBooleanResponse.
        String skey = getCmbSDKKey(key);
        if ("".equals(skey.trim())) {
            return;
        }

        final String command = String.format("GET %s", skey.trim());
        device.getDataManSystem().sendCommand(command, new DataManSystem.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(DataManSystem dataManSystem, DmccResponse cmbResponse) {
                Constants.settings.edit().putBoolean(key, Util.parseBooleanResponse(key, command, cmbResponse, defaultValue)).apply();
            }
        });
    }

    private static void queryStringSetting(String key, String defaultValue) {
        String skey = getCmbSDKKey(key);
        if ("".equals(skey.trim())) {
            return;
        }

        final String command = String.format("GET %s", skey.trim());
        device.getDataManSystem().sendCommand(command, new DataManSystem.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(DataManSystem dataManSystem, DmccResponse cmbResponse) {
                // A reply with an error stores defaultValue, so the key exists afterwards;
                // otherwise the raw payload is stored as it is.
                if (cmbResponse.getError() != null) {
                    Util.logResponse(command, "Error", cmbResponse.getError().getMessage());
                    Constants.settings.edit().putString(key, defaultValue).apply();
                    return;
                }

                Util.logResponse(command, "Payload", cmbResponse.getPayLoad());
                Constants.settings.edit().putString(key, cmbResponse.getPayLoad()).apply();
            }
        });
    }

    private static void applyBarcodeSettings() {
        // Sends ON or OFF for each symbology. Subtypes are only sent when their parent is enabled,
        // so a disabled parent leaves its subtypes' reader state untouched.
        for (BarcodeObject obj : Constants.getBarcodes()) {
            setCmbSDKValue(getSymbologyDmcc(obj.mask), obj.enabled ? "ON" : "OFF");
            if (obj.enabled && obj.subTypes != null) {
                for (BarcodeSubtypeObject subType : obj.subTypes) {
                    setCmbSDKValue(getSubtypeDmcc(obj.mask, subType.mask), BarcodeSubtypeObject.isActive(subType, Constants.settings) ? "ON" : "OFF");
                }
            }
        }

        // Minimum lengths default to 4 and go out through buildMinLengthValue. Example: 4 becomes
        // "OFF 4 50".
        setCmbSDKFromSetting("codabarMinLength", buildMinLengthValue(Constants.settings.getInt("codabarMinLength", 4)));

        setCmbSDKFromSetting("code11MinLength", buildMinLengthValue(Constants.settings.getInt("code11MinLength", 4)));
        // The stored checksum value is an index into Constants.code11ChkSumValues, and 0 means
        // off. For a non-zero index, the array value at that index is converted into the reader
        // option code.
        int chkSum11 = Constants.settings.getInt("chkSum11", 0);
        setCmbSDKFromSetting("chkSum11", chkSum11 > 0 ? "ON" : "OFF");
        if (chkSum11 > 0) {
            setCmbSDKValue("C11.CHKCHAR-OPTION", buildChkSumValue("chkSum11", Constants.code11ChkSumValues[chkSum11]));
        }

        setCmbSDKFromSetting("code25MinLength", buildMinLengthValue(Constants.settings.getInt("code25MinLength", 4)));
        // One stored Code 25 checksum setting turns the checksum on or off for six related
        // families at once.
        int chkSum25 = Constants.settings.getInt("chkSum25", 0);
        setCmbSDKValue("C25.CHKCHAR", chkSum25 > 0 ? "ON" : "OFF");
        setCmbSDKValue("COOP.CHKCHAR", chkSum25 > 0 ? "ON" : "OFF");
        setCmbSDKValue("INVERTED.CHKCHAR", chkSum25 > 0 ? "ON" : "OFF");
        setCmbSDKValue("MATRIX.CHKCHAR", chkSum25 > 0 ? "ON" : "OFF");
        setCmbSDKValue("I2O5.CHKCHAR", chkSum25 > 0 ? "ON" : "OFF");
        setCmbSDKValue("IATA.CHKCHAR", chkSum25 > 0 ? "ON" : "OFF");

        setCmbSDKFromSetting("code39MinLength", buildMinLengthValue(Constants.settings.getInt("code39MinLength", 4)));
        setCmbSDKFromSetting("chkSum39", Constants.settings.getInt("chkSum39", 0) > 0 ? "ON" : "OFF");
        setCmbSDKFromSetting("code39extendedEnabled", Constants.settings.getBoolean("code39extendedEnabled", false) ? "ON" : "OFF");
        setCmbSDKFromSetting("code32Enabled", Constants.settings.getBoolean("code32Enabled", false) ? "ON" : "OFF");

        setCmbSDKFromSetting("code93extendedEnabled", Constants.settings.getBoolean("code93extendedEnabled", false) ? "ON" : "OFF");

        setCmbSDKFromSetting("msiMinLength", buildMinLengthValue(Constants.settings.getInt("msiMinLength", 4)));
        // Same pattern as Code 11: index 0 is off, otherwise the value from
        // Constants.codeMsiChkSumValues is sent as the MSI option code.
        int chkSumMsi = Constants.settings.getInt("chkSumMsi", 0);
        setCmbSDKFromSetting("chkSumMsi", chkSumMsi > 0 ? "ON" : "OFF");
        if (chkSumMsi > 0) {
            setCmbSDKValue("MSI.CHKCHAR-OPTION", buildChkSumValue("chkSumMsi", Constants.codeMsiChkSumValues[chkSumMsi]));
        }

        // The inverted flag: stored true (add-ons disabled) sends "0", which parseBooleanResponse
        // reads back as true.
        setCmbSDKFromSetting("upcAddonDisabled", Constants.settings.getBoolean("upcAddonDisabled", true) ? "0" : "1");

        // Each family's verification follows its own *_1D_LOCATION setting; the defaults are true
        // for Codabar, Code 11, 25, 39 and MSI and false for the others.
        setCmbSDKValue("CODABAR.VERIFICATION", Constants.settings.getBoolean("CODECODABAR_1D_LOCATION", true) ? "ON" : "OFF");
        setCmbSDKValue("C11.VERIFICATION", Constants.settings.getBoolean("CODE11_1D_LOCATION", true) ? "ON" : "OFF");
        setCmbSDKValue("C25.VERIFICATION", Constants.settings.getBoolean("CODE25_1D_LOCATION", true) ? "ON" : "OFF");
        setCmbSDKValue("C39.VERIFICATION", Constants.settings.getBoolean("CODE39_1D_LOCATION", true) ? "ON" : "OFF");
        setCmbSDKValue("C93.VERIFICATION", Constants.settings.getBoolean("CODE93_1D_LOCATION", false) ? "ON" : "OFF");
        setCmbSDKValue("C128.VERIFICATION", Constants.settings.getBoolean("CODE128_1D_LOCATION", false) ? "ON" : "OFF");
        setCmbSDKValue("MSI.VERIFICATION", Constants.settings.getBoolean("CODEMSI_1D_LOCATION", true) ? "ON" : "OFF");
        setCmbSDKValue("UPC-EAN.VERIFICATION", Constants.settings.getBoolean("CODEEANUPC_1D_LOCATION", false) ? "ON" : "OFF");

        // CONFIG.SAVE is sent after every SET above.
        saveCmbConfig();

    }

    private static void applyDefaultScanSettings() {
        // Image format and quality are only set when rapid scanning is off, which is the same
        // condition under which configureReaderDevice enables images.
        if (!Constants.settings.getBoolean("useRapidScanning", false)) {
            Util.setCmbSDKValue("IMAGE.FORMAT", "1");
            Util.setCmbSDKValue("IMAGE.QUALITY", "40");
        }

        Util.setCmbSDKValue("DECODER.MAX-SCAN-TIMEOUT", "0");
        Util.setCmbSDKValue("VIBRATION.GOOD", "OFF");
        Util.setCmbSDKValue("BEEP.GOOD", "0 0");
    }


    public static void loadDefaultCMBSettings(Context context) {
        if (isReaderConnected(context)) {
            // Only runs on a connected reader, and the work happens in the asynchronous reset
            // callback. On success, camera defaults are preset and saved, and several reader
            // values are read back into settings with the app's own defaults as fallbacks. The
            // scan defaults, duplicate timeout and core count below are applied whether or not the
            // reset failed.
            device.resetConfig(new ReaderDevice.OnResetConfigListener() {
                @Override
                public void onResetConfigCompleted(ReaderDevice readerDevice, Throwable error) {
                    if (error != null) {
                        Toast.makeText(context, context.getString(R.string.device_reset_config) + ": " + error.getMessage(), Toast.LENGTH_LONG).show();
                    } else {
                        CMBTKInternalUtils.presetCameraConfigDefaults(device, () -> { Util.saveCmbConfig(); });
                        Util.queryIntSetting("effortLevel", 1);
                        Util.queryIntSetting("scanOrientations", 2);
                        Util.queryIntSetting("scannerDelay", 3);
                        Util.queryBooleanSetting("useRapidScanning", false);
                        // Reading this key back is what makes it present in settings;
                        // configureReaderDevice treats its absence as first run, and it appears
                        // only when the reply arrives.
                        Util.queryIntSetting("maxAvailableCpuCores", Runtime.getRuntime().availableProcessors());
                        Util.queryBooleanSetting("targetDecoding", false);
                        Util.queryStringSetting("targetDecodingWindow", "50 50 10 10");
                    }

                    Util.applyDefaultScanSettings();
                    // The stored seconds are sent as milliseconds. Example: 2 gives "2000";
                    // parseIntResponse divides by 1000 on the way back.
                    Util.setCmbSDKFromSetting("duplicatesTimeout", String.valueOf(Constants.settings.getInt("duplicatesTimeout", 0) * 1000));
                    // The stored 0-based index is sent 1-based. Example: 0 gives "1".
                    Util.setCmbSDKFromSetting("maxCpuCores", String.valueOf(Constants.settings.getInt("maxCpuCores", getDefaultMaxCoresIndex()) + 1));
                }
            });
        }
    }

    public static void loadDefaultBSSettings() {
        // Writes app-side defaults only and sends nothing to the reader. The default parser is the
        // last entry of Constants.getParsers(), and each value is applied as its own separate
        // edit.
        Constants.settings.edit().putInt("useParser", Constants.getParsers().size() - 1).apply();
        Constants.settings.edit().putInt("scanningResolution", 0).apply();
        Constants.settings.edit().putFloat("initialZoom", 1f).apply();
        Constants.settings.edit().putInt("duplicatesTimeout", 0).apply();
        Constants.settings.edit().putBoolean("useFrontCamera", false).apply();
        Constants.settings.edit().putInt("maxCpuCores", 1).apply();

        Constants.settings.edit().putBoolean("notificationVibrateEnabled", true).apply();
        Constants.settings.edit().putBoolean("notificationSoundEnabled", true).apply();
        Constants.settings.edit().putInt("notificationSoundVolumeValue", 100).apply();
        Constants.settings.edit().putInt("notificationSoundLengthValue", 500).apply();
        Constants.settings.edit().putInt("notificationSoundFrequencyValue", 3000).apply();
        Constants.settings.edit().putInt("notificationSoundModulationValue", 3).apply();

        Constants.settings.edit().putInt("openSearchIn", 0).apply();
        Constants.settings.edit().putInt("searchEngine", 0).apply();
        Constants.settings.edit().putInt("readStringEncoding", 0).apply();
        Constants.settings.edit().putBoolean("openUrlAutomatically", false).apply();
        Constants.settings.edit().putBoolean("openSearchAutomatically", false).apply();
        Constants.settings.edit().putBoolean("autoCopyToClipboard", false).apply();

    }

    public static boolean isReaderConnected(Context context) {
        // When the reader is not connected, a toast is shown if context is non-null; passing null
        // checks silently.
        boolean isReaderConnected = device != null && device.getConnectionState() == ConnectionState.Connected;
        if (!isReaderConnected && context != null) {
            Toast.makeText(context, context.getString(R.string.device_not_connected), Toast.LENGTH_SHORT).show();
        }
        return isReaderConnected;
    }

    public static void configureReaderDevice(Context context) {

        if (isReaderConnected(context)) {

            // A missing maxAvailableCpuCores key marks first run, so defaults are written and read
            // from the reader instead of being pushed to it.
            if (!Constants.settings.contains("maxAvailableCpuCores")) {
                loadDefaultBSSettings();
                loadDefaultCMBSettings(context);
            } else {

                // Once the compatibility flag is set, the device restores its own saved camera
                // config instead of re-sending every barcode setting; the flag is written at the
                // end of this method only when the reader is connected.
                if (Constants.settings.getBoolean("barcodeTypesCompatibilityFixed", false)) {
                    device.loadCameraConfig();
                } else {
                    applyBarcodeSettings();
                }

                // Effort is stored 0-based and sent 1-based. Example: the default 1 gives "2".
                setCmbSDKFromSetting("effortLevel", String.valueOf(Constants.settings.getInt("effortLevel", 1) + 1));

                setCmbSDKFromSetting("scanOrientations", scanOrientationToString(Constants.settings.getInt("scanOrientations", 2)));

                float initialZoom = Constants.settings.getFloat("initialZoom", 1.f);
                int zoomValue, width;
                String zoomFlag;
                // A zoom above 1x is sent as a percentage with a capped second level and the zoom
                // flag "1". Example: 2.5 gives 250, calculateSecondZoomLevelValue gives min(500,
                // 400) = 400 when maxInitialZoom is 4.0, and the command is "SET
                // CAMERA.ZOOM-PERCENT 250 400". A zoom of 1x or less sends "150 300" with the flag
                // "0".
                if (initialZoom > 1.f) {
                    zoomValue = Math.round(initialZoom * 100f);
                    width = Util.calculateSecondZoomLevelValue(zoomValue, -1);
                    zoomFlag = "1";
                } else {
                    zoomValue = 150;
                    width = 300;
                    zoomFlag = "0";
                }
                setCmbSDKFromSetting("initialZoom", zoomFlag);
                setCmbSDKValue("CAMERA.ZOOM-PERCENT", zoomValue + " " + width);

                setCmbSDKFromSetting("scannerDelay", String.valueOf(Constants.settings.getInt("scannerDelay", 3)));
                setCmbSDKFromSetting("duplicatesTimeout", String.valueOf(Constants.settings.getInt("duplicatesTimeout", 0) * 1000));

                // "5" and "2" are the trigger types; parseBooleanResponse reads "5" back as rapid
                // scanning on.
                setCmbSDKFromSetting("useRapidScanning", Constants.settings.getBoolean("useRapidScanning", false) ? "5" : "2");

                setCmbSDKFromSetting("maxCpuCores", String.valueOf(Constants.settings.getInt("maxCpuCores", getDefaultMaxCoresIndex()) + 1));

                setCmbSDKFromSetting("targetDecoding", Constants.settings.getBoolean("targetDecoding", false) ? "ON" : "OFF");
                setCmbSDKFromSetting("targetDecodingWindow", Constants.settings.getString("targetDecodingWindow", "50 50 10 10"));

                applyDefaultScanSettings();
            }

            // Image transfer is on only when rapid scanning is off, and image graphics are always
            // turned off.
            device.enableImage(!Constants.settings.getBoolean("useRapidScanning", false));
            device.enableImageGraphics(false);
            // useParser indexes Constants.getParsers() and defaults to the last parser, as
            // loadDefaultBSSettings stores it.
            device.setParser(Constants.getParsers().get(Constants.settings.getInt("useParser", Constants.getParsers().size() - 1)));
            // The stored value is an ordinal of ReadStringEncoding; a value outside values()
            // throws.
            device.setReadStringEncoding(ReadStringEncoding.values()[Constants.settings.getInt("readStringEncoding", 0)]);

            // Also set on the first-run branch, so every later configure of a connected reader
            // uses loadCameraConfig instead of applyBarcodeSettings.
            Constants.settings.edit().putBoolean("barcodeTypesCompatibilityFixed", true).apply();
        }
    }

}
