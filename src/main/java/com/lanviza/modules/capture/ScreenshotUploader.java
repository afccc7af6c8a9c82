/*
 * Wraps one screenshot and its request parameters so it can be sent, and later resent, through an
 * Uploader. Each send or resend checks the encryptor's settings at the moment of the call.
 * Encrypted bytes are cached, so a resend reuses them instead of encrypting again. Retries are
 * counted inside the params map under "retry": resend updates it and getRetryCount reads it.
 */
package com.lanviza.modules.capture;

import android.util.Log;

import com.lanviza.Config;
import com.lanviza.events.CaptureSession;
import com.lanviza.library.http.HttpCallback;
import com.lanviza.network.upload.Uploader;
import com.lanviza.util.crypto.Encryptor;

import java.util.Map;

/**
 * Holds a screenshot together with its request parameters and sends it through an
 * {@link Uploader}, encrypted when encryption is enabled.
 */
public class ScreenshotUploader {
    private final Map<String, String> params;

    private final HttpCallback callback;

    private final byte[] screenshot;
    private final CaptureSession session;
    private final Uploader sender;
    private final Encryptor encryptor;
    /**
     * Set in the constructor and again after each send(); resend() leaves it unchanged.
     */
    private long lastSentTime;
    /**
     * Null until an encrypted send or resend; once set, later resends reuse it.
     */
    private byte[] encryptedBytes;

    public ScreenshotUploader(Uploader sender, Map<String, String> parameters, byte[] screenshot, Encryptor encryptor, CaptureSession session, HttpCallback callback) {
        this.lastSentTime = System.currentTimeMillis();
        this.params = parameters;
        this.screenshot = screenshot;

        this.callback = callback;
        this.sender = sender;

        this.encryptor = encryptor;
        this.session = session;
    }

    private void setEncryptedBytes(byte[] b) {
        this.encryptedBytes = b;
    }

    private byte[] getEncryptedBytes() {
        return encryptedBytes;
    }


    /**
     * Sends out the screenshot, encrypting it first when encryption is enabled.
     */
    public void send() {
        if (encryptor != null && encryptor.getSettings().isEnabled()) {
            Log.v(Config.TAG, "Sending out encrypted screenshot of " + screenshot.length + " bytes");

            byte[] data = encryptor.encrypt(screenshot);

            Log.v(Config.TAG, "Encrypted array is " + data.length + " bytes");
            setEncryptedBytes(data);
            // Only the encrypted path marks the session; the plain path leaves it untouched.
            session.markEncrypted();
            sender.sendEncrypted(params, data, callback);
        } else {
            sender.send(params, screenshot, callback);
        }

        lastSentTime = System.currentTimeMillis();
    }

    public void resend() {
        Log.d(Config.TAG, "Resending previous screenshot");

        // The counter is stored in params, so it goes out with the request: the first resend
        // writes "1", and a second turns "1" into "2".
        if (!params.containsKey("retry")) {
            params.put("retry", "1");
        } else {
            Integer retry = Integer.parseInt(params.get("retry"));
            retry++;

            params.put("retry", retry.toString());
        }

        // Resends the bytes from the last encrypted send(), encrypted now when that send went out
        // plain.
        if (encryptor != null && encryptor.getSettings().isEnabled()) {
            if (getEncryptedBytes() == null) {
                setEncryptedBytes(encryptor.encrypt(screenshot));
            }
            sender.sendEncrypted(params, getEncryptedBytes(), callback);
        } else {
            sender.send(params, screenshot, callback);
        }
    }

    public long getLastSentTime() {
        return this.lastSentTime;
    }

    public int getRetryCount() {
        // With no "retry" key, resend() has not run yet, so the count is 0.
        if (!params.containsKey("retry")) {
            return 0;
        }

        return Integer.parseInt(params.get("retry"));
    }
}
