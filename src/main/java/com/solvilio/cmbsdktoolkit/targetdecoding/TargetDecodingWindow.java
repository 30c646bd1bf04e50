/*
 * Lists the targeted decoding windows: two presets with fixed X and Y sizes and a custom entry for
 * every other size. The factory methods map a size pair, or a space-separated text, to the preset
 * whose sizes match and fall back to CUSTOM_WINDOW otherwise. toString returns the display name.
 */
package com.solvilio.cmbsdktoolkit.targetdecoding;

/**
 * The types of Targeted Decoding windows.
 *
 * <br>
 * <h2>Used by:</h2>
 * {@link TargetDecodingFragment}
 *
 * @see TargetDecodingFragment
 */
public enum TargetDecodingWindow {
    SMALL_WINDOW("Small Window", 5, 5),
    NORMAL_WINDOW("Normal Window", 10, 10),
    /**
     * Built with the name-only constructor, so its sizes stay 0; a 0, 0 pair matches neither
     * preset and also yields CUSTOM_WINDOW.
     */
    CUSTOM_WINDOW("Custom Window");

    private String name;
    private int sizeX;
    private int sizeY;

    TargetDecodingWindow(String _name) {
        this.name = _name;
    }

    TargetDecodingWindow(String _name, int _sizeX, int _sizeY) {
        this.name = _name;
        this.sizeX = _sizeX;
        this.sizeY = _sizeY;
    }

    public static TargetDecodingWindow createTargetDecodingWindow(int _sizeX, int _sizeY) {
        if (_sizeX == SMALL_WINDOW.getSizeX() && _sizeY == SMALL_WINDOW.getSizeY()) {
            return SMALL_WINDOW;
        }

        if (_sizeX == NORMAL_WINDOW.getSizeX() && _sizeY == NORMAL_WINDOW.getSizeY()) {
            return NORMAL_WINDOW;
        }

        return CUSTOM_WINDOW;
    }

    /**
     * Parses the third and fourth space-separated tokens as X and Y, e.g. "a b 5 5" gives
     * SMALL_WINDOW and "a b 7 9" gives CUSTOM_WINDOW. Fewer than four tokens or a non-integer
     * token give CUSTOM_WINDOW. Consecutive spaces produce empty tokens that shift these
     * positions.
     */
    public static TargetDecodingWindow createTargetDecodingWindow(String rangeValue) {
        String[] rangeParts = rangeValue.split(" ");
        if (rangeParts.length > 3) {
            try {
                int sizeX = Integer.parseInt(rangeParts[2]);
                int sizeY = Integer.parseInt(rangeParts[3]);
                return TargetDecodingWindow.createTargetDecodingWindow(sizeX, sizeY);
            } catch (NumberFormatException nfex) {
                return CUSTOM_WINDOW;
            }
        }
        return CUSTOM_WINDOW;
    }

    public int getSizeX() {
        return this.sizeX;
    }

    public int getSizeY() {
        return this.sizeY;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
