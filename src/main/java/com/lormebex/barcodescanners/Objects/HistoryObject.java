/*
 * Represents one scan history entry and converts it to and from a JSONObject, using the four KEY_
 * constants as field names. Parsing never throws; bad input yields a placeholder record instead.
 * Serialization can leave out the timestamp. equals and hashCode compare all four fields, so two
 * scans of the same code at different times stay distinct.
 */
package com.lormebex.barcodescanners.Objects;

import java.util.Objects;

import org.json.JSONObject;

public class HistoryObject {
    public String barcodeType;
    public String barcodeSubType;
    public String barcodeResult;
    public long timeStamp;

    public static final String KEY_BARCODE_TYPE = "bcType";
    public static final String KEY_BARCODE_SUBTYPE = "bcSubType";
    public static final String KEY_BARCODE_RESULT = "bcResult";
    public static final String KEY_BARCODE_TIMESTAMP = "bcTimestamp";

    public HistoryObject(String barcodeType, String barcodeSubType, String barcodeResult, long timeStamp) {
        this.barcodeType = barcodeType;
        this.barcodeSubType = barcodeSubType;
        this.barcodeResult = barcodeResult;
        this.timeStamp = timeStamp;
    }

    public static HistoryObject getHistoryObjectFromJSON(JSONObject jsonHistoryObject) {
        try {
            String barcodeType = jsonHistoryObject.getString(KEY_BARCODE_TYPE);
            // The subtype key is optional; without it the subtype is the empty string rather than
            // an error.
            String barcodeSubType = "";
            if (jsonHistoryObject.has(KEY_BARCODE_SUBTYPE)) {
                barcodeSubType = jsonHistoryObject.getString(KEY_BARCODE_SUBTYPE);
            }
            String barcodeResult = jsonHistoryObject.getString(KEY_BARCODE_RESULT);
            // getLong throws when the key is absent, so JSON written with withTimeStamp false
            // parses back as the placeholder below.
            long timeStamp = jsonHistoryObject.getLong(KEY_BARCODE_TIMESTAMP);
            return new HistoryObject(barcodeType, barcodeSubType, barcodeResult, timeStamp);
        } catch (Exception e) {
            // Any missing required key or wrong value type lands here and returns type and result
            // "Error" with timestamp 0.
            return new HistoryObject("Error", "", "Error", 0);
        }
    }

    public static JSONObject getJSONfromHistoryObject(HistoryObject historyObject, boolean withTimeStamp) {
        JSONObject jsonBarcodeObject = null;

        try {
            jsonBarcodeObject = new JSONObject();
            jsonBarcodeObject.put(HistoryObject.KEY_BARCODE_TYPE, historyObject.barcodeType);
            jsonBarcodeObject.put(HistoryObject.KEY_BARCODE_SUBTYPE, historyObject.barcodeSubType);
            jsonBarcodeObject.put(HistoryObject.KEY_BARCODE_RESULT, historyObject.barcodeResult);
            if (withTimeStamp) {
                jsonBarcodeObject.put(HistoryObject.KEY_BARCODE_TIMESTAMP, historyObject.timeStamp);
            }
        } catch (Exception e) {
            // On failure the caller receives null, not a partly filled object.
            jsonBarcodeObject = null;
        }

        return jsonBarcodeObject;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HistoryObject that = (HistoryObject) o;
        return timeStamp == that.timeStamp &&
                barcodeType.equals(that.barcodeType) &&
                barcodeSubType.equals(that.barcodeSubType) &&
                barcodeResult.equals(that.barcodeResult);
    }

    @Override
    public int hashCode() {
        return Objects.hash(barcodeType, barcodeSubType, barcodeResult, timeStamp);
    }
}
