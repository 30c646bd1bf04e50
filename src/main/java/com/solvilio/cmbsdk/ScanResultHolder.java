package com.solvilio.cmbsdk;

import com.lormebex.BarcodeScanner;

/**
 * The type Scan result holder.
 */
class ScanResultHolder
{
    private final int index;
    private final BarcodeScanner.MWResult result;
    private final int score;
    private SymbologyConfig.BarcodeDetail detail;
    /**
     * Instantiates a new Scan result holder.
     *
     * @param index the index
     * @param result the result
     * @param decodeTime the decode time in ms
     */
    ScanResultHolder(int index, BarcodeScanner.MWResult result, int decodeTime)
    {
        this.index = index;
        this.result = result;
        this.score = decodeTime;
    }

    public int getDecodeTime()
    {
        return score;
    }

    public int getImageId()
    {
        return index;
    }

    public BarcodeScanner.MWResult getResult()
    {
        return result;
    }

    public SymbologyConfig.BarcodeDetail getFamily()
    {
        return detail;
    }

    public void setFamily(SymbologyConfig.BarcodeDetail detail)
    {
        this.detail = detail;
    }
}
