/*
 * Logs like NamedCallback, then calls the next handler's onSuccess or onFailure directly. Those
 * calls therefore run on this callback's thread, not through the next handler's own Looper, and
 * the next handler's onStart and onFinish are never called.
 */
package com.lanviza.library.http;

/**
 * A {@link NamedCallback} that also hands the outcome to another handler, when one is given.
 */
public class RequestCallback extends NamedCallback {
    private final AsyncHttpResponseHandler next;

    public RequestCallback(String name, AsyncHttpResponseHandler next) {
        super(name);
        this.next = next;
    }

    @Override
    public void onSuccess(String content) {
        super.onSuccess(content);
        if (next != null) {
            next.onSuccess(content);
        }
    }

    @Override
    public void onFailure(Throwable error, String content) {
        super.onFailure(error, content);
        if (next != null) {
            next.onFailure(error, content);
        }
    }
}
