/*
 * Represents the phone's own camera as a reader. Each constructor asks DataManSystem for a
 * camera-backed system with the given protocol and port, plus optionally a preview container, a
 * key file and a certificate file, then attaches it with the default result types. Availability is
 * fixed at AVAILABLE, so there is nothing to watch: startAvailabilityListening returns false to
 * show no listening took place, and stopAvailabilityListening does nothing.
 */
package com.solvilio.cmbsdk.readerdevice;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.solvilio.cmbsdk.DataManSystem;

class PhoneCameraReaderDevice extends ReaderDevice {

    PhoneCameraReaderDevice(Activity activity, int protocol, int port) {
        DataManSystem dataManSystem = DataManSystem.createDataManSystemOverCamera(activity, protocol, port);
        this.attachDefaultSystem(dataManSystem);
    }

    /**
     * The ReaderDevice factories reach this constructor only with a non-null container or an
     * Activity context.
     */
    PhoneCameraReaderDevice(Context context, int protocol, int port, ViewGroup container) {
        DataManSystem dataManSystem = DataManSystem.createDataManSystemOverCamera(context, protocol, port, container);
        this.attachDefaultSystem(dataManSystem);
    }

    PhoneCameraReaderDevice(Context context, int protocol, int port, ViewGroup container, String keyFileName) {
        DataManSystem dataManSystem = DataManSystem.createDataManSystemOverCamera(context, protocol, port, container, keyFileName);
        this.attachDefaultSystem(dataManSystem);
    }

    PhoneCameraReaderDevice(Context context, int protocol, int port, ViewGroup container, String keyFileName, String certificateFileName) {
        DataManSystem dataManSystem = DataManSystem.createDataManSystemOverCamera(context, protocol, port, container, keyFileName, certificateFileName);
        this.attachDefaultSystem(dataManSystem);
    }

    protected void connectSystem() {
        this.system.connect();
    }

    public Availability getAvailability() {
        return Availability.AVAILABLE;
    }

    public boolean startAvailabilityListening() {
        return false;
    }

    public void stopAvailabilityListening() {

    }
}
