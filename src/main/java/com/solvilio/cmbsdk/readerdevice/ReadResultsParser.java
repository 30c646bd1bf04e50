/*
 * Turns a reader's ComplexResult into ReadResults. parse chooses a string decoder by device class.
 * If there is no READ_XML result, the first READ_STRING text becomes a single ReadResult.
 * Otherwise the XML is walked with a pull parser: one ReadResult is created per result element and
 * filled with symbology, decoded read string, GS1 flag and images taken from matching IMAGE and
 * IMAGE_GRAPHICS results. When a result parser other than NONE is set, the raw bytes are framed,
 * AES-encrypted, hex-encoded and handed to MWParser. The fields hold per-call state set by parse,
 * so the helpers depend on parse having set them first.
 */
package com.solvilio.cmbsdk.readerdevice;

import android.util.Base64;

import com.solvilio.cmbsdk.enums.DataManDeviceClass;
import com.solvilio.cmbsdk.enums.ReadStringEncoding;
import com.solvilio.cmbsdk.enums.ResultType;
import com.solvilio.cmbsdk.enums.Symbology;
import com.solvilio.cmbsdk.resultcollector.ComplexResult;
import com.solvilio.cmbsdk.resultcollector.SimpleResult;
import com.solvilio.cmbsdk.utils.MWUtils;
import com.lormebex.MWParser;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

final class ReadResultsParser {
    private ComplexResult complexResult;
    private ReaderDevice.ResultParser resultParser;
    /**
     * Holds the ReadResult objects of the current parse call; parse replaces it with a new list
     * each time.
     */
    private ArrayList results;
    private ReadStringDecoder decoder;

    /**
     * Maps the symbology to its MW type, then encrypts the framed input. Non-empty ciphertext goes
     * to MWParser twice with the same mask: once for JSON, once for the formatted text stored on
     * the result. When the input is empty or the JSON comes back null or empty, a fixed failure
     * JSON with ErrorCode -1 is stored instead. Parsed JSON is therefore set on every path, while
     * parsed text is set only when encryption produced output.
     */
    private void applyParser(ReadResult result, byte[] key, byte[] iv, byte[] rawData, boolean isGS1) {
        int symbologyType = MWUtils.mwTypeFromSymbology(result.getSymbology());
        String inputData = encryptParserInput(rawData, rawData.length, symbologyType, isGS1, "fh4Fd6AD",
                                              "MWP002",
                                              "|",
                                              key,
                                              iv
                                              );

        String jsonResult;
        // An empty string is what encryptParserInput returns when any step of the cipher throws.
        if (!inputData.equals("")){
            jsonResult = MWParser.MWPgetJSON(MWUtils.mwParserMaskForParser(resultParser), inputData.getBytes());
            result.setParsedText(MWParser.MWPgetFormattedText(MWUtils.mwParserMaskForParser(resultParser), inputData.getBytes()));
        } else {
            jsonResult = "";
        }

        if ((jsonResult == null) || ("".equals(jsonResult))) {
            jsonResult = "{\n" +
                         "    \"Parser\":    \"Unknown\",\n" +
                         "    \"Version\":   \"Unkown\",\n" +
                         "    \"Status\":    \"Failed\",\n" +
                         "    \"Error\":    {\n" +
                         "        \"ErrorMessage\":    \"Unsupported barcode parser.\",\n" +
                         "        \"ErrorCode\":    -1\n" +
                         "    }\n" +
                         "}";
            result.setParsedJSON(jsonResult);
        } else {
            result.setParsedJSON(jsonResult);
        }
    }

