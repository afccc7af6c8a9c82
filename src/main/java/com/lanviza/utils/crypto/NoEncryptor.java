/*
 * Encryptor with no key behind it: both encrypt methods throw an unchecked IllegalStateException
 * with the same message.
 */
package com.lanviza.utils.crypto;

/**
 * Stands in after an invalid public key (the engine then queues meta event 29). Encryption was asked
 * for, so nothing is let through in plain: it has no policy and refuses to encrypt.
 */
public class NoEncryptor implements Encryptor {

    @Override
    public EncryptionPolicy getPolicy() {
        // Through Encryptor's default getSettings, this null is also what getSettings returns.
        return null;
    }

    @Override
    public byte[] encrypt(byte[] data) {
        throw new IllegalStateException("No valid public key: nothing can be encrypted");
    }

    @Override
    public String encrypt64(byte[] data) {
        throw new IllegalStateException("No valid public key: nothing can be encrypted");
    }
}
