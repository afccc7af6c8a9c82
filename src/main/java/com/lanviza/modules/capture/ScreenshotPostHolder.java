/*
 * Bundles the request parameters, JPEG-encoded screenshot bytes and response handler for one
 * screenshot post; the fields are final, but the map and array stay mutable.
 */
package com.lanviza.modules.capture;

import com.lanviza.library.http.AsyncHttpResponseHandler;

import java.util.Map;

public class ScreenshotPostHolder {

    public final Map<String, String> params;
    public final byte[] jpegByteArray;
    public final AsyncHttpResponseHandler screenshotResponseHandler;

    public ScreenshotPostHolder(Map<String, String> params, byte[] jpegByteArray, AsyncHttpResponseHandler screenshotResponseHandler) {
        this.params = params;
        this.jpegByteArray = jpegByteArray;
        this.screenshotResponseHandler = screenshotResponseHandler;
    }
}
