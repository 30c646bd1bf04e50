/*
 * Orders barcode scan results by where they were found, using a comparator whose ordering is fixed
 * at construction.
 */
package com.solvilio.cmbsdk;

import com.lormebex.BarcodeScanner;

import java.util.Comparator;

class BarcodeResultComparator implements Comparator<BarcodeScanner.MWResult>
{
    private int sortMode;

    public BarcodeResultComparator(int sortMode)
    {
        this.sortMode = sortMode;
    }

    // the mode selects the location coordinate and the sort direction
    public int compareByMode(BarcodeScanner.MWResult result1, BarcodeScanner.MWResult result2)
    {
        switch (this.sortMode)
        {
            // Mode 1 sorts ascending by the y of the first location point, and mode 3 sorts by the
            // same key descending.
            case 1:
                return Float.compare(result1.locationPoints.p1.y, result2.locationPoints.p1.y);

            // Mode 2 sorts descending by the x of the fourth point; any other mode, including 0,
            // falls to the default case, which sorts by that key ascending.
            case 2:
                return Float.compare(result2.locationPoints.p4.x, result1.locationPoints.p4.x);


            case 3:
                return Float.compare(result2.locationPoints.p1.y, result1.locationPoints.p1.y);


            default:
                return Float.compare(result1.locationPoints.p4.x, result2.locationPoints.p4.x);
        }
    }

    @Override
    public int compare(BarcodeScanner.MWResult result1, BarcodeScanner.MWResult result2)
    {
        return compareByMode(result1, result2);
    }
}
