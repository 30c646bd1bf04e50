/*
 * Shrinks a frame stored as one byte per pixel, row by row. One overload does nearest-neighbour
 * sampling with any integer factor, using 16.16 fixed-point ratios. The other uses a factor of two
 * and averages each 2x2 block. Both return a new array of (width/factor)*(height/factor) bytes.
 * Trailing rows and columns that do not fill a whole step are dropped.
 */
package com.solvilio.cmbsdk.utils;

public class ScalingFrameAsBytesUtil {

    /**
     * The factor must be at least 1 and no larger than either dimension. Otherwise scaledWidth or
     * scaledHeight is 0, and the ratio divisions throw ArithmeticException.
     */
    public static byte[] downscaleFrameAsBytes(byte[] originalFrame, int originalWidth, int originalHeight, int downscaleFactor) {

        // Constants
        int scaledWidth = originalWidth / downscaleFactor;
        int scaledHeight = originalHeight / downscaleFactor;

        // Scaling's values
        byte[] scaledFrame = new byte[scaledWidth * scaledHeight];

        // Fixed-point (16.16) scaling ratios for X and Y
        int ratioX = ((originalWidth << 16) / scaledWidth) + 1;
        // For example, width 640 with factor 4 gives scaledWidth 160 and ratioX (640<<16)/160+1 =
        // 262145. Then x=159 maps to (159*262145)>>16 = 636.
        int ratioY = ((originalHeight << 16) / scaledHeight) + 1;

        // Scaling x and y indices to original index
        int originalX;
        int originalY;

        //DOWN SCALING
        for (int y = 0; y < scaledHeight; y++) {
            for (int x = 0; x < scaledWidth; x++) {
                originalX = (x * ratioX) >> 16;
                originalY = (y * ratioY) >> 16;
                // Both frames are indexed row-major: column plus row times row width.
                scaledFrame[x + (y * scaledWidth)] = originalFrame[(originalX) + (originalY * originalWidth)];
            }
        }
        return scaledFrame;
    }

    public static byte[] downscaleFrameAsBytes(byte[] originalFrame, int originalWidth, int originalHeight) {
        int downscaleFactor = 2;
        // Constants
        int scaledWidth = originalWidth / downscaleFactor;
        int scaledHeight = originalHeight / downscaleFactor;

        // Scaling's values
        byte[] scaledFrame = new byte[scaledWidth * scaledHeight];

        int originCh0 = 0;
        int originCh1 = 0;

        int originCh0Next = 0;
        int originCh1Next = 0;

        int originCh0Idx = 0;
        int originCh1Idx = 0;

        int originCh0NextIdx = 0;
        int originCh1NextIdx = 0;

        int sum = 0;

        for (int i = 0; i < scaledHeight; i++) {
            // Output row i reads input rows 2i and 2i+1. Ch0 points into the upper row and Ch1 one
            // full row below.
            originCh0Idx = i * originalWidth * 2;
            originCh1Idx = originCh0Idx + originalWidth;

            for (int j = 0; j < scaledWidth; j++) {
                originCh0NextIdx = originCh0Idx + 1;
                originCh1NextIdx = originCh1Idx + 1;

                // Masking with 0xFF reads each byte as an unsigned value from 0 to 255, so bright
                // pixels do not turn negative in the sum.
                originCh0 = (int)(originalFrame[originCh0Idx] & 0xFF);
                originCh0Next = (int)(originalFrame[originCh0NextIdx] & 0xFF);
                originCh1 = (int)(originalFrame[originCh1Idx] & 0xFF);
                originCh1Next = (int)(originalFrame[originCh1NextIdx] & 0xFF);

                // Shifting right by two divides by four and rounds down. For example, 10, 11, 12
                // and 13 sum to 46, which gives 11.
                sum = (originCh0 + originCh0Next + originCh1 + originCh1Next) >> 2;
                scaledFrame[j + (i * scaledWidth)] = (byte)sum;

                // Both row pointers move two columns for each output pixel, to the next 2x2 block.
                originCh0Idx += downscaleFactor;
                originCh1Idx += downscaleFactor;
            }
        }
        return scaledFrame;
    }
}
