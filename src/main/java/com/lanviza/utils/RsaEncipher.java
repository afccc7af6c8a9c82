/*
 * Renames RsaEncryptor's members: the key string is parsed once in the constructor, and encrypt64
 * returns the Base64 RSA ciphertext from encryptWithPublicKey.
 */
package com.lanviza.utils;

import com.lanviza.utils.crypto.RsaEncryptor;

import java.security.GeneralSecurityException;

/**
 * LanviZaImpl's name for {@link RsaEncryptor}.
 */
public class RsaEncipher extends RsaEncryptor {

    public RsaEncipher(String publicKey) throws GeneralSecurityException {
        super(publicKey);
    }

    public String encrypt64(byte[] data) throws GeneralSecurityException {
        return encryptWithPublicKey(data);
    }
}
