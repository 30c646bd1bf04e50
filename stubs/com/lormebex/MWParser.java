/*
 * Stand-in for the outside barcode-data parser library (com.lormebex.MWParser), which can't be had.
 * It reads the parser packet the SDK sends (ReadResultsParser.encryptParserInput: AES/CBC, hex text;
 * 4-byte little-endian length, type byte 8, "seed|level|type|gs1|" then the data) and answers with
 * the parser's "Failed" JSON: the parser rules themselves are not part of this stand-in.
 */
package com.lormebex;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MWParser {

    // the packet's key and IV as ReadResultsParser builds them
    private static final byte[] KEY = new byte[16];
    private static final byte[] IV = {0x11, (byte) 0xa0, 0x22, 0x3f, (byte) 0x89, (byte) 0x88, 0x03, 0x33,
            (byte) 0xAA, (byte) 0xBB, (byte) 0x9A, 0x41, 0x37, 0x52, 0x21, (byte) 0xDD};

    /**
     * Null for a packet that can't be read (the caller then reports its own "Failed" JSON).
     */
    public static String MWPgetJSON(int mask, byte[] packet) {
        if (!readable(packet)) {
            return null;
        }
        return "{\n" +
               "    \"Parser\":    \"" + parserName(mask) + "\",\n" +
               "    \"Version\":   \"1.0.0\",\n" +
               "    \"Status\":    \"Failed\",\n" +
               "    \"Error\":    {\n" +
               "        \"ErrorMessage\":    \"Unsupported barcode parser.\",\n" +
               "        \"ErrorCode\":    -1\n" +
               "    }\n" +
               "}";
    }

    /**
     * Null: without parser rules there is no formatted text, so the read string stays as it is.
     */
    public static String MWPgetFormattedText(int mask, byte[] packet) {
        return null;
    }

    private static String parserName(int mask) {
        switch (mask) {
            case 1: return "GS1";
            case 2: return "IUID";
            case 4: return "ISBT128";
            case 8: return "AAMVA";
            case 16: return "HIBC";
            case 32: return "SCM";
            case 0xFF: return "AUTO";
        }
        return "Unknown";
    }

    /**
     * True when the packet decrypts to the framing above: type byte, the four fields, the data.
     */
    private static boolean readable(byte[] packet) {
        if (packet == null || packet.length == 0 || packet.length % 32 != 0) {
            return false;
        }
        try {
            byte[] encrypted = new byte[packet.length / 2];
            for (int i = 0; i < encrypted.length; i++) {
                encrypted[i] = (byte) Integer.parseInt(new String(packet, i * 2, 2, StandardCharsets.US_ASCII), 16);
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
            byte[] plain = cipher.doFinal(encrypted);
            int dataLength = (plain[0] & 0xff) | (plain[1] & 0xff) << 8 | (plain[2] & 0xff) << 16 | (plain[3] & 0xff) << 24;
            dataLength -= 12;
            if (plain[4] != 0x08 || dataLength < 0 || dataLength > plain.length - 5) {
                return false;
            }
            String[] fields = new String(plain, 5, plain.length - 5 - dataLength, StandardCharsets.ISO_8859_1).split("\\|", -1);
            return fields.length == 5 && fields[4].isEmpty() && Integer.parseInt(fields[2], 16) >= 0;
        } catch (Exception e) {
            return false;
        }
    }
}
