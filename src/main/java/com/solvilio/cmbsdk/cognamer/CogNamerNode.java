/*
 * Shared encoding and decoding helpers that every packet and record type inherits. Strings are
 * written as a varint byte-count prefix from encodeLength followed by UTF-8 bytes, and are read
 * back through readVarint and readString. The fixed-width readers take bytes straight from an
 * InputStream. None of the readers treats a short stream as an error: they return 0 or a shorter
 * string instead.
 */
package com.solvilio.cmbsdk.cognamer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public abstract class CogNamerNode {
    /**
     * Used by both encodeString and readString, so text is written and read with the same charset.
     */
    private static Charset utf8Charset = Charset.forName("UTF-8");

    /**
     * The prefix is built from the string's UTF-8 byte count, and the UTF-8 bytes follow it directly.
     */
    protected static byte[] encodeString(String stringToEncode) {
        byte[] stringArray = stringToEncode.getBytes(utf8Charset);
        byte[] lengthArray = encodeLength(stringArray.length);
        byte[] combinedArray = new byte[lengthArray.length + stringArray.length];

        System.arraycopy(lengthArray, 0, combinedArray, 0, lengthArray.length);
        System.arraycopy(stringArray, 0, combinedArray, lengthArray.length, stringArray.length);

        return combinedArray;
    }
    protected static byte[] encodeUInt16(long uint16ToEncode) {
        return ByteArrayConverter.getBytes16(uint16ToEncode);
    }

    /**
     * Writes a non-negative length as a base-128 varint, low 7 bits first, and gives a single zero
     * byte for zero or negative values. Example: 300 needs 9 bits, so the array holds ceil(9/7) =
     * 2 bytes. The loop stores 300 % 128 = 44 plus 128, which is 172, then 300 / 128 = 2 ends the
     * loop and is stored as is, giving {172, 2}.
     */
    protected static byte[] encodeLength(int lengthToEncode) {
        if (lengthToEncode < 1) return new byte[1];

        // Counts the significant bits so the array can be sized at 7 bits per output byte.
        int exponent = 0;
        int val = lengthToEncode;

        while (val > 0) {
            val = val >>> 1;
            exponent += 1;
        }

        byte[] byteArray = new byte[(int) Math.ceil(exponent / 7.0)];
        byte lengthToEncodeByte;
        int i = 0;

        // 7 bits per byte, high bit marks that more bytes follow
        while (lengthToEncode > (Math.pow(2, 7) - 1)) {
            lengthToEncodeByte = (byte) ((lengthToEncode % Math.pow(2, 7)));
            byteArray[i] = (byte) (lengthToEncodeByte + 128);
            lengthToEncode = (int) (lengthToEncode / Math.pow(2, 7));
            i += 1;
        }

        byteArray[i] = (byte) lengthToEncode;

        return byteArray;
    }

    /**
     * Reads up to length bytes and decodes them as UTF-8. A length of 0 returns an empty string
     * without touching the stream, and if the stream ends early, whatever was read so far is
     * decoded.
     */
    protected static String readString(InputStream stream, int length) throws IOException {
        if (length < 0) {
            throw new IOException("Invalid string length: " + length);
        }

        // grow the buffer with the data actually present instead of trusting the declared length
        byte[] chunk = new byte[Math.min(length, 1024)];
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunk.length);
        int remaining = length;

        while (remaining > 0) {
            int bytesRead = stream.read(chunk, 0, Math.min(remaining, chunk.length));

            if (bytesRead == -1) {
                break;
            }

            buffer.write(chunk, 0, bytesRead);
            remaining -= bytesRead;
        }

        return new String(buffer.toByteArray(), utf8Charset);
    }

    protected static long readUInt16(InputStream stream) throws IOException {
        int[] byteArray = new int[2];
        byteArray[0] = stream.read();
        byteArray[1] = stream.read();

        if (byteArray[0] == -1 || byteArray[1] == -1) {
            return 0;
        }

        return ByteArrayConverter.toUInt16(byteArray);
    }

    protected static long readUInt32(InputStream stream) throws IOException {
        int[] byteArray = new int[4];
        byteArray[0] = stream.read();
        byteArray[1] = stream.read();
        byteArray[2] = stream.read();
        byteArray[3] = stream.read();

        if (byteArray[0] == -1 || byteArray[1] == -1 || byteArray[2] == -1 || byteArray[3] == -1) {
            return 0;
        }

        return ByteArrayConverter.toUInt32(byteArray);
    }

    protected static long readUInt8(InputStream stream) throws IOException {
        int byte0 = stream.read();

        if (byte0 == -1) {
            return 0;
        }

        return byte0;
    }
    /**
     * Inverse of encodeLength: the bytes {172, 2} give 44 + 2 * 128 = 300.
     */
    protected static long readVarint(InputStream stream) throws IOException {
        long state = 0;
        int byte0 = 0;
        long i = 0;

        while (true) {
            byte0 = stream.read();

            if (byte0 == -1) {
                return 0;
            }

            if (byte0 <= 127) {
                return state + (byte0 * (long) Math.pow(128, i));
            }

            state += (byte0 - 128) * (long) Math.pow(128, i);
            i++;
        }
    }
}
