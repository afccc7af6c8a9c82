/*
 * Adds getPolicy to the base encryptor contract and routes the base getSettings to it, so
 * implementations supply the policy in one place.
 */
package com.lanviza.utils.crypto;

/**
 * The engine's encryptor. Its policy is what setEncryptionPolicy changes; null when no valid key
 * was set. The settings screenshots read are the same policy.
 */
public interface Encryptor extends com.lanviza.util.crypto.Encryptor {

    EncryptionPolicy getPolicy();

    @Override
    default EncryptionPolicy getSettings() {
        return getPolicy();
    }
}
