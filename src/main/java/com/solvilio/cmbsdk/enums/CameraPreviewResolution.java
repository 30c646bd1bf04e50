/*
 * Fixed camera preview sizes, kept as landscape width and height. toPoint gives them as they are
 * and toRotatedPoint swaps them for portrait use, so HD becomes 720 by 1280. Each call builds a
 * new Point.
 */
package com.solvilio.cmbsdk.enums;

import android.graphics.Point;

/**
 * Camera preview resolutions, landscape width × height.
 */
public enum CameraPreviewResolution {
    HD(1280, 720),
    FHD(1920, 1080),
    QHD(2560, 1440);

    private final int width;
    private final int height;

    CameraPreviewResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Point toPoint() {
        return new Point(width, height);
    }

    /**
     * The portrait size: width and height swapped.
     */
    public Point toRotatedPoint() {
        return new Point(height, width);
    }
}
