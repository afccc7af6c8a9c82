/*
 * Declares two abstract posting methods plus default send and sendEncrypted methods that forward
 * to them. Because an HttpCallback is passed where an AsyncHttpResponseHandler is expected,
 * HttpCallback is a subtype of it, and implementations only need to supply the two abstract
 * methods.
 */
package com.lanviza.network.upload;

import com.lanviza.library.http.AsyncHttpResponseHandler;
import com.lanviza.library.http.HttpCallback;

import java.util.Map;

/**
 * Posts screenshot bytes to the session's endpoint: {@link com.lanviza.library.net.RestClient} is
 * the one implementation.
 */
public interface Uploader {

    void addScreenshot(Map<String, String> params, byte[] image, AsyncHttpResponseHandler handler);

    void addEncryptedScreenshot(Map<String, String> params, byte[] image, AsyncHttpResponseHandler handler);

    default void send(Map<String, String> params, byte[] screenshot, HttpCallback callback) {
        addScreenshot(params, screenshot, callback);
    }

    default void sendEncrypted(Map<String, String> params, byte[] encrypted, HttpCallback callback) {
        addEncryptedScreenshot(params, encrypted, callback);
    }
}
