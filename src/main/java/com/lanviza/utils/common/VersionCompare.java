/*
 * Compares two boxed version codes numerically; both must be non-null, since unboxing null throws.
 */
package com.lanviza.utils.common;

/**
 * Compares app version codes.
 */
public class VersionCompare {

    /**
     * True when the current version code is higher than the stored one.
     */
    public static boolean isNewer(Long current, Long stored) {
        return current.longValue() > stored.longValue();
    }
}
