package com.lanviza.utils.crypto;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanviza.utils.common.RandomBytes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.GeneralSecurityException;

/**
 * The encryption policy's switch and the refusals after an invalid public key. (That the key of
 * meta event 28 opens the screens and log lines is tested through the engine in ScreenshotTaskTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class EncryptionTest {

    @Test
    public void policyDecidesWhetherScreenshotsAreEncrypted() {
        Encryptor aes = new AesEncryptor(new RandomBytes().next(32), new RandomBytes().next(16), false);
        assertTrue(aes.getSettings().isEnabled());
        aes.getPolicy().setEncryptData(false);
        assertFalse(aes.getSettings().isEnabled());
    }

    @Test
    public void invalidPublicKeyThrowsAndTheFallbackLetsNothingThrough() {
        try {
            new RsaEncryptor("not a key");
            fail();
        } catch (GeneralSecurityException | IllegalArgumentException expected) {
        }
        NoEncryptor none = new NoEncryptor();
        assertNull(none.getPolicy());
        try {
            none.encrypt64("plain".getBytes());
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
