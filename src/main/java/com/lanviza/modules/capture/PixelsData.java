/*
 * Carries one captured frame as a packed int array plus its width and height; the array is stored
 * as passed in, not copied.
 */
package com.lanviza.modules.capture;

public class PixelsData {
    public int[] bitmapBuffer;
    private int width;
    private int height;

    public PixelsData(int[] bitmapBuffer, int width, int height) {
        this.bitmapBuffer = bitmapBuffer;
        this.width = width;
        this.height = height;
    }

    public int[] getBitmapBuffer() {
        return bitmapBuffer;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
