/*
 * App-wide state and fixed lists. settings is the default SharedPreferences, set by the first
 * screen that starts. The choice lists are indexed by the int values the settings screens store
 * (openSearchIn, effortLevel, scanningResolution, scanOrientations, useParser, searchEngine), so
 * their order must stay. The getters build their lists from settings on each call.
 */
package com.lormebex.barcodescanners;

import android.content.SharedPreferences;

import com.solvilio.cmbsdk.readerdevice.ReaderDevice;
import com.lormebex.barcodescanners.Objects.BarcodeObject;
import com.lormebex.barcodescanners.Objects.BarcodeSubtypeObject;
import com.lormebex.barcodescanners.Objects.HistoryObject;
import com.lormebex.barcodescanners.Objects.ScanOrientationsObject;
import com.lormebex.barcodescanners.Objects.SearchObject;
import com.lormebex.barcodescanners.Objects.TipObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Constants {

    public static SharedPreferences settings;

    // True until the first tip is shown (showTipDialog clears it), so one tip shows per app start.
    public static boolean initialized = true;
    // Shows the scanning duration on the result card.
    public static boolean loaded = true;

    public static String[] openModes = {"In the app (WebView)", "In a dedicated app"};
    public static String[] effortLevels = {"Go fast", "Normal", "Try harder"};
    public static String[] resolutions = {"HD (1280 x 720)", "Full HD (1920 x 1080)"};

    // Checksum choices by stored index; 0 is off, the rest are the option bits buildChkSumValue maps.
    public static int[] code11ChkSumValues = {0, 1, 2};
    public static int[] codeMsiChkSumValues = {0, 1, 2, 4, 8, 16, 32};

    // The result text is appended to the url.
    public static ArrayList<SearchObject> defaultSearchURLs = new ArrayList<>(Arrays.asList(
            new SearchObject("Google", "https://www.google.com/search?q=", "https://www.google.com/search?q="),
            new SearchObject("Yahoo", "https://search.yahoo.com/search?p=", "https://search.yahoo.com/search?p="),
            new SearchObject("eBay", "https://www.ebay.com/sch/i.html?_nkw=", "https://www.ebay.com/sch/i.html?_nkw="),
            new SearchObject("Amazon", "https://www.amazon.com/s?k=", "https://www.amazon.com/s?k=")));
    public static ArrayList<SearchObject> searchURLs;

    /**
     * The default engines followed by the custom ones stored as a JSON array of {name, url} under
     * alternativeSearchEngines; the list is rebuilt on the first call and whenever reload is true.
     */
    public static ArrayList<SearchObject> getSearchURLs(boolean reload) {
        if (searchURLs == null || reload) {
            searchURLs = new ArrayList<>(defaultSearchURLs);
            try {
                JSONArray engines = new JSONArray(settings.getString("alternativeSearchEngines", "[]"));
                for (int i = 0; i < engines.length(); i++) {
                    JSONObject engine = engines.getJSONObject(i);
                    searchURLs.add(new SearchObject(engine.getString("name"), engine.getString("url"), engine.getString("url")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return searchURLs;
    }

    /**
     * Reads historyCache afresh; it is stored oldest first, the list is returned newest first.
     */
    public static ArrayList<HistoryObject> getHistoryArray() {
        ArrayList<HistoryObject> historyArray = new ArrayList<>();
        try {
            JSONArray history = new JSONArray(settings.getString("historyCache", "[]"));
            for (int i = history.length() - 1; i >= 0; i--) {
                historyArray.add(HistoryObject.getHistoryObjectFromJSON(history.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return historyArray;
    }

    /**
     * Masks and subtype masks are the ones Util.getSymbologyDmcc and Util.getSubtypeDmcc map to
     * reader commands; the enabled flag is read from settings under each key.
     */
    public static ArrayList<BarcodeObject> getBarcodes() {
        ArrayList<BarcodeObject> barcodes = new ArrayList<>();
        barcodes.add(barcode("QR Code", 1, "QR Code and Micro QR", "maskQREnabled", true, false,
                new BarcodeSubtypeObject("QR Code", "submaskQRQREnabled", 1),
                new BarcodeSubtypeObject("Micro QR", "submaskQRMicroEnabled", 2)));
        barcodes.add(barcode("Data Matrix", 2, "2D matrix code", "maskDMEnabled", true, false));
        barcodes.add(barcode("GS1 DataBar", 4, "Retail and coupon codes", "maskRSSEnabled", true, false,
                new BarcodeSubtypeObject("GS1 DataBar 14", "submaskRSS14Enabled", 1),
                new BarcodeSubtypeObject("GS1 DataBar Limited", "submaskRSSLimitedEnabled", 4),
                new BarcodeSubtypeObject("GS1 DataBar Expanded", "submaskRSSExpandedEnabled", 8)));
        barcodes.add(barcode("Code 39", 8, "Alphanumeric 1D code", "mask39Enabled", true, true));
        barcodes.add(barcode("EAN/UPC", 16, "Retail product codes", "maskEANUPCEnabled", true, true,
                new BarcodeSubtypeObject("EAN-13", "submaskEANUPCEan13Enabled", 1),
                new BarcodeSubtypeObject("EAN-8", "submaskEANUPCEan8Enabled", 2),
                new BarcodeSubtypeObject("UPC-A", "submaskEANUPCUpcAEnabled", 4),
                new BarcodeSubtypeObject("UPC-E", "submaskEANUPCUpcEEnabled", 8),
                new BarcodeSubtypeObject("UPC-E1", "submaskEANUPCUpcE1Enabled", 16)));
        barcodes.add(barcode("Code 128", 32, "GS1-128 and Code 128", "mask128Enabled", true, false));
        barcodes.add(barcode("PDF417", 64, "Stacked 2D code", "maskPDFEnabled", true, false,
                new BarcodeSubtypeObject("MicroPDF417", "submaskMicroPDFEnabled", 2)));
        barcodes.add(barcode("Aztec Code", 128, "2D code used on tickets", "maskAZTECEnabled", true, false));
        barcodes.add(barcode("Code 25", 0x100, "Code 2 of 5 family", "mask25Enabled", false, true,
                new BarcodeSubtypeObject("Interleaved 2 of 5", "submask25INTERLEAVEDEnabled", 1),
                new BarcodeSubtypeObject("ITF-14", "submask25ITF14Enabled", 4),
                new BarcodeSubtypeObject("IATA 2 of 5", "submask25IATAEnabled", 8),
                new BarcodeSubtypeObject("Matrix 2 of 5", "submask25MATRIXEnabled", 16),
                new BarcodeSubtypeObject("COOP 2 of 5", "submask25COOPEnabled", 32),
                new BarcodeSubtypeObject("Inverted 2 of 5", "submask25INVERTEDEnabled", 64)));
        barcodes.add(barcode("Code 93", 512, "Compact alphanumeric 1D code", "mask93Enabled", true, true));
        barcodes.add(barcode("Codabar", 1024, "Libraries and blood banks", "maskCODABAREnabled", true, true));
        barcodes.add(barcode("DotCode", 2048, "Printed dot 2D code", "maskDOTCODEEnabled", false, false));
        barcodes.add(barcode("Code 11", 4096, "Telecommunications 1D code", "mask11Enabled", false, true));
        barcodes.add(barcode("MSI Plessey", 8192, "Inventory 1D code", "maskMSIEnabled", false, true));
        barcodes.add(barcode("MaxiCode", 16384, "Parcel 2D code", "maskMAXICODEEnabled", false, false));
        barcodes.add(barcode("Postal", 32768, "Postal 4-state and height codes", "maskPOSTALEnabled", false, false,
                new BarcodeSubtypeObject("Postnet", "submaskPOSTALPostnetEnabled", 1),
                new BarcodeSubtypeObject("Planet", "submaskPOSTALPlanetEnabled", 2),
                new BarcodeSubtypeObject("Intelligent Mail", "submaskPOSTALIMBEnabled", 4),
                new BarcodeSubtypeObject("Royal Mail", "submaskPOSTALRoyalMailEnabled", 8),
                new BarcodeSubtypeObject("Australia Post", "submaskPOSTALAustralianEnabled", 16)));
        return barcodes;
    }

    private static BarcodeObject barcode(String name, int mask, String description, String key, boolean enabledByDefault,
                                         boolean hasAdvanced, BarcodeSubtypeObject... subTypes) {
        return new BarcodeObject(name, mask, description, settings.getBoolean(key, enabledByDefault), key, hasAdvanced,
                subTypes.length > 0 ? new ArrayList<>(Arrays.asList(subTypes)) : null);
    }

    /**
     * In the order of the stored scanOrientations index; value is the code
     * Util.scanOrientationToString sends for that index.
     */
    public static ArrayList<ScanOrientationsObject> getOrientations() {
        ArrayList<ScanOrientationsObject> orientations = new ArrayList<>();
        orientations.add(new ScanOrientationsObject("Horizontal", 3, "Reads 1D barcodes held horizontally"));
        orientations.add(new ScanOrientationsObject("Vertical", 2, "Reads 1D barcodes held vertically"));
        orientations.add(new ScanOrientationsObject("Both", 1, "Reads horizontal and vertical 1D barcodes"));
        orientations.add(new ScanOrientationsObject("Omnidirectional", 0, "Reads 1D barcodes at any angle"));
        return orientations;
    }

    /**
     * Shown in a circle on the scanner screen starting with "1"; the ids are those SplashActivity
     * migrates the old skip flags to.
     */
    public static ArrayList<TipObject> getTips() {
        ArrayList<TipObject> tips = new ArrayList<>();
        tips.add(new TipObject("1", "Welcome",
                "Point the camera at a barcode or QR code: it is read as soon as it is in view.",
                "https://www.lormebex.com/barcode-scanners", "Learn more", true));
        tips.add(new TipObject("2", "Zoom",
                "Tap the zoom button or double tap the preview to switch the zoom level, or pinch to zoom.",
                null, null, false));
        tips.add(new TipObject("3", "Continuous scanning",
                "Turn on continuous scanning in Scanner settings to read many barcodes one after another.",
                null, null, false));
        tips.add(new TipObject("4", "History",
                "Every barcode you scan is kept in History. Long press an entry to select, share or export it as CSV.",
                null, null, false));
        tips.add(new TipObject("5", "Scan an image",
                "You can also read a barcode from an image on this device: Settings, Scan image.",
                null, null, false));
        tips.add(new TipObject("6", "Search engines",
                "Choose the search engine for your results or add your own in Result settings, Search using.",
                null, null, false));
        return tips;
    }

    /**
     * Every parser, NONE last: the index size() - 1 stored in useParser means no parser.
     */
    public static List<ReaderDevice.ResultParser> getParsers() {
        List<ReaderDevice.ResultParser> parsers = new ArrayList<>();
        for (ReaderDevice.ResultParser parser : ReaderDevice.ResultParser.values()) {
            if (parser != ReaderDevice.ResultParser.NONE) {
                parsers.add(parser);
            }
        }
        parsers.add(ReaderDevice.ResultParser.NONE);
        return parsers;
    }
}
