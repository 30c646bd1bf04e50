/*
 * Plain holder pairing an orientation's display name with its integer value and a details text.
 */
package com.lormebex.barcodescanners.Objects;

public class ScanOrientationsObject {
    public String name;
    public int value;
    public String details;

    public ScanOrientationsObject(String name, int value, String details) {
        this.name = name;
        this.value = value;
        this.details = details;
    }

}
