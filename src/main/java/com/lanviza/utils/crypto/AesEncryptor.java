/*
 * Encrypts data with one fixed AES key and IV, and hands out the policy object that governs what
 * gets encrypted.
 */
package com.lanviza.utils.crypto;

import android.util.Base64;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with the key (32 bytes: AES-256) and IV (16 bytes) that setPublicKey draws
 * and sends, RSA-wrapped, in meta event 28. Every message uses that key and IV, so the service
 * decrypts each one with what event 28 carried.
 */
public class AesEncryptor implements Encryptor {

    private final SecretKeySpec key;
    private final IvParameterSpec iv;
    private final EncryptionPolicy policy;

    /**
     * @param encryptLocation the policy's initial location setting; data starts encrypted
     */
    public AesEncryptor(byte[] key, byte[] iv, boolean encryptLocation) {
        this.key = new SecretKeySpec(key, "AES");
        this.iv = new IvParameterSpec(iv);
        // Data encryption always starts on and only the location flag comes from the caller; both
        // stay changeable through this one shared policy object.
        this.policy = new EncryptionPolicy(true, encryptLocation);
    }

    @Override
    public EncryptionPolicy getPolicy() {
        return policy;
    }

    @Override
    public byte[] encrypt(byte[] data) {
        try {
            // A new Cipher is made on each call, since a Cipher carries state between init and
            // doFinal.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            // Checked crypto failures surface as an unchecked IllegalStateException that wraps the
            // cause.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String encrypt64(byte[] data) {
        // NO_WRAP keeps the text on one line; for example, 16 plaintext bytes pad to 32 ciphertext
        // bytes, which give 44 Base64 characters.
        return Base64.encodeToString(encrypt(data), Base64.NO_WRAP);
    }
}
