/*
 * Holds static configuration tables for barcode decoding. The Parameter enum maps each setting's
 * dotted string name to an optional array of codes, an optional array of default values and five
 * access flags. The mask arrays and the BarcodeDetail and AccessType enums are plain constants
 * kept beside it. Class initialization also reads the native library's version text and the
 * processor count, so the first use of this class calls into com.lormebex.BarcodeScanner.
 */
package com.solvilio.cmbsdk;

import com.lormebex.BarcodeScanner;

/**
 * Abstract with only static members, so the public constructor can be reached only through a
 * subclass.
 */
abstract class SymbologyConfig {

   /**
    * static final fixes each array reference but not its elements, so code that writes an element
    * changes it for every user in the process.
    */
   final static int[] symbolMasks = {0x000e, 0x0022, 0x0029, 0x0030, 0x0033, 0x004f, 0x005b, 0x0070};
   final static int[] extraMasks = {0x1, 0x2};
   final static int[] featureMasks = {0x0001, 0x0004, 0x0002, 0x0010, 0x0008, 0x0020};
   final static int[] groupMasks = {0x0004, 0x0003, 0x0002, 0x0001};

   /**
    * Constants without fields; any ordinal-based use depends on this declaration order.
    */
   static enum BarcodeDetail {
      ONED_STACKED_POSTAL,
      DATA_MATRIX,
      QR_MAXI_AZTEC_CODE,
      DOT_CODE,
      OCR
   }

   /**
    * Evaluated once when the class initializes, so an exception from the native call surfaces as
    * an initialization error for SymbologyConfig.
    */
   protected static final String libraryVersion = BarcodeScanner.MWBgetLibVersionText();
   public static String extraInfo = "";
   /**
    * Read once at class initialization and not refreshed later; DECODER_MAX_THREADS takes its
    * default from the same runtime call.
    */
   public static final int processorCount = Runtime.getRuntime().availableProcessors();

   public SymbologyConfig() {}

