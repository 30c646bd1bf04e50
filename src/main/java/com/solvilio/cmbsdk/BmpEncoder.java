/*
 * Converts an ARGB_8888 Android bitmap into the bytes of an uncompressed BMP file with a 54-byte
 * header. encodeBmp unpacks each pixel into an int array, using one entry per pixel in greyscale
 * mode or three (red, green, blue) otherwise. buildBmpFile checks that array against the mode,
 * writes the header fields as little-endian integers through intToBytes, and then writes the pixel
 * rows. Both modes produce 24-bit pixels; greyscale repeats its single value three times.
 */
package com.solvilio.cmbsdk;

import android.graphics.Bitmap;

import java.math.BigInteger;

/** Encodes an ARGB_8888 bitmap as a 24-bit BMP file
 */
abstract class BmpEncoder {

    enum Endianness {
        LITTLE_ENDIAN,
        BIG_ENDIAN
    }

    /**
     * Returns v as exactly l bytes, or null if the two's complement form from BigInteger needs
     * more than l bytes. Shorter forms are padded with zero bytes, placed after the value bytes
     * for little-endian and before them for big-endian. For example, v = 54 with l = 4 gives raw
     * [0x36], so little-endian yields [0x36, 0, 0, 0]. v = 128 needs a sign byte ([0x00, 0x80])
     * and still fits in 2.
     */
    private static byte[] intToBytes(int v, int l, Endianness endianness) {
        byte[] result = new byte[l];

        byte[] rawBytes = BigInteger.valueOf(v).toByteArray();
        if (rawBytes.length > l) {
            return null;
        }

        int difference = l - rawBytes.length;
        if (endianness == Endianness.LITTLE_ENDIAN) {
            // Walks the raw bytes from the last, least significant one back to the first. The
            // indices below zero, down to -difference, emit the padding zeros.
            int minIndex = -1 * difference;
            int i = 0;
            for (int j = rawBytes.length - 1; j >= minIndex; --j, ++i) {
                if (j >= 0) {
                    result[i] = rawBytes[j];
                } else {
                    result[i] = 0;
                }
            }
        } else {
            int maxIndex = rawBytes.length - 1;
            int i = 0;
            for (int j = -1 * difference; j <= maxIndex; ++j, ++i) {
                if (j >= 0) {
                    result[i] = rawBytes[j];
                } else {
                    result[i] = 0;
                }
            }
        }

        return result;
    }

    /**
     * Returns null for a null bitmap or for any config other than ARGB_8888, before reading any
     * pixels.
     */
    public static byte[] encodeBmp(Bitmap bitmap, boolean greyscale) {
        if (bitmap == null) {
            return null;
        }

        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            return null;
        }

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        final int cmp = 0;
        int[] pData;
        int spp;
        int bpp;

        if (greyscale) {
            bpp = 8;
            spp = 1;
            pData = new int[w * h];

            for (int y = 0; y < h; ++y) {
                int yw = y * w;
                for (int x = 0; x < w; ++x) {
                    // The grey value is the bitmap's green channel (bits 8 to 15); the other
                    // channels are discarded.
                    pData[yw + x] = ((bitmap.getPixel(x, y) >> 8) & 0xFF);
                }
            }
        } else {
            spp = 3;
            bpp = 8 * spp;
            pData = new int[w * h * spp];

            for (int y = 0; y < h; ++y) {
                // pData is row-major with three entries per pixel in red, green, blue order, so
                // pixel (x, y) starts at index (y * w + x) * 3.
                int dstIdx = y * w * spp;
                for (int x = 0; x < w; ++x, dstIdx += spp) {
                    int pixel = bitmap.getPixel(x, y);
                    pData[dstIdx] = ((pixel >> 16) & 0xFF);
                    pData[dstIdx + 1] = ((pixel >> 8) & 0xFF);
                    pData[dstIdx + 2] = (pixel & 0xFF);
                }
            }
        }

