/*
 * Pixel conversions for capture: GL surface reads become ARGB bitmaps through
 * makeBigEndianAndFlip, isBlackBitmap checks for all-black frames, and compressBitmap and toBytes
 * give JPEG bytes at quality 90. Memory and platform failures become null instead of being thrown.
 */
package com.lanviza.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Turns screen pixels into bitmaps and bitmaps into upload bytes.
 */
public class BitmapUtils {

    private static final int JPEG_QUALITY = 90;

    /**
     * Reads a rectangle of the current GL surface; must run on its GL thread.
     *
     * @return the pixels as a bitmap, or null when they could not be read
     */
    public static Bitmap createBitmapFromGLSurface(int x, int y, int width, int height, GL10 gl) {
        try {
            // Holds width * height ints; an OutOfMemoryError here is caught below and gives null.
            int[] pixels = new int[width * height];
            IntBuffer buffer = IntBuffer.wrap(pixels);
            buffer.position(0);
            gl.glReadPixels(x, y, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);
            return Bitmap.createBitmap(makeBigEndianAndFlip(pixels, width, height), width, height, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError | RuntimeException e) {
            return null;
        }
    }

    /**
     * GL reads rows bottom first, each pixel as the bytes R, G, B, A. Returns the pixels as ARGB
     * ints, top row first.
     */
    public static int[] makeBigEndianAndFlip(int[] pixels, int width, int height) {
        int[] result = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                int pixel = pixels[row * width + column];
                // Keeps alpha and green and swaps red and blue: the bytes R, G, B, A read as a
                // little-endian int give 0xAABBGGRR, which becomes 0xAARRGGBB, e.g. 0xFF0000FF
                // becomes 0xFFFF0000. The sign bits of the arithmetic >> are masked off by & 0xff,
                // and row 0 is written to row height - 1.
                result[(height - row - 1) * width + column] = (pixel & 0xff00ff00) | ((pixel << 16) & 0x00ff0000) | ((pixel >> 16) & 0xff);
            }
        }
        return result;
    }

    /**
     * @return true when every pixel is black, whatever its alpha
     */
    public static boolean isBlackBitmap(Bitmap bitmap) {
        // Reads one row at a time, so only width ints are held; a bitmap with no rows gives true.
        int[] row = new int[bitmap.getWidth()];
        for (int y = 0; y < bitmap.getHeight(); y++) {
            bitmap.getPixels(row, 0, row.length, 0, y, row.length, 1);
            for (int pixel : row) {
                // Alpha is masked off, so a transparent black pixel counts as black; the first
                // other pixel ends the scan.
                if ((pixel & 0xffffff) != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * @return the bitmap as JPEG bytes, or null when it could not be compressed
     */
    public static byte[] compressBitmap(Bitmap bitmap) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A false from compress gives null rather than partial bytes.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out) ? out.toByteArray() : null;
        } catch (OutOfMemoryError | RuntimeException e) {
            return null;
        }
    }

    /**
     * Same result as compressBitmap.
     */
    public static byte[] toBytes(Bitmap bitmap) {
        return compressBitmap(bitmap);
    }
}
