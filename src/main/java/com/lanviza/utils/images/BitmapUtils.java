package com.lanviza.utils.images;

/**
 * The engine's name for {@link com.lanviza.utils.BitmapUtils}.
 */
public class BitmapUtils extends com.lanviza.utils.BitmapUtils {
}
