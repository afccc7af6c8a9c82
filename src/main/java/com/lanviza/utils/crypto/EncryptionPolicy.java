/*
 * Holds two switches, data and location encryption, shared between the encryptor and the code that
 * changes them at run time.
 */
package com.lanviza.utils.crypto;

/**
 * What is encrypted once a public key is set. Data (log lines, screenshots) is encrypted unless the
 * app turns it off with setEncryptionPolicy.
 */
public class EncryptionPolicy {

    /**
     * volatile, so a change made on one thread is seen by threads reading the flags without
     * locking.
     */
    private volatile boolean encryptData;
    private volatile boolean encryptLocation;

    public EncryptionPolicy(boolean encryptData, boolean encryptLocation) {
        this.encryptData = encryptData;
        this.encryptLocation = encryptLocation;
    }

    public void setEncryptData(boolean encryptData) {
        this.encryptData = encryptData;
    }

    public void setEncryptLocation(boolean encryptLocation) {
        this.encryptLocation = encryptLocation;
    }

    public boolean isEncryptData() {
        return encryptData;
    }

    /**
     * Screenshots are data: they go to the encrypted upload while data is encrypted.
     */
    public boolean isEnabled() {
        // Reads the same flag as isEncryptData, so the two always agree.
        return encryptData;
    }
}
