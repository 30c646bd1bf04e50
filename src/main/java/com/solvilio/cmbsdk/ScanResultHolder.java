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
    private ScanResultProcessor.BarcodeDetail detail;
    /**
     * Instantiates a new Scan result holder.
     *
     * @param index the index
     * @param result the result
     * @param score the score
     */
    ScanResultHolder(int index, BarcodeScanner.MWResult result, int score)
    {
        this.index = index;
        this.result = result;
        this.score = score;
    }

    public int getScore()
    {
        return score;
    }

    public int getIndex()
    {
        return index;
    }

    public BarcodeScanner.MWResult getResult()
    {
        return result;
    }

    public ScanResultProcessor.BarcodeDetail getDetail()
    {
        return detail;
    }

    public void setDetail(ScanResultProcessor.BarcodeDetail detail)
    {
        this.detail = detail;
    }
}
