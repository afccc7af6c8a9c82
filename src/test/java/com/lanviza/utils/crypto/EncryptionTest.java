package com.lanviza.utils.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import com.lanviza.utils.common.RandomBytes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * What setPublicKey sends (meta event 28) lets the holder of the private key read what the SDK
 * encrypts.
 */
@RunWith(RobolectricTestRunner.class)
public class EncryptionTest {

    @Test
    public void wrappedKeyAndIvDecryptWithPrivateKeyAndOpenTheData() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        RandomBytes random = new RandomBytes();
        byte[] aesKey = random.next(32);
        byte[] aesIv = random.next(16);

        // as SessionEngine.setPublicKey does
        RsaEncryptor rsa = new RsaEncryptor(Base64.encodeToString(pair.getPublic().getEncoded(), Base64.DEFAULT));
        String wrappedKey = rsa.encryptWithPublicKey(Base64.encodeToString(aesKey, Base64.NO_WRAP).getBytes("UTF-8"));
        String wrappedIv = rsa.encryptWithPublicKey(Base64.encodeToString(aesIv, Base64.NO_WRAP).getBytes("UTF-8"));
        AesEncryptor aes = new AesEncryptor(aesKey, aesIv, false);

        byte[] key = unwrap(pair.getPrivate(), wrappedKey);
        byte[] iv = unwrap(pair.getPrivate(), wrappedIv);
        assertArrayEquals(aesKey, key);
        assertArrayEquals(aesIv, iv);

        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        assertArrayEquals(jpeg, aesDecrypt(key, iv, aes.encrypt(jpeg)));
        String line = aes.encrypt64("secret log line".getBytes("UTF-8"));
        assertEquals("secret log line", new String(aesDecrypt(key, iv, Base64.decode(line, Base64.DEFAULT)), "UTF-8"));
    }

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

    private static byte[] unwrap(PrivateKey privateKey, String wrapped) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, privateKey);
        return Base64.decode(rsa.doFinal(Base64.decode(wrapped, Base64.DEFAULT)), Base64.DEFAULT);
    }

    private static byte[] aesDecrypt(byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return aes.doFinal(data);
    }
}
