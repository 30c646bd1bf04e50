/*
 * Converts SDK enums into the integer codes used by the MW decoder and parsers.
 * mwTypeFromSymbology gives each symbology a type number; C39_CONVERT_TO_C32 shares the C39 value.
 * mwParserMaskForParser gives each parser a single bit that can be OR-ed into a mask, while AUTO
 * sets all eight low bits. Any enum value without a case falls through to 0.
 */
package com.solvilio.cmbsdk.utils;

import com.solvilio.cmbsdk.enums.Symbology;
import com.solvilio.cmbsdk.readerdevice.ReaderDevice;

/**
 * Maps symbologies and result parsers to the values used by the MW decoder and parsers
 */
public class MWUtils {
    static public int mwTypeFromSymbology(Symbology code) {
        switch (code) {
            case C11: return 22;
            case C25: return 16;
            case C128: return 11;

            // Both C39 variants map to the same decoder type, so the decoder cannot tell them
            // apart.
            case C39_CONVERT_TO_C32:
            case C39: return 2;

            case C93: return 17;
            case I2O5: return 15;

            case CODABAR: return 18;

            case MSI: return 23;

            case FOUR_STATE_IMB: return 32;
            case FOUR_STATE_AUS: return 36;
            case FOUR_STATE_RMC: return 33;

            case PLANET: return 31;
            case POSTNET: return 30;

            case TELEPEN: return 37;

            case AZTECCODE: return 14;
            case DATABAR: return 3;
            case DATAMATRIX: return 1;
            case DOTCODE: return 19;
            case MAXICODE: return 29;
            case MICROPDF417: return 34;
            case PDF417: return 12;
            case QR: return 13;
            case UPC_EAN: return 10;
        }

        return 0;
    }

    /**
     * Since GS1 through SCM use bits 1 to 32, a mask of 0xFF includes every listed parser.
     */
    static public int mwParserMaskForParser(ReaderDevice.ResultParser parser) {
        switch (parser) {
            case GS1: return 1;
            case IUID: return 2;
            case ISBT128: return 4;
            case AAMVA: return 8;
            case HIBC: return 16;
            case SCM: return 32;
            case AUTO: return 0xFF;
        }

        return 0;
    }

}