   /**
    * Each constant passes, in order, the dotted name, the codes, the default values, and then
    * readable, writable, persistent, storedInDevice and userVisible. getName returns the dotted
    * string, which differs from the enum's own name(): UPC_EAN_UPC_A.getName() is "UPC-EAN.UPC-A".
    */
   static enum Parameter {
      /**
       * The first element of codes is shared across a family, for example 0x10 for SYMBOL_UPC_EAN,
       * UPC_EAN_EAN13 and UPC_EAN_VERIFICATION; more specific entries add a second element.
       */
      SYMBOL_AZTECCODE("SYMBOL.AZTECCODE", new int[]{0x80}, new int[]{0x0}, true, true, true, true, true),
      SYMBOL_CODABAR("SYMBOL.CODABAR", new int[]{0x400}, new int[]{0x0}, true, true, true, true, true),
      SYMBOL_C11("SYMBOL.C11", new int[]{0x1000}, new int[]{0x0}, true, true, true, true, true),
      SYMBOL_C128("SYMBOL.C128", new int[]{0x20}, new int[]{0x0}, true, true, true, true, true),
      SYMBOL_C39("SYMBOL.C39", new int[]{0x8}, new int[]{0x0}, true, true, true, true, true),
      SYMBOL_C93("SYMBOL.C93", new int[]{0x200}, new int[]{0x0}, true, true, true, true, true),
      SYMBOL_DATAMATRIX("SYMBOL.DATAMATRIX", new int[]{0x2}, new int[]{0x0}, true, true, true, true, true),
      SYMBOL_DOTCODE("SYMBOL.DOTCODE", new int[]{0x800}, new int[]{0x0}, true, true, true, true, true),
      SYMBOL_MAXICODE("SYMBOL.MAXICODE", new int[]{0x4000}, new int[]{0x0}, true, true, true, true, true),
      SYMBOL_MSI("SYMBOL.MSI", new int[]{0x2000}, new int[]{0x0}, true, true, true, true, true),
      SYMBOL_PDF417("SYMBOL.PDF417", new int[]{0x40, 0x1}, new int[]{0x0}, true, true, true, true, true),
      SYMBOL_QR("SYMBOL.QR", new int[]{0x1}, new int[]{0x0}, true, true, true, true, true),
      SYMBOL_DATABAR("SYMBOL.DATABAR", new int[]{0x4}, new int[]{0x0}, true, true, true, true, true),
      SYMBOL_UPC_EAN("SYMBOL.UPC-EAN", new int[]{0x10}, new int[]{0x0}, true, true, true, true, true),
      DATABAR_EXPANDED("DATABAR.EXPANDED", new int[]{0x4, 0x8}, new int[]{0x0}, true, true, true, true, true),
      DATABAR_LIMITED("DATABAR.LIMITED", new int[]{0x4, 0x4}, new int[]{0x1}, true, true, true, true, true),
      /**
       * Codes are not unique. DATABAR_RSS14, DATABAR_RSS14STACK and DATABAR_GROUP all hold {0x4,
       * 0x1}, and SYMBOL_ITF14 and I2O5_CHKCHAR both hold {0x100, 0x4}, so a Parameter can't be
       * found from its codes alone; use the constant or its dotted name.
       */
      DATABAR_RSS14("DATABAR.RSS14", new int[]{0x4, 0x1}, new int[]{0x1}, true, true, true, true, true),
      DATABAR_RSS14STACK("DATABAR.RSS14STACK", new int[]{0x4, 0x1}, new int[]{0x1}, true, true, true, true, true),
      SYMBOL_C25("SYMBOL.C25", new int[]{0x100, 0x2}, new int[]{0x0}, true, true, true, true, true),
      SYMBOL_COOP("SYMBOL.COOP", new int[]{0x100, 0x20}, new int[]{0x0}, true, true, true, true, true),
      SYMBOL_IATA("SYMBOL.IATA", new int[]{0x100, 0x8}, new int[]{0x0}, true, true, true, true, true),
      SYMBOL_I2O5("SYMBOL.I2O5", new int[]{0x100, 0x1}, new int[]{0x0}, true, true, true, true, true),
      SYMBOL_INVERTED("SYMBOL.INVERTED", new int[]{0x100, 0x40}, new int[]{0x0}, true, true, true, true, true),
      SYMBOL_ITF14("SYMBOL.ITF14", new int[]{0x100, 0x4}, new int[]{0x0}, true, true, true, true, true),
      SYMBOL_MATRIX("SYMBOL.MATRIX", new int[]{0x100, 0x10}, new int[]{0x0}, true, true, true, true, true),
      UPC_EAN_EAN13("UPC-EAN.EAN13", new int[]{0x10, 0x1}, new int[]{0x1}, true, true, true, true, true),
      UPC_EAN_EAN8("UPC-EAN.EAN8", new int[]{0x10, 0x2}, new int[]{0x1}, true, true, true, true, true),
      UPC_EAN_UPC_A("UPC-EAN.UPC-A", new int[]{0x10, 0x4}, new int[]{0x1}, true, true, true, true, true),
      UPC_EAN_UPC_E("UPC-EAN.UPC-E", new int[]{0x10, 0x8}, new int[]{0x1}, true, true, true, true, true),
      UPC_EAN_UPCE1("UPC-EAN.UPCE1", new int[]{0x10, 0x10}, new int[]{0x0}, true, true, true, true, true),
      SYMBOL_POSTNET("SYMBOL.POSTNET", new int[]{0x8000, 0x1}, new int[]{0x0}, true, true, true, true, true),
      SYMBOL_PLANET("SYMBOL.PLANET", new int[]{0x8000, 0x2}, new int[]{0x0}, true, true, true, true, true),
      SYMBOL_4STATE_IMB("SYMBOL.4STATE-IMB", new int[]{0x8000, 0x4}, new int[]{0x0}, true, true, true, true, true),
      SYMBOL_4STATE_RMC("SYMBOL.4STATE-RMC", new int[]{0x8000, 0x8}, new int[]{0x0}, true, true, true, true, true),
      /**
       * This entry and C11_CHKCHAR have identical codes and identical two-zero defaults, and the
       * same holds for MSI_CHKCHAR_OPTION and MSI_CHKCHAR.
       */
      C11_CHKCHAR_OPTION("C11.CHKCHAR-OPTION", new int[]{0x1000}, new int[]{0x0, 0x0}, true, true, true, true, true),
      I2O5_CHKCHAR("I2O5.CHKCHAR", new int[]{0x100, 0x4}, new int[]{0x0}, true, true, true, true, true),
      C39_CHKCHAR("C39.CHKCHAR", new int[]{0x8, 0x2}, new int[]{0x0}, true, true, true, true, true),
      C39_ASCII("C39.ASCII", new int[]{0x8, 0x8}, new int[]{0x0}, true, true, true, true, true),
      C93_ASCII("C93.ASCII", new int[]{0x200, 0x8}, new int[]{0x0}, true, true, true, true, true),
      UPC_EAN_SUPPLEMENT("UPC-EAN.SUPPLEMENT", new int[]{0x10}, new int[]{0x0}, true, true, true, true, true),
      MSI_CHKCHAR_OPTION("MSI.CHKCHAR-OPTION", new int[]{0x2000}, new int[]{0x0, 0x0}, true, true, true, true, true),
      /**
       * Each CODESIZE entry has three defaults, which are 0, 4 and 50 in decimal. Each matching
       * CODESIZE-RANGE entry below has two, 2 and 50, and is read-only.
       */
      C11_CODESIZE("C11.CODESIZE", new int[]{0x1000}, new int[]{0x0, 0x4, 0x32}, true, true, true, true, true),
      C25_CODESIZE("C25.CODESIZE", new int[]{0x100}, new int[]{0x0, 0x4, 0x32}, true, true, true, true, true),
      I2O5_CODESIZE("I2O5.CODESIZE", new int[]{0x100}, new int[]{0x0, 0x4, 0x32}, true, true, true, true, true),
      C39_CODESIZE("C39.CODESIZE", new int[]{0x8}, new int[]{0x0, 0x4, 0x32}, true, true, true, true, true),
      C93_CODESIZE("C93.CODESIZE", new int[]{0x200}, new int[]{0x0, 0x4, 0x32}, true, true, true, true, true),
      CODABAR_CODESIZE("CODABAR.CODESIZE", new int[]{0x400}, new int[]{0x0, 0x4, 0x32}, true, true, true, true, true),
      MSI_CODESIZE("MSI.CODESIZE", new int[]{0x2000}, new int[]{0x0, 0x4, 0x32}, true, true, true, true, true),
      /**
       * Codes and defaults can both be null, as here and for DEVICE_NAME, DEVICE_SERIAL_NUMBER and
       * DEVICE_TYPE, so callers of getCodes and getDefaultValues must handle null.
       */
      DEVICE_FIRMWARE_VER("DEVICE.FIRMWARE-VER", null, null, true, false, false, false, false),
      DECODER_EFFORT("DECODER.EFFORT", null, new int[]{0x2}, true, true, true, true, true),
      DECODER_1D_SYMBOLORIENTATION("DECODER.1D-SYMBOLORIENTATION", null, new int[]{0x1}, true, true, true, true, true),
      TRIGGER_TYPE("TRIGGER.TYPE", null, new int[]{0x2}, true, true, true, true, true),
      /**
       * Entries with all five flags false can be neither read nor written. TRIGGER, IMAGE_LOAD,
       * CONFIG_DEFAULT, DEVICE_DEFAULT and BEEP all carry the same default value.
       */
      TRIGGER("TRIGGER", null, new int[]{0xfffffe0b}, false, false, false, false, false),
      LIGHT_AIMER("__DISABLED_DMCC_LIGHT.AIMER", null, new int[]{0x0}, false, false, false, false, false),
      LIGHT_AIMER_TIMEOUT("__DISABLED_DMCC_LIGHT.AIMER-TIMEOUT", null, new int[]{0x3c}, false, false, false, false, false),
      /**
       * The flags are independent. This entry is stored in the device and user visible yet not
       * persistent, a combination it shares with DEVICE_ID, DEVICE_NAME, BEEP_GOOD, CAMERA_ZOOM,
       * CAMERA_ZOOM_PERCENT and VIBRATION_GOOD.
       */
      LIGHT_INTERNAL_ENABLE("LIGHT.INTERNAL-ENABLE", null, new int[]{0x0}, true, true, false, true, true),
      IMAGE_LOAD("IMAGE.LOAD", null, new int[]{0xfffffe0b}, false, false, false, false, false),
      IMAGE_FORMAT("IMAGE.FORMAT", null, new int[]{0x1}, true, true, true, true, true),
      IMAGE_QUALITY("IMAGE.QUALITY", null, new int[]{0x32}, true, true, true, true, true),
      IMAGE_SIZE("IMAGE.SIZE", null, new int[]{0x1}, true, true, true, true, true),
      /**
       * The only entry that is readable and writable while persistent, storedInDevice and
       * userVisible are all false.
       */
      DATA_RESULT_TYPE("DATA.RESULT-TYPE", null, new int[]{0x1}, true, true, false, false, false),
      CONFIG_DEFAULT("CONFIG.DEFAULT", null, new int[]{0xfffffe0b}, false, false, false, false, false),
      DEVICE_DEFAULT("DEVICE.DEFAULT", null, new int[]{0xfffffe0b}, false, false, false, false, false),
      DEVICE_ID("DEVICE.ID", null, new int[]{0x35}, true, true, false, true, true),
      DEVICE_NAME("DEVICE.NAME", null, null, true, true, false, true, true),
      DEVICE_SERIAL_NUMBER("DEVICE.SERIAL-NUMBER", null, null, true, false, false, false, false),
      DEVICE_TYPE("DEVICE.TYPE", null, null, true, false, false, false, false),
      FOCUS_FOCUSTIME("FOCUS.FOCUSTIME", null, new int[]{0x3}, true, true, true, true, true),
      DECODER_MAX_SCAN_TIMEOUT("DECODER.MAX-SCAN-TIMEOUT", null, new int[]{0x3c}, true, true, true, true, true),
      COM_DMCC_RESPONSE("COM.DMCC-RESPONSE", null, new int[]{0x1}, true, true, true, true, true),
      COM_DMCC_HEADER("COM.DMCC-HEADER", null, new int[]{0x1}, true, true, true, true, true),
      BEEP("BEEP", null, new int[]{0xfffffe0b}, false, false, false, false, false),
      BEEP_GOOD("BEEP.GOOD", null, new int[]{0x1, 0x1}, true, true, false, true, true),
      SYMBOL_MICROPDF417("SYMBOL.MICROPDF417", new int[]{0x40, 0x2}, new int[]{0x0}, true, true, true, true, true),
      MULTICODE_NUMBER_OF_CODES("MULTICODE.NUM-CODES", null, new int[]{0x1}, true, true, true, true, true),
      MULTICODE_ALLOW_PARTIAL("MULTICODE.PARTIAL-RESULTS", null, new int[]{0x0}, true, true, true, true, true),
      MULTICODE_ALLOW_REREAD("DECODER.REREAD-NOT-LAST-N", null, new int[]{0x0}, true, true, true, true, true),
      MULTICODE_MAX_NUMBER_OF_CODES("MULTICODE.MAX-NUM-CODES", null, new int[]{0x0, 0x1}, true, true, true, true, true),
      SYMBOL_TELEPEN("SYMBOL.TELEPEN", new int[]{0x10000}, new int[]{0x0}, true, true, true, true, true),
      DECODER_THREADS_USED("DECODER.THREADS-USED", null, new int[]{0x2}, true, true, true, true, true),
      DECODER_TARGET_DECODING("DECODER.TARGET-DECODING", null, new int[]{0x0}, true, true, true, true, true),
      /**
       * Defaults can hold several values: four here (50, 50, 10, 10 in decimal), four for
       * DECODER_ROI_PERCENT (2, 96, 2, 96) and two for CAMERA_ZOOM_PERCENT (150, 300). Code that
       * reads defaults must not assume a single element.
       */
      DECODER_CENTERING_WINDOW("DECODER.CENTERING-WINDOW", null, new int[]{0x32, 0x32, 0xa, 0xa}, true, true, true, true, true),
      DECODER_DISPLAY_TARGET("DECODER.DISPLAY-TARGET", null, new int[]{0x0}, true, true, true, true, true),
      DECODER_ROI_PERCENT("DECODER.ROI-PERCENT", null, new int[]{0x2, 0x60, 0x2, 0x60}, true, true, true, true, true),
      CAMERA_ZOOM("CAMERA.ZOOM", null, new int[]{0x0}, true, true, false, true, true),
      CAMERA_ZOOM_PERCENT("CAMERA.ZOOM-PERCENT", null, new int[]{0x96, 0x12c}, true, true, false, true, true),
      /**
       * 0x3e8 is 1000 in decimal, and the 0x3c on DECODER_MAX_SCAN_TIMEOUT is 60.
       */
      DECODER_REREAD_TIME("DECODER.REREAD-TIME", null, new int[]{0x3e8}, true, true, true, true, true),
      SYMBOL_4STATE_AUS("SYMBOL.4STATE-AUS", new int[]{0x8000, 0x10}, new int[]{0x0}, true, true, true, true, true),
      SYMBOL_C39_CONVERT_TO_C32("SYMBOL.C39-CONVERT-TO-C32", new int[]{0x8, 0x10}, new int[]{0x0}, true, true, true, true, true),
      DECODER_USE_CENTERING("DECODER.USE-CENTERING", null, new int[]{0x1}, true, true, true, true, true),
      DATABAR_GROUP("DATABAR.GROUP", new int[]{0x4, 0x1}, new int[]{0x1}, true, true, true, true, true),
      /**
       * Every QZ-SIZE entry adds 0x80 as a second code to its family's first code and defaults to
       * 50 (0x32).
       */
      C25_QZ_SIZE("C25.QZ-SIZE", new int[]{0x100, 0x80}, new int[]{0x32}, true, true, true, true, true),
      CODABAR_QZ_SIZE("CODABAR.QZ-SIZE", new int[]{0x400, 0x80}, new int[]{0x32}, true, true, true, true, true),
      I205_QZ_SIZE("I2O5.QZ-SIZE", new int[]{0x100, 0x80}, new int[]{0x32}, true, true, true, true, true),
      MSI_QZ_SIZE("MSI.QZ-SIZE", new int[]{0x2000, 0x80}, new int[]{0x32}, true, true, true, true, true),
      QR_MODEL2("QR.MODEL2", new int[]{0x1, 0x1}, new int[]{0x1}, true, true, true, true, true),
      QR_MICRO("QR.MICRO", new int[]{0x1, 0x2}, new int[]{0x1}, true, true, true, true, true),
      /**
       * VERIFICATION entries use 0x20 as their second code, so C25_VERIFICATION has the same codes
       * as SYMBOL_COOP and COOP_CHKCHAR but a default of 1 instead of 0.
       */
      TELEPEN_VERIFICATION("TELEPEN.VERIFICATION", new int[]{0x10000, 0x20}, new int[]{0x0}, true, true, true, true, true),
      C11_VERIFICATION("C11.VERIFICATION", new int[]{0x1000, 0x20}, new int[]{0x1}, true, true, true, true, true),
      C128_VERIFICATION("C128.VERIFICATION", new int[]{0x20, 0x20}, new int[]{0x1}, true, true, true, true, true),
      C25_VERIFICATION("C25.VERIFICATION", new int[]{0x100, 0x20}, new int[]{0x1}, true, true, true, true, true),
      C93_VERIFICATION("C93.VERIFICATION", new int[]{0x200, 0x20}, new int[]{0x0}, true, true, true, true, true),
      C39_VERIFICATION("C39.VERIFICATION", new int[]{0x8, 0x20}, new int[]{0x1}, true, true, true, true, true),
      CODABAR_VERIFICATION("CODABAR.VERIFICATION", new int[]{0x400, 0x20}, new int[]{0x1}, true, true, true, true, true),
      I2O5_VERIFICATION("I2O5.VERIFICATION", new int[]{0x100, 0x20}, new int[]{0x1}, true, true, true, true, true),
      UPC_EAN_VERIFICATION("UPC-EAN.VERIFICATION", new int[]{0x10, 0x20}, new int[]{0x0}, true, true, true, true, true),
      MSI_VERIFICATION("MSI.VERIFICATION", new int[]{0x2000, 0x20}, new int[]{0x1}, true, true, true, true, true),
      DATABAR_VERIFICATION("DATABAR.VERIFICATION", new int[]{0x4, 0x20}, new int[]{0x1}, true, true, true, true, true),
      TELEPEN_FORCE_NUMERIC("TELEPEN.FORCE-NUMERIC", new int[]{0x10000, 0x1}, new int[]{0x0}, true, true, true, true, true),
      C11_QZ_SIZE("C11.QZ-SIZE", new int[]{0x1000, 0x80}, new int[]{0x32}, true, true, true, true, true),
      C39_QZ_SIZE("C39.QZ-SIZE", new int[]{0x8, 0x80}, new int[]{0x32}, true, true, true, true, true),
      C128_QZ_SIZE("C128.QZ-SIZE", new int[]{0x20, 0x80}, new int[]{0x32}, true, true, true, true, true),
      C11_CODESIZE_RANGE("C11.CODESIZE-RANGE", new int[]{0x1000}, new int[]{0x2, 0x32}, true, false, false, false, false),
      C25_CODESIZE_RANGE("C25.CODESIZE-RANGE", new int[]{0x100}, new int[]{0x2, 0x32}, true, false, false, false, false),
      I2O5_CODESIZE_RANGE("I2O5.CODESIZE-RANGE", new int[]{0x100}, new int[]{0x2, 0x32}, true, false, false, false, false),
      C39_CODESIZE_RANGE("C39.CODESIZE-RANGE", new int[]{0x8}, new int[]{0x2, 0x32}, true, false, false, false, false),
      C93_CODESIZE_RANGE("C93.CODESIZE-RANGE", new int[]{0x200}, new int[]{0x2, 0x32}, true, false, false, false, false),
      CODABAR_CODESIZE_RANGE("CODABAR.CODESIZE-RANGE", new int[]{0x400}, new int[]{0x2, 0x32}, true, false, false, false, false),
      MSI_CODESIZE_RANGE("MSI.CODESIZE-RANGE", new int[]{0x2000}, new int[]{0x2, 0x32}, true, false, false, false, false),
      VIBRATION_GOOD("VIBRATION.GOOD", null, new int[]{0x1}, true, true, false, true, true),
      C11_CHKCHAR("C11.CHKCHAR", new int[]{0x1000}, new int[]{0x0, 0x0}, true, true, true, true, true),
      MSI_CHKCHAR("MSI.CHKCHAR", new int[]{0x2000}, new int[]{0x0, 0x0}, true, true, true, true, true),
      /**
       * The only default computed at run time rather than written as a literal. It is fixed when
       * the enum initializes, and the entry is read-only because writable is false.
       */
      DECODER_MAX_THREADS("DECODER.MAX-THREADS", null, new int[]{Runtime.getRuntime().availableProcessors()}, true, false, false, false, false),
      /**
       * These CHKCHAR entries reuse exactly the codes of SYMBOL_C25, SYMBOL_COOP, SYMBOL_IATA,
       * SYMBOL_MATRIX and SYMBOL_INVERTED.
       */
      C25_CHKCHAR("C25.CHKCHAR", new int[]{0x100, 0x2}, new int[]{0x0}, true, true, true, true, true),
      COOP_CHKCHAR("COOP.CHKCHAR", new int[]{0x100, 0x20}, new int[]{0x0}, true, true, true, true, true),
      IATA_CHKCHAR("IATA.CHKCHAR", new int[]{0x100, 0x8}, new int[]{0x0}, true, true, true, true, true),
      MATRIX_CHKCHAR("MATRIX.CHKCHAR", new int[]{0x100, 0x10}, new int[]{0x0}, true, true, true, true, true),
      INVERTED_CHKCHAR("INVERTED.CHKCHAR", new int[]{0x100, 0x40}, new int[]{0x0}, true, true, true, true, true);