    /**
     * Frames the message as a 4-byte length header, one type byte, the separator-joined seed
     * string, then the raw data. The frame is encrypted with AES/CBC/PKCS7Padding and returned as
     * uppercase hex, two characters per byte. Any exception during encryption yields "".
     */
    private String encryptParserInput(byte[] inputData,
                                      int dataLength,
                                      int symbologyType,
                                      boolean isGs1,
                                      String parserSeed,
                                      String compatibilityLevel,
                                      String seperator,
                                      byte[] key,
                                      byte[] initVect)
    {
        byte[] inputKey = new byte[] {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        // The final key is the caller's key followed by a 14-byte suffix; the 2-byte key from
        // parse gives 16 bytes, an AES-128 key. A key of another length that misses 16, 24 or 32
        // bytes makes init throw, and the method returns "".
        byte[] finalKey = new byte[key.length + inputKey.length];

        System.arraycopy(key, 0, finalKey, 0, key.length);
        System.arraycopy(inputKey, 0, finalKey, key.length, inputKey.length);

        byte[] firstVector = new byte[] { 0x22, 0x3f, (byte) 0x89, (byte) 0x88, 0x03, 0x33, (byte) 0xAA, (byte) 0xBB, (byte) 0x9A, 0x41, 0x37, 0x52, 0x21, (byte) 0xDD};
        // The caller's IV is extended by 14 bytes; with the 2-byte IV from parse this gives 16
        // bytes, the block size CBC requires.
        byte[] finalVector = new byte[initVect.length + firstVector.length];

        System.arraycopy(initVect, 0, finalVector, 0, initVect.length);
        System.arraycopy(firstVector, 0, finalVector, initVect.length, firstVector.length);

        byte[] messageLengthBytes = new byte[4];
        // For example, dataLength 20 gives pos 32, so the header bytes are 0x20, 0x00, 0x00, 0x00.
        int pos = dataLength + 12;

        // Little-endian: the lowest byte of pos is written first.
        for (int i=0; i<4; i++) {
            messageLengthBytes[i] = (byte)((pos>>(i*8))&0xff);
        }

        // Keeps only the low 8 bits and pads to two uppercase hex digits, e.g. type 5 becomes "05"
        // and 0x1A becomes "1A".
        String parserType = Integer.toHexString((byte)(symbologyType & 0xff)&0xff).toUpperCase();
        if (parserType.length() == 1) {
            parserType = "0"+parserType;
        }

        char gs1Flag = '0';
        if (isGs1) {
            gs1Flag = '1';
        }

        byte[] messType = new byte[] {0x08};
        // With type 5 and GS1 set, the seed reads parserSeed|compatibilityLevel|05|1| and ends
        // with a separator before the data.
        String parserFullSeed = parserSeed + seperator + compatibilityLevel + seperator + parserType + seperator +
                                     gs1Flag + seperator;

        // The seed uses the platform default charset, which for these ASCII characters gives one
        // byte per character.
        byte[] parserFullSeedBytes = parserFullSeed.getBytes();
        // Layout is 4 header bytes, 1 type byte, the seed bytes, then exactly dataLength bytes of
        // input.
        byte[] finalDataPack = new byte[4 + messType.length + parserFullSeedBytes.length + dataLength];

        System.arraycopy(messageLengthBytes, 0, finalDataPack, 0, 4);
        System.arraycopy(messType, 0, finalDataPack, 4, messType.length);
        System.arraycopy(parserFullSeedBytes, 0, finalDataPack, 4 + messType.length, parserFullSeedBytes.length);
        System.arraycopy(inputData, 0, finalDataPack, 4 + messType.length + parserFullSeedBytes.length, dataLength);

        String resultingString = "";
        try {
            SecretKeySpec secretKey = new SecretKeySpec(finalKey, "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            IvParameterSpec ivParams = new IvParameterSpec(finalVector);

            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParams);

            // PKCS7 always adds 1 to 16 padding bytes, so a 40-byte frame encrypts to 48 bytes and
            // yields 96 hex characters.
            byte[] resultData = cipher.doFinal(finalDataPack);
            int[] unsignedResultData = new int[resultData.length];
            String hexResult = "";
            for (int i=0; i< resultData.length; i++) {
                unsignedResultData[i] = resultData[i]&0xff;
                String hex = Integer.toHexString(unsignedResultData[i]).toUpperCase();

                // toHexString drops leading zeros, so a byte 0x0A would otherwise become "A" and
                // shift every following pair.
                if (hex.length() == 1) {
                    hex = "0"+hex;
                }

                hexResult += hex;
            }
            resultingString = hexResult;
        } catch (Exception e) {
        }

        return resultingString;
    }

    /**
     * Linear scan that returns the first simple result matching both type and numeric id, or null
     * when none matches.
     */
    private SimpleResult findSimpleResult(ResultType type, int id) {
        for (SimpleResult simpleResult : complexResult.getSimpleResults()) {
            if (simpleResult.getResultId().getType().equals(type) &&
                simpleResult.getResultId().getResultId()==id)
                return simpleResult;
        }

        return null;
    }

    /**
     * Returns every simple result of the given type in their original order, or an empty list.
     */
    private List<SimpleResult> findSimpleResults(ResultType type) {
        List<SimpleResult> found = new ArrayList<SimpleResult>();

        for (SimpleResult simpleResult : complexResult.getSimpleResults()) {
            if (simpleResult.getResultId().getType().equals(type)) {
                found.add(simpleResult);
            }
        }

        return found;
    }

    /**
     * Treats the first READ_STRING result as XML. Returns the text of an id element that sits
     * inside symbol, inside decode, inside a result whose own id text equals the requested id.
     * Returns null when there is no READ_STRING result, nothing matches, or parsing throws. The
     * boolean flags track the current nesting, because the tag name alone cannot tell these id
     * elements apart.
     */
    private String findSymbolText(int id) {
        List<SimpleResult> simpleResults = findSimpleResults(ResultType.READ_STRING);

        if (simpleResults.size() > 0) {
            StringReader reader;
            try {
                boolean foundResult = false;
                boolean foundResultId = false;
                boolean foundSymbol = false;
                boolean foundSymbolId = false;
                boolean insideDecode = false;
                // set once the text of the result's id tag equals the requested id
                boolean idMatches = false;

                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = factory.newPullParser();

                String xml = simpleResults.get(0).getDataAsString();

                reader = new StringReader(xml);
                parser.setInput(reader);

                int event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    String name;
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            name = parser.getName();
                            if ("result".equals(name)) {
                                foundResult = true;
                            } else if ("id".equals(name) && foundResult) {
                                // The same tag name id serves both the result and the symbol; an
                                // id inside symbol within decode counts as the symbol's, and any
                                // other id as the result's.
                                if (foundSymbol && insideDecode) {
                                    foundSymbolId = true;
                                } else {
                                    foundResultId = true;
                                }
                            } else if ("decode".equals(name) && foundResult) {
                                insideDecode = true;
                            } else if ("symbol".equals(name) && foundResult && insideDecode) {
                                foundSymbol = true;
                            }

                            break;
                        case XmlPullParser.END_TAG:
                            name = parser.getName();
                            if ("result".equals(name)) {
                                foundResult = false;
                            } else if ("id".equals(name) && foundResult) {
                                if (foundSymbol && insideDecode) {
                                    foundSymbolId = false;
                                } else {
                                    foundResultId = false;
                                }
                            } else if ("decode".equals(name) && foundResult) {
                                insideDecode = false;
                            } else if ("symbol".equals(name) && foundResult && insideDecode) {
                                foundSymbol = false;
                            }

                            break;
                        case XmlPullParser.TEXT:
                            if (foundResult && foundResultId) {
                                try {
                                    // Non-numeric id text is ignored and leaves idMatches
                                    // unchanged. A match holds until another result id is read.
                                    int valueAsInt = Integer.valueOf(parser.getText());
                                    if (id == valueAsInt) {
                                        idMatches = true;
                                    } else {
                                        idMatches = false;
                                    }
                                } catch (NumberFormatException ex) {
                                }
                            }

                            // parseXmlResults passes this text to matchesGs1Prefix as the
                            // symbology identifier.
                            if (foundResult && insideDecode && foundSymbol && foundSymbolId && idMatches) {
                                return parser.getText();
                            }
                            break;
                    }

                    event = parser.next();
                }
            } catch (Exception e) {}
        }

