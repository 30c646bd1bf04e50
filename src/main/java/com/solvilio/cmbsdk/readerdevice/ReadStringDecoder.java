/*
 * Converts raw read bytes to a String. An explicit US_ASCII_SHOW_NON_PRINTABLE setting escapes
 * control and non-ASCII bytes. Any other explicit encoding is used by its name; otherwise the
 * XML's encoding applies, and failing that a per-symbology default (ISO-8859-1 for Aztec, UTF-8
 * otherwise). Subclasses can change the default and post-process the result.
 */
package com.solvilio.cmbsdk.readerdevice;

import com.solvilio.cmbsdk.enums.ReadStringEncoding;
import com.solvilio.cmbsdk.enums.Symbology;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

class ReadStringDecoder {
    protected boolean nonPrintable = false;
    private static final Charset utf8Charset = StandardCharsets.UTF_8;

    /**
     * Relies on the nonPrintable flag set during escaping. If any byte is escaped, it returns the
     * escaped form, e.g. AB<0x1D>C; otherwise it returns the plain ASCII decoding.
     */
    private String toPrintableString(byte[] bytes) {
        String str = escapeNonPrintable(bytes);
        if (nonPrintable) {
            return str;
        }

        return new String(bytes, StandardCharsets.US_ASCII);
    }

    private String charsetNameFor(Symbology symbology) {
        if (symbology == null) return utf8Charset.toString();

        switch (symbology) {
            default:
                return utf8Charset.toString();
            case AZTECCODE:
                return StandardCharsets.ISO_8859_1.toString();
        }
    }

    protected String escapeNonPrintable(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte btmp: b){
            int bint = btmp & 0xff;
            // Printable means 32 through 126; byte 0xE9 becomes <0xE9>.
            if (bint >= 32 && bint < 127){
                s.append(String.format("%c", bint));
            } else {
                nonPrintable = true;
                s.append(String.format("<0x%X>", bint));
            }
        }

        return s.toString();
    }

    protected String postProcess(byte[] bytes, String decoded){
        return decoded;
    }

    String decode(byte[] bytes, ReadStringEncoding encodingSpecified, String xmlEncoding, Symbology symbology) {
        String decoded = null;

        if (bytes == null || bytes.length == 0) {
            return "";
        }

        try {
            boolean isEncodingSpecified = (encodingSpecified != null && encodingSpecified != ReadStringEncoding.AUTO);

            if (isEncodingSpecified && encodingSpecified == ReadStringEncoding.US_ASCII_SHOW_NON_PRINTABLE) {
                decoded = toPrintableString(bytes);
                xmlEncoding = null;
            } else if (isEncodingSpecified) {
                // if read string encoding was specified, don't check if it matches current symbology.
                xmlEncoding = encodingSpecified.toString();
            } else if (xmlEncoding == null) {
                xmlEncoding = getDefaultCharset( bytes, symbology);
            }

            if (decoded == null) {
                // An unknown or unsupported name throws IllegalArgumentException, which falls back
                // to the printable form.
                Charset charset = Charset.forName(xmlEncoding);
                decoded = new String(bytes, charset);
            }
        }
        catch (UnsupportedOperationException | IllegalArgumentException ex) {
            decoded = toPrintableString(bytes);
        }
        finally {
            // Reset here so the flag doesn't carry over into the next decode call on this
            // instance.
            nonPrintable = false;
        }

        return postProcess(bytes,decoded);

    }

    protected String getDefaultCharset(byte[] bytes, Symbology symbology){
        return charsetNameFor(symbology);
    }

}