      /**
       * The dotted setting name; it is separate from the identifier that Enum.name() returns.
       */
      private final String name;
      private final int[] codes;
      private final int[] defaultValues;
      private final boolean readable;
      private final boolean writable;
      private final boolean persistent;
      private final boolean storedInDevice;
      private final boolean userVisible;

      /**
       * Stores both arrays as given, so each constant holds the very arrays written in its
       * declaration.
       */
      Parameter(String name, int[] codes, int[] defaultValues, boolean readable, boolean writable, boolean persistent, boolean storedInDevice, boolean userVisible) {
         this.name = name;
         this.codes = codes;
         this.defaultValues = defaultValues;
         this.readable = readable;
         this.writable = writable;
         this.persistent = persistent;
         this.storedInDevice = storedInDevice;
         this.userVisible = userVisible;
      }

      String getName() {
         return name;
      }

      /**
       * Returns the constant's own array, which may be null, so a caller that writes into it
       * changes the default for every later user in the process.
       */
      int[] getDefaultValues() {
         return defaultValues;
      }

      /**
       * Same ownership rule as getDefaultValues: the shared array is returned, and it is null for
       * entries declared without codes.
       */
      int[] getCodes() {
         return codes;
      }

      boolean isPersistent() {
         return persistent;
      }

      boolean isStoredInDevice() {
         return storedInDevice;
      }
      boolean isUserVisible() {
         return userVisible;
      }
      /**
       * Reflects only the writable argument; the readable flag is stored separately and is not
       * consulted here.
       */
      boolean isWritable(){
         return writable;
      }
   }

   /**
    * Has three values, so code that switches over it must also handle OTHER, not just GET and SET.
    */
   static enum AccessType {
      GET,
      SET,
      OTHER
   }

}
