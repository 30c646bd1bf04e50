/*
 * Converts non-negative integers to and from little-endian byte arrays, least significant byte at
 * index 0, and rejects out-of-range input with IllegalArgumentException.
 */
package com.solvilio.cmbsdk.cognamer;

public class ByteArrayConverter {
	public static byte[] getBytes16(long value) {
		if (value < 0L)
			throw new IllegalArgumentException("Argument is negative.");
		if (value > 65535L)
			throw new IllegalArgumentException("Argument is too large.");
		byte[] bytes = new byte[2];
		// Little-endian order: 0x1234 gives {0x34, 0x12}.
		bytes[1] = (byte)((int)(value >>> 8 & 0xFFL));
		bytes[0] = (byte)((int)(value & 0xFFL));
		return bytes;
	}

	public static byte[] getBytes32(long value) {
		if (value < 0L)
			throw new IllegalArgumentException("Argument is negative.");
		if (value > 0xFFFFFFFFL)
			throw new IllegalArgumentException("Argument is too large.");
		byte[] bytes = new byte[4];
		bytes[3] = (byte)((int)(value >>> 24 & 0xFFL));
		bytes[2] = (byte)((int)(value >>> 16 & 0xFFL));
		bytes[1] = (byte)((int)(value >>> 8 & 0xFFL));
		bytes[0] = (byte)((int)(value & 0xFFL));
		return bytes;
	}

	public static byte[] getBytes64(long value) {
		// Only negatives are rejected, so values reach Long.MAX_VALUE and the top byte is at most
		// 0x7F.
		if (value < 0L)
			throw new IllegalArgumentException("Argument is negative.");
		byte[] bytes = new byte[8];
		bytes[7] = (byte)((int)(value >>> 56 & 0xFFL));
		bytes[6] = (byte)((int)(value >>> 48 & 0xFFL));
		bytes[5] = (byte)((int)(value >>> 40 & 0xFFL));
		bytes[4] = (byte)((int)(value >>> 32 & 0xFFL));
		bytes[3] = (byte)((int)(value >>> 24 & 0xFFL));
		bytes[2] = (byte)((int)(value >>> 16 & 0xFFL));
		bytes[1] = (byte)((int)(value >>> 8 & 0xFFL));
		bytes[0] = (byte)((int)(value & 0xFFL));
		return bytes;
	}

	public static long toInt64(byte[] value) {
		if (value == null)
			throw new IllegalArgumentException("Argument is null.");
		if (value.length < 8)
			throw new IllegalArgumentException("Array too small.");

		// Each byte is masked with 0xFF before widening so negative bytes do not sign-extend. Only
		// the first eight bytes are read, and a top byte of 0x80 or more yields a negative long.
		return ((long)(value[7] & 0xFF) << 56)
                + ((long)(value[6] & 0xFF) << 48)
                + ((long)(value[5] & 0xFF) << 40)
                + ((long)(value[4] & 0xFF) << 32)
                + ((long)(value[3] & 0xFF) << 24)
                + ((long)(value[2] & 0xFF) << 16)
                + ((long)(value[1] & 0xFF) << 8)
                + (long)(value[0] & 0xFF);
	}

	public static long toUInt16(int[] value) {
		if (value == null)
			throw new IllegalArgumentException("Argument is null");
		if (value.length < 2)
			throw new IllegalArgumentException("Array too small");

		// Elements are used without masking, so each must already be 0 to 255: {0x34, 0x12} gives
		// 0x1234.
		return (long)((int)(value[1] << 8)
				+ (int)value[0]);
	}
	
	public static long toUInt32(int[] value) {
		if (value == null)
			throw new IllegalArgumentException("Argument is null.");
		if (value.length < 4)
			throw new IllegalArgumentException("Array too small.");

		// Only value[3] is widened before shifting, so {0, 0, 0, 0xFF} gives 0xFF000000 as a
		// positive long.
		return ((long)value[3] << 24)
				+ (long)(value[2] << 16)
				+ (long)(value[1] << 8)
				+ (long)value[0];
	}
}
