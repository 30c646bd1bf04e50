package com.solvilio.cmbsdk.resultcollector;

import android.graphics.BitmapFactory;

import com.solvilio.cmbsdk.enums.ResultType;

import java.util.Date;

/**
 * One result of a given type and id, with its payload and arrival time.
 */
public class SimpleResult
{
    // Constructor
    public SimpleResult(SimpleResultId resultId)
    {
        this.resultId = resultId;
    }

    public SimpleResult(ResultType type, int resultId) {
        this(new SimpleResultId(type, Integer.valueOf(resultId)));
    }

    // Creates a new SimpleResult with a given date.
    public SimpleResult(SimpleResultId resultId, Object data, Date arrivedAtUtc)
    {
        this.resultId = resultId;
        setData(data, arrivedAtUtc);
    }

    private SimpleResultId resultId;
    private Object data;
    private Date arrivedAtUtc;
    private String dataAsStringCache;
    private boolean arrived;

    /**
     * Gets or sets the data contained within the SimpleResult. ResultType dictates what type of data is contained within.
     */
    public Object getData()
    {
        // IMAGE data is decoded into a bitmap on every call; other types return the stored object.
        if (ResultType.IMAGE.equals(resultId.getType()))
            return (data == null) ? null : BitmapFactory.decodeByteArray(getRawData(), 0, getRawData().length);
        else
            return data;
    }

    /**
     * Gets or sets the data contained within the SimpleResult. ResultType dictates what type of data is contained within.
     */
    public String getDataAsString()
    {
        // The string is cached on first use; setData clears the cache. Null data gives "".
        if (dataAsStringCache != null)
            return dataAsStringCache;
        else
            return dataAsStringCache = (data != null) ? data.toString() : "";
    }

    /**
     * Gets or sets the data contained within the SimpleResult. ResultType dictates what type of data is contained within.
     */
    public byte[] getRawData()
    {
        // Throws ClassCastException unless the data is a byte array.
        return (byte[]) data;
    }

    /**
     * Gets or sets the data contained within the SimpleResult. ResultType dictates what type of data is contained within.
     */
    public void setData(Object value, Date arrivedAtUtc)
    {
        this.data = value;
        dataAsStringCache = null;
        if (data != null)
        {
            this.arrived = true;
            // If not overwrriten this will be their arrival time.
            this.arrivedAtUtc = arrivedAtUtc;
        }
        else
        {
            // Null data marks the result as not arrived and sets its time to the epoch, so
            // removeStale counts it as expired at once.
            this.arrived = false;
            this.arrivedAtUtc = new Date(0);
        }
    }

    /**
     * Gets the Time that a SimpleResult arrived in the DataManSystem. The time is returned as a UTC time as the DataManSystem is exposed to multiple
     * devices with different clocks.
     */
    public Date getArrivedAtUtc()
    {
        return arrivedAtUtc;
    }

    /**
     * Gets the ResultType of this SimpleResult.
     */
    public SimpleResultId getResultId()
    {
        return resultId;
    }

    /**
     * Indicates if this SimpleResult has arrived in the DataManSystem.
     */
    public boolean isArrived()
    {
        return arrived;
    }

}
