/*
 * Offers format as another name for flattenStackTrace, returning the printed trace as one String.
 */
package com.lanviza.utils.errors;

import com.lanviza.utils.StackTraceUtils;

/**
 * The engine's name for {@link StackTraceUtils}.
 */
public class StackTraceFormatter extends StackTraceUtils {

    public static String format(Throwable throwable) {
        return flattenStackTrace(throwable);
    }
}
