/*
 * Fingerprints a bitmap by its width, height and a CRC32 over its ARGB pixels; differsFrom builds
 * a second fingerprint from the new bitmap and compares all three values.
 */
package com.lanviza.utils;

import android.graphics.Bitmap;

import java.util.zip.CRC32;

/**
 * A bitmap's size and a checksum of its pixels, to tell whether the screen changed between two
 * captures.
 */
public class HashedBitmap {

    private final int width;
    private final int height;
    private final long checksum;

    public HashedBitmap(Bitmap bitmap) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        CRC32 crc = new CRC32();
        int[] row = new int[width];
        // Each pixel takes 4 bytes, high byte first, e.g. 0xFF112233 gives FF 11 22 33.
        byte[] bytes = new byte[width * 4];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                bytes[4 * x] = (byte) (row[x] >> 24);
                bytes[4 * x + 1] = (byte) (row[x] >> 16);
                bytes[4 * x + 2] = (byte) (row[x] >> 8);
                bytes[4 * x + 3] = (byte) row[x];
            }
            // Feeds the whole row buffer every time; reading one row at a time keeps memory to a
            // single row.
            crc.update(bytes, 0, bytes.length);
        }
        checksum = crc.getValue();
    }

    /**
     * @return true when {@code bitmap} differs from the hashed one, false when it shows the same
     */
    public boolean differsFrom(Bitmap bitmap) {
        HashedBitmap other = new HashedBitmap(bitmap);
        // A change in size alone is enough to report a difference, without comparing checksums.
        return other.width != width || other.height != height || other.checksum != checksum;
    }
}
