package com.solvilio.cmbsdk;

/**
 * Class that represents a grayscale image.
 */
class ImageBuffer
{
    private byte[] pixels;
    private int width;
    private int height;

    /**
     * Instantiates a new Image buffer.
     *
     * @param width  width
     * @param height height
     */
    ImageBuffer(int width, int height)
    {
        this.width = width;
        this.height = height;
        // Allocated once here; width and height never change, so the array size always matches
        // them.
        pixels = new byte[width * height];
    }

    /**
     * Gets height.
     *
     * @return current height
     */
    public int getHeight()
    {
        return height;
    }

    /**
     * Gets pixels.
     *
     * @return current list of pixels
     */
    public byte[] getPixels()
    {
        return pixels;
    }

    /**
     * Gets width.
     *
     * @return current width
     */
    public int getWidth()
    {
        return width;
    }

}
