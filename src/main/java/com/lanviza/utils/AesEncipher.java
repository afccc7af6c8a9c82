/*
 * Adds nothing to AesEncryptor; the constructor passes the key, IV and location flag straight
 * through.
 */
package com.lanviza.utils;

import com.lanviza.utils.crypto.AesEncryptor;

/**
 * LanviZaImpl's name for {@link AesEncryptor}.
 */
public class AesEncipher extends AesEncryptor {

    public AesEncipher(byte[] key, byte[] iv, boolean encryptLocation) {
        super(key, iv, encryptLocation);
    }
}
