/*
 * Narrows Encipher for screenshot code: encrypt drops the checked GeneralSecurityException, so
 * implementations handle cipher failures themselves, and getSettings exposes the EncryptionPolicy.
 */
package com.lanviza.util.crypto;

import com.lanviza.utils.Encipher;
import com.lanviza.utils.crypto.EncryptionPolicy;

/**
 * The screenshot side of an {@link Encipher}: encrypt throws no checked exception, and the settings
 * tell whether data is encrypted at the moment of sending.
 */
public interface Encryptor extends Encipher {

    @Override
    byte[] encrypt(byte[] data);

    EncryptionPolicy getSettings();
}
