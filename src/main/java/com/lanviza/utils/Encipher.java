/*
 * One encryption in two output forms: encrypt returns bytes and encrypt64 returns Base64 text, and
 * both throw GeneralSecurityException when the cipher fails.
 */
package com.lanviza.utils;

import java.security.GeneralSecurityException;

/**
 * Encrypts session data with the keys that setPublicKey draws. encrypt gives raw bytes (screenshot
 * uploads), encrypt64 gives Base64 text (encrypted log lines).
 */
public interface Encipher {

    byte[] encrypt(byte[] data) throws GeneralSecurityException;

    String encrypt64(byte[] data) throws GeneralSecurityException;
}
