/*
 * Picks the charset for decoding read data from an ECI prefix at the start of the raw bytes, and
 * strips that prefix from the decoded text. getDefaultCharset looks up the first seven bytes in a
 * fixed table and defers to ReadStringDecoder when there is no match. postProcess repeats the same
 * test and drops the first seven characters of the decoded string. Both checks need more than
 * seven bytes, so data made up only of a prefix is left untouched.
 */
package com.solvilio.cmbsdk.readerdevice;

import com.solvilio.cmbsdk.enums.Symbology;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

class EciCharsetParser extends ReadStringDecoder {

    private static final Charset ASCII_CHARSET = StandardCharsets.US_ASCII;

    // Maps the seven-character ECI prefix of the data to a charset name
    private static final Map eciCharsetMap = new HashMap() {{
        // Each key is a backslash followed by six digits, seven characters in all. Several codes
        // share one charset; for example, 000000 and 000002 both give IBM437.
        put("\\000000", "IBM437");  // Cp437
        put("\\000002", "IBM437");  // Cp437
        put("\\000001", StandardCharsets.ISO_8859_1.name());
        put("\\000003", StandardCharsets.ISO_8859_1.name());
        put("\\000004", "ISO-8859-2");
        put("\\000005", "ISO-8859-3");
        put("\\000006", "ISO-8859-4");
        put("\\000007", "ISO-8859-5");
        put("\\000008", "ISO-8859-6");
        put("\\000009", "ISO-8859-7");
        put("\\000010", "ISO-8859-8");
        put("\\000011", "ISO-8859-9");
        put("\\000012", "ISO-8859-10");
        put("\\000013", "ISO-8859-11");
        put("\\000015", "ISO-8859-13");
        put("\\000016", "ISO-8859-14");
        put("\\000017", "ISO-8859-15");
        put("\\000018", "ISO-8859-16");
        put("\\000020", "Shift_JIS");
        put("\\000021", "Windows-1250");
        put("\\000022", "Windows-1251");
        put("\\000023", "Windows-1252");    // Cp1252
        put("\\000024", "Windows-1256");    // Cp1256
        put("\\000025", StandardCharsets.UTF_16.name());
        put("\\000026", StandardCharsets.UTF_8.name());
        put("\\000027", StandardCharsets.US_ASCII.name());  // ASCII
        put("\\000028", "Big-5");   // Big5
        put("\\000029", "GB18030"); // GB (18030-2000)
        put("\\000030", "EUC-KR");
    }};

    @Override
    protected String postProcess(byte[] data, String decodedString) {
        // The prefix test runs on the raw bytes, not on decodedString. For data "\000026abc" the
        // decoded string loses its first seven characters and "abc" is returned.
        return hasEciPrefix(data) ? decodedString.substring(7) : decodedString;
    }

    @Override
    protected String getDefaultCharset(byte[] data, Symbology dataSymbology) {
        // A recognised prefix wins over whatever the base class would choose; for example, a
        // \000026 prefix yields UTF-8 for any symbology.
        String defaultCharset = lookupEciCharset(data);
        if (defaultCharset == null) {
            defaultCharset = super.getDefaultCharset(data, dataSymbology);
        }
        return defaultCharset;
    }

    private boolean hasEciPrefix(byte[] data) {
        // US-ASCII decoding turns each byte into one character, so the length equals the byte
        // count and the first seven characters stand for the first seven bytes.
        String testString = new String(data, ASCII_CHARSET);
        // The test is strictly greater than seven, so a bare prefix with no payload after it is
        // not treated as ECI.
        if (testString.length() > 7) {
            return eciCharsetMap.containsKey(testString.substring(0, 7));
        }
        return false;
    }

    private String lookupEciCharset(byte[] data) {
        String charsetString = null;
        String testString = new String(data, ASCII_CHARSET);
        if (testString.length() > 7) {
            String eciCode = testString.substring(0, 7);
            // A seven-character start that is not in the table gives null, which tells
            // getDefaultCharset to fall back to the base class.
            charsetString = (String)eciCharsetMap.get(eciCode);
        }
        return charsetString;
    }
}
