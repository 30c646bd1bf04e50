/*
 * Holds a barcode subtype and reads or writes its on/off state in SharedPreferences under the
 * subtype's key.
 */
package com.lormebex.barcodescanners.Objects;

import android.content.SharedPreferences;

public class BarcodeSubtypeObject {
    public String name;
    public int mask;
    public String key;

    public BarcodeSubtypeObject(String name,String key, int mask) {
        this.name = name;
        this.mask = mask;
        this.key = key;
    }

    public static boolean isActive(BarcodeSubtypeObject st, SharedPreferences preferences) {
        // These five keys default to off: if no value is stored yet, false is written once, so the
        // read below returns false; any other missing key reads as true.
        if (st.key.equals("submaskEANUPCUpcE1Enabled") || st.key.equals("submaskMicroPDFEnabled") ||
                st.key.equals("submask25MATRIXEnabled") || st.key.equals("submask25COOPEnabled") ||
                st.key.equals("submask25INVERTEDEnabled")) {
            if (!preferences.contains(st.key)) {
                preferences.edit().putBoolean(st.key, false).apply();
            }
        }

        return preferences.getBoolean(st.key, true);
    }

    public static void setActive(BarcodeSubtypeObject st, SharedPreferences preferences, boolean active) {
        preferences.edit().putBoolean(st.key, active).apply();
    }

}