        return null;
    }

    /**
     * Uses exact equality, not a prefix test. For example, C128 with "]C1" gives true and with
     * "]C0" gives false. Any symbology outside these five gives false.
     */
    private boolean matchesGs1Prefix(Symbology symbology, String prefix) {
        if (symbology == Symbology.C128) {
            return "]C1".equals(prefix);
        }
        else if (symbology == Symbology.DATABAR) {
            return "]e0".equals(prefix);
        }
        else if (symbology == Symbology.DATAMATRIX) {
            return "]d2".equals(prefix);
        }
        else if (symbology == Symbology.QR) {
            return "]Q3".equals(prefix);
        }
        else if (symbology == Symbology.DOTCODE) {
            return "]J1".equals(prefix);
        }

        return false;
    }

    /**
     * Walks the reader's XML once. Fields collected inside a general element are applied to the
     * current result when general closes. The first result element keeps the whole document as its
     * XML, and each later one gets a fragment rebuilt from parser events. After any result closes,
     * result points back to the first one.
     */
    private void parseXmlResults(String xml, byte[] key, byte[] iv) throws IOException, XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();
        StringReader reader = new StringReader(xml);

        parser.setInput(reader);

        int event = parser.getEventType();

        boolean insideResultXml = false;
        boolean insideGeneral = false;
        byte[] fullString = null;
        String symbology = null;
        String symbologyExtra = null;
        String isGS1 = null;
        String readStringEncoding = null;
        StringBuilder resultXml = new StringBuilder();
        ReadResult result = null;
        ReadResult firstResult = null;
        String lastName = null;
        String attrEncoding = null;

        while (event != XmlPullParser.END_DOCUMENT) {
            String name;
            switch (event) {
                case XmlPullParser.START_TAG:
                    lastName = parser.getName();
                    // Captured on every start tag so the text handler can tell whether full_string
                    // is base64; this assumes the text directly follows its start tag.
                    attrEncoding = parser.getAttributeValue(null, "encoding");

                    if ("general".equals(lastName)) {
                        insideGeneral = true;
                    }
                    else if ("validation".equals(lastName)) {

                    }
                    else if ("result".equals(lastName)) {
                        result = new ReadResult();
                        // Only the first result stores the full document. Each later result
                        // collects its own fragment in resultXml, which is cleared here so
                        // fragments don't run together.
                        if (firstResult == null) {
                            result.setXml(xml);
                            firstResult = result;
                        } else {
                            resultXml.setLength(0);
                            insideResultXml = true;
                        }
                        try {
                            // A missing or non-numeric id attribute leaves the ID unset.
                            result.setID(Integer.valueOf(parser.getAttributeValue(null, "id")));
                        } catch (Exception e) {
                            // ignore
                        }

                        try {
                            // A missing image_id makes Integer.valueOf throw
                            // NumberFormatException, which skips both image lookups.
                            int imageId = Integer.valueOf(parser.getAttributeValue(null, "image_id"));

                            SimpleResult simpleResult = findSimpleResult(ResultType.IMAGE, imageId);
                            if (simpleResult != null) {
                                try {
                                    result.setImageData(simpleResult.getRawData());
                                } catch (Throwable e) {
                                    // ignore
                                }
                            }

                            simpleResult = findSimpleResult(ResultType.IMAGE_GRAPHICS, imageId);
                            if (simpleResult != null) {
                                result.setImageGraphics(simpleResult.getDataAsString());
                            }
                        } catch (Exception e) {
                            // ignore
                        }
                        // Added to the list at its start tag; the general handling later fills
                        // this same object.
                        results.add(result);
                    }

                    // Because insideResultXml was just set, the result tag itself is written too.
                    // Attributes are rewritten in double quotes with a trailing space, e.g.
                    // <result id="2" >.
                    if (insideResultXml) {
                        resultXml.append("<" + parser.getName() + " ");
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            resultXml.append(parser.getAttributeName(i) + "=\"" + parser.getAttributeValue(i) + "\" ");
                        }
                        resultXml.append(">");
                    }

                    break;
                case XmlPullParser.END_TAG:
                    name = parser.getName();
                    if (insideResultXml) {
                        // Appended before the result branch below clears insideResultXml, so the
                        // closing result tag is part of the fragment.
                        resultXml.append("</" + parser.getName() + ">");
                    }

                    if ("general".equals(name)) {
                        // result must already refer to a ReadResult here; it stays null until the
                        // first result start tag is seen.
                        result.setSymbology(symbologyFromName(symbology));
                        result.putResultExtra("symbologyExtra", symbologyExtra);

                        // The encoding given to parse takes precedence inside the decoder; the
                        // XML's readStringEncoding applies only when that encoding is AUTO.
                        result.setReadString(decoder.decode(fullString, encoding, readStringEncoding, result.getSymbology()));

                        // IsGS1
                        if (isGS1 == null) {
                            // When the XML gave no isGS1, the flag is inferred from the symbol
                            // identifier text. If no text is found, isGS1 stays null and setIsGS1
                            // receives false.
                            if (result.getSymbology() != null && result.getSymbology() != Symbology.UNKNOWN) {
                                String symbolText = findSymbolText(result.getID());
                                if (symbolText != null) {
                                    if (matchesGs1Prefix(result.getSymbology(), symbolText)) {
                                        isGS1 = "1";
                                    }
                                    else {
                                        isGS1 = "0";
                                    }
                                }
                            }
                        }

                        result.setIsGS1("1".equals(isGS1));

                        // Parse result if necessary
                        if (fullString != null && resultParser != null &&
                            resultParser != ReaderDevice.ResultParser.NONE) {
                            // An unknown GS1 state still sends true to the parser. For example,
                            // isGS1 "0" gives false, while null gives true.
                            boolean isGs1Flag = isGS1 == null || result.getIsGS1();

                            applyParser(result,
                                        key,
                                        iv,
                                        fullString,
                                        isGs1Flag);
                        }

                        // Cleared so the next general block doesn't inherit this one's values.
                        symbology = null;
                        symbologyExtra = null;
                        fullString = null;
                        readStringEncoding = null;
                        isGS1 = null;

                        insideGeneral = false;
                    }
                    else if ("validation".equals(name)) {

                    }
                    else if ("result".equals(name)) {
                        if (insideResultXml) {
                            result.setXml(resultXml.toString());
                            insideResultXml = false;
                        }
                        // General blocks that appear after a result closes therefore update the
                        // first result.
                        result = firstResult;
                    }
                    // Cleared at every end tag so whitespace between tags isn't read as the value
                    // of the previous element.
                    lastName = null;

                    break;
                case XmlPullParser.TEXT:
                    if (insideResultXml) {
                        resultXml.append(parser.getText());
                    }

                    if (insideGeneral) {
                        try {
                            // Only text directly inside these tags is read, because lastName names
                            // the most recent start tag.
                            if ("status".equals(lastName)) {
                                if ("GOOD READ".equals(parser.getText())) {
                                    result.setGoodRead(true);
                                } else {
                                    result.setGoodRead(false);
                                }
                            } else if ("readStringEncoding".equals(lastName)) {
                                readStringEncoding = parser.getText();
                            } else if ("full_string".equals(lastName)) {
                                // Only base64 content is decoded. Any other encoding leaves
                                // fullString null, which gives an empty read string and skips
                                // applyParser.
                                if ("base64".equals(attrEncoding) && parser.getText() != null) {
                                    fullString = Base64.decode(parser.getText().getBytes(), Base64.DEFAULT);
                                }
                            } else if ("symbology".equals(lastName)) {
                                symbology = parser.getText();
                            } else if ("symbologyExtra".equals(lastName)) {
                                symbologyExtra = parser.getText();
                            } else if ("isGS1".equals(lastName)) {
                                isGS1 = parser.getText();
                            }
                        }
                        catch (Exception e) {
                            // ignore
                        }
                    }

                    break;
            }

            event = parser.next();
        }
    }

    /**
     * Compares against each Symbology's getName exactly; a null or unmatched name gives UNKNOWN.
     */
    private Symbology symbologyFromName(String name) {
        // Direct Mark QR breaks naming convention for QR
        if ("Direct Mark QR".equals(name)) {
            return Symbology.QR;
        }

        for (Symbology symbology : Symbology.values()) {
            if (symbology.getName().equals(name)) {
                return symbology;
            }
        }

        return Symbology.UNKNOWN;
    }

    public static final ReadStringEncoding DEFAULT_ENCODING = ReadStringEncoding.AUTO;
    /**
     * Keeps the last non-null encoding passed to parse, since a null argument leaves the previous
     * value in place.
     */
    private ReadStringEncoding encoding = DEFAULT_ENCODING;

    /**
     * MX and Bluetooth devices use EciCharsetParser, and other classes use the base decoder.
     * Without READ_XML, the only output is one ReadResult carrying just the read string, and the
     * returned raw XML is null. With both result types missing, an empty list is returned.
     */
    ReadResults parse(ComplexResult complexResult, ReaderDevice.ResultParser resultParser, ReadStringEncoding encoding, DataManDeviceClass deviceClass) throws IOException, XmlPullParserException {
        if (deviceClass == DataManDeviceClass.MX || deviceClass == DataManDeviceClass.Bluetooth)
            decoder = new EciCharsetParser();
        else
            decoder = new ReadStringDecoder();
        this.complexResult = complexResult;
        this.resultParser = resultParser;
        if(encoding != null)
            this.encoding = encoding;
        results = new ArrayList<ReadResult>();

        String rawXml = null;
        List<SimpleResult> readXmlResults = findSimpleResults(ResultType.READ_XML);
        if (readXmlResults.isEmpty()) {
            List<SimpleResult> readStringResult = findSimpleResults(ResultType.READ_STRING);
            if (!readStringResult.isEmpty()) {
                ReadResult rreadResult = new ReadResult();
                rreadResult.setReadString(readStringResult.get(0).getDataAsString());
                results.add(rreadResult);
            }
        } else {
            rawXml = readXmlResults.get(0).getDataAsString();

            // These 2-byte values are only prefixes; encryptParserInput extends each to 16 bytes.
            byte[] key = new byte[] {0x00, 0x00};
            byte[] iv = new byte[] {0x11, (byte)0xa0};
            parseXmlResults(rawXml, key, iv);
        }

        return new ReadResults(results, rawXml);
    }
}
