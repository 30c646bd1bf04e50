package com.solvilio.cmbsdk.readerdevice;

/**
 * Holds keys for {@link ReadResult#getResultExtras}.
 */
public class ReadResultExtrasKeys {

    /**
     * Key under which the symbology extra is stored.
     */
    public static final String SYMBOLOGY_EXTRA = "symbologyExtra";
}
