/*
 * Plain data holder for one barcode symbology: its display name, decoder bit mask, description,
 * enabled flag, preference key, whether advanced settings exist, and its list of subtypes.
 */
package com.lormebex.barcodescanners.Objects;

import java.util.ArrayList;

public class BarcodeObject {
    public String name;
    public int mask;
    public String description;
    public boolean enabled;
    public String key;
    public boolean hasAdvanced;
    public ArrayList<BarcodeSubtypeObject> subTypes;

    public BarcodeObject(String name, int mask, String description, boolean enabled, String key, boolean hasAdvanced, ArrayList<BarcodeSubtypeObject> subTypes) {
        this.name = name;
        this.mask = mask;
        this.description = description;
        this.enabled = enabled;
        this.key = key;
        this.hasAdvanced = hasAdvanced;
        this.subTypes = subTypes;
    }


}
