/*
 * Maps each encoding choice to a label and a charset name. Several choices share a charset: AUTO
 * and UTF_8 both yield UTF-8, and the two US-ASCII entries differ only in their description, so
 * code that must tell them apart has to compare the constants.
 */
package com.solvilio.cmbsdk.enums;

/**
 * Encodings a read string can be decoded with; toString gives the Charset name.
 */
public enum ReadStringEncoding {
    AUTO("Auto", "UTF-8"),
    UTF_8("UTF-8", "UTF-8"),
    UTF_16("UTF-16", "UTF-16"),
    UTF_32("UTF-32", "UTF-32"),
    ISO_8859_1("ISO-8859-1", "ISO-8859-1"),
    ISO_8859_2("ISO-8859-2", "ISO-8859-2"),
    SHIFT_JIS("Shift JIS", "Shift_JIS"),
    US_ASCII("US-ASCII", "US-ASCII"),
    US_ASCII_SHOW_NON_PRINTABLE("US-ASCII (show non-printable as hex)", "US-ASCII");

    private final String description;
    private final String charsetName;

    ReadStringEncoding(String description, String charsetName) {
        this.description = description;
        this.charsetName = charsetName;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return charsetName;
    }
}
