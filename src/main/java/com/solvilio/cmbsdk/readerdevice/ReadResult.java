package com.solvilio.cmbsdk.readerdevice;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.solvilio.cmbsdk.enums.Symbology;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Represents the data in the received read result. Power users should parse and use the result XML. For other
 * users we provide convenience methods to extract and manipulate the read result data.
 */
public class ReadResult implements Serializable {
    /**
     * The xml that was used to generate this ReadResult.
     */
    private String xml;

    private int id;
    // true if good read, false otherwise
    private boolean goodRead;
    // the symbol details. Device dependent. may be null
    private Symbology symbology;

    private boolean isGS1;
    // Raw data extracted from result
    private String readString;
    // Text data translated from raw data with ParseString
    private String parsedText;
    // JSON data translated from raw data with ParseString
    private String parsedJSON;
    // raw image data
    private byte[] imageData;
    // binary image location data
    private String imageGraphics;

    /**
     * Raw map type, filled only through putResultExtra, which drops null values. It is left out of
     * equals and hashCode.
     */
    private final Map resultExtras = new HashMap<>();

    ReadResult() {
        super();
    }

    /**
     * Used for getting additional properties, which may have been received from the reader. These are not obligatory and often not provided in the result.
     */
    public Map<String, String> getResultExtras() {
        // This returns the live internal map, so changes by callers are visible to this result.
        return resultExtras;
    }

    void putResultExtra(String name, String value) {
        if (value != null) {
            resultExtras.put(name, value);
        }
    }

    void setGoodRead(boolean goodRead) {
        this.goodRead = goodRead;
    }

    void setIsGS1(boolean isGS1) {
        this.isGS1 = isGS1;
    }

    /**
     * The image file that was analyzed.
     */
    void setImageData(byte[] str) {
        imageData = str;
    }

    /**
     * The symbol details can be device dependent (For example: Code39 including symbol details 'Code39,1,32'). May be null.
     */
    void setSymbology(Symbology aSymbology) {
        symbology = aSymbology;
    }

    /**
     * The decoded string from the reader. May be null.
     */
    void setReadString(String str) {
        readString = str;
    }

    /**
     * The parsed text string from the reader. May be null.
     */
    void setParsedText(String str) {
        parsedText = str;
    }

    /**
     * The parsed JSON string from the reader. Can be global or project specific. May be null.
     */
    void setParsedJSON(String str) {
        parsedJSON = str;
    }

    /**
     * The XML string from the reader. May be null.
     */
    void setXml(String str) {
        xml = str;
    }

    /**
     * The identifier of this result. Used to confirm the result if the read was successful.
     */
    void setID(int n) {
        id = n;
    }

    /**
     * The "good read" value for the result - true if good read, false otherwise.
     */
    public boolean isGoodRead() {
        return goodRead;
    }

    /**
     * The identifier of this result.
     */
    public int getID() {
        return id;
    }

    /**
     * The symbol details can be device dependent (For example: Code39,1,32')
     */
    public Symbology getSymbology() {
        return symbology;
    }

    /**
     * The raw decoded data as a string. May be null.
     */
    public String getReadString() {
        return readString;
    }

    /**
     * The ParseString-parsed data as text string. Returns null is no text parsing data exists.
     */
    public String getParsedText() {
        return parsedText;
    }

    /**
     * The ParseString-parsed data as a JSON string. Returns null is no JSON parsing data exists.
     */
    public String getParsedJSON() {
        return parsedJSON;
    }

    /**
     * The image file that was analyzed.
     */
    public byte[] getImageData() {
        return imageData;
    }

    /**
     * The image file that was analyzed. The format of the raw image file cannot be determined in advance.
     * May be null.
     */
    public Bitmap getImage() {
        try {
            // With null image data this throws, and the catch returns null. It also returns null
            // when the bytes cannot be decoded.
            return BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The binary data containing image graphics. May be null.
     */
    public String getImageGraphics() {
        return imageGraphics;
    }

    void setImageGraphics(String imageGraphics) {
        this.imageGraphics = imageGraphics;
    }

    /**
     * Flagged with value true, giving a hint of a possibility of being a GS1 code, false otherwise.
     */
    public boolean getIsGS1() {
        return isGS1;
    }

    /**
     * The read result XML.
     */
    public String getXml() {
        return xml;
    }

    /**
     * Compares two ReadResults versus names and values of the following members: id, goodRead, readString,
     * parsedText, parsedJSON, isGS1, symbology, imageGraphics, xml and the contents of the imageData.
     *
     * @param o other ReadResult object
     * @return true if equal in specified properties
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ReadResult that = (ReadResult) o;
        // The image bytes are compared by content, so two results with equal arrays are equal. The
        // extras are ignored.
        return id == that.id && goodRead == that.goodRead && isGS1 == that.isGS1
                && Objects.equals(readString, that.readString) && Arrays.equals(imageData, that.imageData)
                && Objects.equals(imageGraphics, that.imageGraphics) && Objects.equals(xml, that.xml)
                && symbology == that.symbology
                && Objects.equals(parsedText, that.parsedText) && Objects.equals(parsedJSON, that.parsedJSON);
    }

    /**
     * Generates hash code from hashCodes of properties: id, goodRead, readString, parsedText, parsedJSON, isGS1,
     * symbology, imageGraphics, used xml and imageData.
     *
     * @return hash code of this instance.
     */
    @Override
    public int hashCode() {
        int result = Objects.hash(id, goodRead, readString, imageGraphics, xml, symbology, parsedText, parsedJSON, isGS1);
        // The array hash is added separately so that it hashes by content, consistent with equals.
        result = 31 * result + Arrays.hashCode(imageData);
        return result;
    }
}
