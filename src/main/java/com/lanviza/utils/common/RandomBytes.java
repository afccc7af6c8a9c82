/*
 * Each call allocates a new array of count bytes, filled from one SecureRandom kept for the
 * instance's life; a negative count throws at allocation.
 */
package com.lanviza.utils.common;

import java.security.SecureRandom;

/**
 * Key material: bytes from a SecureRandom.
 */
public class RandomBytes {

    private final SecureRandom random = new SecureRandom();

    public byte[] next(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }
}