        return buildBmpFile(pData, cmp, spp, bpp, w, h, greyscale);
    }

    private static byte[] buildBmpFile(int[] pData, int cmp, int spp, int bpp, int w, int h, boolean greyscale) {
        final int headerByteSize = 54;

        if (greyscale) {
            if (pData == null ||
                cmp != 0 ||
                spp != 1 ||
                bpp != 8 ||
                pData.length < w * h * spp) {

                return null;
            }
        } else {
            if (pData == null ||
                cmp != 0 ||
                spp != 3 ||
                bpp != 24 ||
                pData.length < w * h * spp) {

                return null;
            }
        }

        // Each BMP row must be a multiple of 4 bytes long. For w = 5 a row holds 15 pixel bytes
        // and 15 % 4 = 3, so padding = 1. The outer % 4 makes padding 0 when 3 * w is already
        // divisible by 4.
        int padding = (4 - (3 * w) % 4) % 4;

        // Worked size: w = 5 and h = 2 give 54 + 30 + 2 = 86 bytes. Rows always take three bytes
        // per pixel, greyscale included.
        int filesize = headerByteSize + w * h * 3 + padding * h;

        byte[] buffer = new byte[filesize];
        int idx = 0;

        buffer[idx++] = 'B';
        buffer[idx++] = 'M';

        byte[] filesizeBytes = intToBytes(filesize, 4, Endianness.LITTLE_ENDIAN);
        if (filesizeBytes == null) {
            return null;
        }
        for (byte filesizeByte : filesizeBytes) {
            buffer[idx++] = filesizeByte;
        }

        buffer[idx++] = 0; // reserved1
        buffer[idx++] = 0; // reserved1
        buffer[idx++] = 0; // reserved2
        buffer[idx++] = 0; // reserved2

        byte[] headerByteSizeBytes = intToBytes(headerByteSize, 4, Endianness.LITTLE_ENDIAN);
        for (byte headerByteSizeByte : headerByteSizeBytes) {
            buffer[idx++] = headerByteSizeByte;
        }

        final int infoHeaderByteSize = 40;
        byte[] infoHeaderByteSizeBytes = intToBytes(infoHeaderByteSize, 4, Endianness.LITTLE_ENDIAN);
        for (byte b : infoHeaderByteSizeBytes) {
            buffer[idx++] = b;
        }

        byte[] widthBytes = intToBytes(w, 4, Endianness.LITTLE_ENDIAN);
        if (widthBytes == null) {
            return null;
        }
        for (byte widthByte : widthBytes) {
            buffer[idx++] = widthByte;
        }

        byte[] heightBytes = intToBytes(h, 4, Endianness.LITTLE_ENDIAN);
        if (heightBytes == null) {
            return null;
        }
        for (byte heightByte : heightBytes) {
            buffer[idx++] = heightByte;
        }

        final int biPlanes = 1;
        byte[] biPlanesBytes = intToBytes(biPlanes, 2, Endianness.LITTLE_ENDIAN);
        for (byte biPlanesByte : biPlanesBytes) {
            buffer[idx++] = biPlanesByte;
        }

        // The bit count is 24 in both modes, matching the three bytes written per pixel even when
        // greyscale is set.
        final int biBitCount = 24;
        byte[] biBitCountBytes = intToBytes(biBitCount, 2, Endianness.LITTLE_ENDIAN);
        for (byte biBitCountByte : biBitCountBytes) {
            buffer[idx++] = biBitCountByte;
        }

        byte[] cmpBytes = intToBytes(cmp, 4, Endianness.LITTLE_ENDIAN);
        for (byte cmpByte : cmpBytes) {
            buffer[idx++] = cmpByte;
        }

        // The image size field counts everything after the 54-byte header, row padding included.
        int biSizeImage = filesize - headerByteSize;
        byte[] biSizeImageBytes = intToBytes(biSizeImage, 4, Endianness.LITTLE_ENDIAN);
        for (byte biSizeImageByte : biSizeImageBytes) {
            buffer[idx++] = biSizeImageByte;
        }

        final int biXPelsPerMeter = 2835;
        byte[] biXPelsPerMeterBytes = intToBytes(biXPelsPerMeter, 4, Endianness.LITTLE_ENDIAN);
        for (byte bixPelsPerMeterByte : biXPelsPerMeterBytes) {
            buffer[idx++] = bixPelsPerMeterByte;
        }

        final int biYPelsPerMeter = 2835;
        byte[] biYPelsPerMeterBytes = intToBytes(biYPelsPerMeter, 4, Endianness.LITTLE_ENDIAN);
        for (byte biYPelsPerMeterByte : biYPelsPerMeterBytes) {
            buffer[idx++] = biYPelsPerMeterByte;
        }

        final int biClrUsed = 0;
        byte[] biClrUsedBytes = intToBytes(biClrUsed, 4, Endianness.LITTLE_ENDIAN);
        for (byte biClrUsedByte : biClrUsedBytes) {
            buffer[idx++] = biClrUsedByte;
        }

        final int biClrImportant = 0;
        byte[] biClrImportantBytes = intToBytes(biClrImportant, 4, Endianness.LITTLE_ENDIAN);
        for (byte biClrImportantByte : biClrImportantBytes) {
            buffer[idx++] = biClrImportantByte;
        }

        if (greyscale) {
            // Rows are written from the bottom row up, the order that a positive height in the
            // header tells readers to expect.
            for (int y = h - 1; y >= 0; --y) {
                int dataIdx = y * w;

                for (int x = 0; x < w; ++x) {
                    int v = pData[dataIdx + x];

                    buffer[idx++] = (byte)v;
                    buffer[idx++] = (byte)v;
                    buffer[idx++] = (byte)v;
                }

                for (int x = 0; x < padding; ++x) {
                    buffer[idx++] = (byte)0;
                }
            }
        } else {
            for (int y = h - 1; y >= 0; --y) {
                int dataIdx = y * w * spp;

                for (int x = 0; x < w * spp; x += spp) {
                    int dp = dataIdx + x;

                    // Bytes go out as pData[dp + 2], pData[dp + 1], pData[dp], that is blue,
                    // green, red, which is the order BMP uses for 24-bit pixels.
                    int vr = pData[dp + 2];
                    int vg = pData[dp + 1];
                    int vb = pData[dp];

                    buffer[idx++] = (byte)vr;
                    buffer[idx++] = (byte)vg;
                    buffer[idx++] = (byte)vb;
                }

                for (int x = 0; x < padding; ++x) {
                    buffer[idx++] = (byte)0;
                }
            }
        }

        // By this point the buffer is filled exactly: 54 header bytes, then for each row 3 * w
        // pixel bytes plus its padding.
        return buffer;
    }
}
