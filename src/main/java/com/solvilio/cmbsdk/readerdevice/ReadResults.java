package com.solvilio.cmbsdk.readerdevice;

import android.os.Parcel;
import android.os.Parcelable;

import com.solvilio.cmbsdk.enums.DataManDeviceClass;
import com.solvilio.cmbsdk.enums.ReadStringEncoding;
import com.solvilio.cmbsdk.resultcollector.ComplexResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds ReadResults.
 */
public class ReadResults implements Parcelable, Iterable<ReadResult> {

    /**
     * The first element is the main result and the rest are sub-results.
     */
    private final ArrayList<ReadResult> results;
    /**
     * The read result XML.
     */
    public String getXml() { return xml; }
    private String xml;
    /**
     * Constructor.
     */
    public ReadResults() {
        this.results = new ArrayList<>();
    }

    /**
     * The list is kept as given, not copied.
     */
    ReadResults(ArrayList<ReadResult> results, String xml) {
        this.results = results;
        this.xml = xml;
    }

    /**
     * Create a ReadResults from the received result.
     *
     * @param sr the received result.
     * @param parser the parser for the result as known by the device.
     * @param encoding  the encoding for multi-language reading.
     * @param dmdc the internal DataMan device class.
     *
     * @throws IOException an IOException will be thrown on I/O failure.
     * @throws XmlPullParserException an XmlPullParserException thrown if error occurs within parsing.
     *
     * @return the ReadResults.
     *
     */
    public static ReadResults parse(ComplexResult sr, ReaderDevice.ResultParser parser, ReadStringEncoding encoding, DataManDeviceClass dmdc) throws IOException, XmlPullParserException {
        return new ReadResultsParser().parse(sr, parser, encoding, dmdc);
    }

    /**
     * @return the number of read results.
     */
    public int getCount() {
        return results.size();
    }

    /**
     * Get the indexed read result
     * @param i index of ReadResult to get
     * @return read result at index.
     */
    public ReadResult getResultAt(int i) {
        return results.get(i);
    }

    /**
     * @return all results after the first one, or null if there are fewer than two results.
     */
    public List<ReadResult> getSubResults(){
        // The returned list is a view backed by the internal list.
        if (results != null && results.size() > 1)
            return results.subList(1, results.size());
        else
            return null;
    }

    @Override
    public Iterator<ReadResult> iterator(){
        return results.iterator();
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count is written first because the constructor that reads the parcel depends on it.
        // Fields must be read in exactly this order.
        dest.writeInt(results.size());
        for (ReadResult result : results) {
            dest.writeSerializable(result);
        }
        // The xml may be null and is written as a serializable so that a null value survives the
        // round trip.
        dest.writeSerializable(xml);
    }

    ReadResults(Parcel in) {
        results = new ArrayList<>();
        int sz = in.readInt();
        for (int i = 0; i< sz; i++) {
            results.add((ReadResult)in.readSerializable());
        }
        xml = ((String)in.readSerializable());
    }

    public static final Creator<ReadResults> CREATOR = new Creator<ReadResults>() {
        @Override
        public ReadResults createFromParcel(Parcel source) {
            return new ReadResults(source);
        }

        @Override
        public ReadResults[] newArray(int size) {
            return new ReadResults[size];
        }
    };

}
