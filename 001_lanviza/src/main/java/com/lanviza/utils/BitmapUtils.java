package com.lanviza.utils;

/**
 * Pixel helpers for screenshots.
 */
public class BitmapUtils {

  /**
   * glReadPixels rows (RGBA bytes, read as ints: ABGR, bottom row first) to ARGB_8888 ints with the
   * top row first, as Bitmap.createBitmap takes them.
   */
  public static int[] makeBigEndianAndFlip(int[] pixels, int width, int height) {
    int[] out = new int[width * height];
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        int abgr = pixels[y * width + x];
        out[(height - 1 - y) * width + x] = (abgr & 0xff00ff00) | ((abgr << 16) & 0x00ff0000) | ((abgr >> 16) & 0xff);
      }
    }
    return out;
  }
}
