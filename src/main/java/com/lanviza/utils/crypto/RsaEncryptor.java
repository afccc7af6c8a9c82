/*
 * Parses an RSA public key once and encrypts small payloads with it.
 */
package com.lanviza.utils.crypto;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Wraps the AES key and IV with the app's RSA public key, given as Base64 of its X.509 encoding
 * (a PEM text with its BEGIN/END lines works too). A key that is not one throws: the engine then
 * falls back to {@link NoEncryptor}.
 */
public class RsaEncryptor {

    private final PublicKey publicKey;

    public RsaEncryptor(String publicKey) throws GeneralSecurityException {
        // The regex removes armor lines such as a PEM text's BEGIN and END markers, leaving only
        // the Base64 body to decode.
        byte[] encoded = Base64.decode(publicKey.replaceAll("-----[A-Z ]+-----", ""), Base64.DEFAULT);
        // Bytes that are not an X.509 key make generatePublic throw a GeneralSecurityException
        // subclass, which the constructor passes on; malformed Base64 instead throws
        // IllegalArgumentException from decode.
        this.publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
    }

    /**
     * RSA/ECB/PKCS1Padding, returned as Base64 without line breaks.
     */
    public String encryptWithPublicKey(byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // PKCS#1 v1.5 limits one call's input to the key size in bytes minus 11; for a 2048-bit
        // key that is 245 bytes, room for a 32-byte key plus a 16-byte IV.
        return Base64.encodeToString(cipher.doFinal(data), Base64.NO_WRAP);
    }
}
