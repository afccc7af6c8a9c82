package com.lanviza.util.threads;

/**
 * The capture code's name for {@link com.lanviza.utils.ThreadUtils}.
 */
public class ThreadUtils extends com.lanviza.utils.ThreadUtils {
}
