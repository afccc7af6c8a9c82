/*
 * Exposes RandomBytes.next as getBytes, so each call returns count fresh bytes from the inherited
 * SecureRandom.
 */
package com.lanviza.utils;

import com.lanviza.utils.common.RandomBytes;

/**
 * LanviZaImpl's name for {@link RandomBytes}.
 */
public class RandomUtils extends RandomBytes {

    public byte[] getBytes(int count) {
        return next(count);
    }
}
