/*
 * Enumerates the decodable symbologies, each with a DMCC key and a display name. toString returns
 * the display name, so string concatenation and list adapters show text such as Code 128 rather
 * than the constant name C128.
 */
package com.solvilio.cmbsdk.enums;

/**
 * Symbologies a reader can decode. The DMCC name is the one SET/GET SYMBOL.* commands use; the
 * name is the one result XML carries in its symbology element.
 */
public enum Symbology {
    UNKNOWN("", "Unknown"),
    DATAMATRIX("SYMBOL.DATAMATRIX", "Data Matrix"),
    QR("SYMBOL.QR", "QR"),
    C128("SYMBOL.C128", "Code 128"),
    UPC_EAN("SYMBOL.UPC-EAN", "UPC/EAN"),
    C39("SYMBOL.C39", "Code 39"),
    /**
     * This has a DMCC key of its own rather than being a variant of C39, so it is switched with
     * its own command.
     */
    C39_CONVERT_TO_C32("SYMBOL.C39-CONVERT-TO-C32", "C39 to C32"),
    C93("SYMBOL.C93", "Code 93"),
    C11("SYMBOL.C11", "Code 11"),
    I2O5("SYMBOL.I2O5", "Interleaved 2 of 5"),
    C25("SYMBOL.C25", "Code 25"),
    CODABAR("SYMBOL.CODABAR", "Codabar"),
    MSI("SYMBOL.MSI", "MSI"),
    DATABAR("SYMBOL.DATABAR", "Databar"),
    PDF417("SYMBOL.PDF417", "PDF417"),
    MICROPDF417("SYMBOL.MICROPDF417", "Micro PDF417"),
    AZTECCODE("SYMBOL.AZTECCODE", "AztecCode"),
    MAXICODE("SYMBOL.MAXICODE", "MaxiCode"),
    DOTCODE("SYMBOL.DOTCODE", "DotCode"),
    POSTNET("SYMBOL.POSTNET", "POSTNET"),
    PLANET("SYMBOL.PLANET", "PLANET"),
    /**
     * The four-state postal codes use DMCC keys that start with 4STATE, while the constant names
     * spell FOUR_STATE, since a Java identifier cannot start with a digit.
     */
    FOUR_STATE_IMB("SYMBOL.4STATE-IMB", "IMB"),
    FOUR_STATE_RMC("SYMBOL.4STATE-RMC", "British Post"),
    FOUR_STATE_AUS("SYMBOL.4STATE-AUS", "Australia Post"),
    TELEPEN("SYMBOL.TELEPEN", "Telepen");

    private final String dmcc;
    private final String name;

    Symbology(String dmcc, String name) {
        this.dmcc = dmcc;
        this.name = name;
    }

    public String getDMCC() {
        return dmcc;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
