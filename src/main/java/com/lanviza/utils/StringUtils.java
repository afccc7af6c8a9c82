/*
 * Small text helpers: joining id lists with commas and checking email syntax with Android's
 * built-in pattern.
 */
package com.lanviza.utils;

import android.text.TextUtils;
import android.util.Patterns;

import java.util.List;

public class StringUtils {

    /**
     * Joins with "," and no spaces, the inverse of splitting on ","; an empty list gives "".
     */
    public static String implode(List<String> parts) {
        return TextUtils.join(",", parts);
    }

    /**
     * False for null or empty text.
     */
    public static boolean isValidEmail(String email) {
        // The null check comes first because Pattern.matcher rejects null; an empty string reaches
        // the pattern and simply fails to match.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
