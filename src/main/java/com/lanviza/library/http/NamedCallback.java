/*
 * Logs each request's result under a name given by the caller, and does nothing else. The failure
 * line shows the exception's message, or the response body when no exception was passed.
 */
package com.lanviza.library.http;

import android.util.Log;

import com.lanviza.Config;

/**
 * A callback for requests whose answer is not needed: it only logs the outcome under the
 * request's name.
 */
public class NamedCallback extends HttpCallback {
    private final String name;

    public NamedCallback(String name) {
        this.name = name;
    }

    @Override
    public void onSuccess(String content) {
        Log.d(Config.TAG, name + " succeeded");
    }

    @Override
    public void onFailure(Throwable error, String content) {
        Log.w(Config.TAG, name + " failed: " + (error != null ? error.getMessage() : content));
    }
}
