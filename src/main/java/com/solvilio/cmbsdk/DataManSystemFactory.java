/*
 * Static helpers that build a DataManSystem around one transport connector: the MX connect
 * service, a Bluetooth device, the device camera or an Ethernet address. The variants differ only
 * in the connector options they set and whether they forward an Android Handler for callbacks.
 */
package com.solvilio.cmbsdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;

import java.net.InetAddress;

/**
 * Static factory class for creating DataManSystem instances.
 */
abstract class DataManSystemFactory {

   /**
    * Passes a null Handler and leaves the choice of callback thread to DataManSystem.
    */
   static DataManSystem create(Context context) {
      return create(context, null);
   }

   /**
    * This is the only factory method here that also gives the Context to DataManSystem itself,
    * besides the connector.
    */
   static DataManSystem create(Context context, Handler callbackHandler) {
      return new DataManSystem(context, new MXConnectServiceConnector(context, false), callbackHandler);
   }

  
   static DataManSystem createForBluetooth(BluetoothDevice bluetoothDevice) {
      return new DataManSystem(new BluetoothConnector(bluetoothDevice));
   }

  
   static DataManSystem createForCamera(Context context, int width, int height) {
      return new DataManSystem(new CameraConnector(context, width, height));
   }

  
   /**
    * Delegates with no callback name and no license, so neither optional setter is called on the
    * connector.
    */
   static DataManSystem createForCameraView(Context context, int width, int height, ViewGroup previewContainer) {
      return createForCameraViewFull(context, width, height, previewContainer, null, null);
   }

   static DataManSystem createForCameraViewWithName(Context context, int width, int height, ViewGroup previewContainer, String callbackHandler) {
      return createForCameraViewFull(context, width, height, previewContainer, callbackHandler, null);
   }

  
   /**
    * The preview container is always set, even to null; the license key and the callbackHandler
    * string, which goes to setCustomData, are applied only when non-null. No camera variant passes
    * an Android Handler to DataManSystem.
    */
   static DataManSystem createForCameraViewFull(Context context, int width, int height, ViewGroup previewContainer, String callbackHandler, String licenseId) {
      CameraConnector connector = new CameraConnector(context, width, height);
      connector.setPreviewContainer(previewContainer);
      if(licenseId != null)connector.setLicenseKey(licenseId);
      if(callbackHandler != null) connector.setCustomData(callbackHandler);
      return new DataManSystem(connector);
   }


   static DataManSystem createForEthernet(InetAddress address) {
      return new DataManSystem(new EthernetConnector(address));
   }

   /**
    * Like createForEthernet but with an explicit port; the one-argument connector constructor
    * leaves the port choice to EthernetConnector.
    */
   static DataManSystem createForEthernetPort(InetAddress address, int port) {
      return new DataManSystem(new EthernetConnector(address, port));
   }

   /**
    * Handler variants forward the Handler to the two-argument DataManSystem constructor, alongside
    * the connector.
    */
   static DataManSystem createForEthernetPortHandler(InetAddress address, int port, Handler callbackHandler) {
      return new DataManSystem(new EthernetConnector(address, port), callbackHandler);
   }

   static DataManSystem createForEthernetHandler(InetAddress address, Handler callbackHandler) {
      return new DataManSystem(new EthernetConnector(address), callbackHandler);
   }
}
