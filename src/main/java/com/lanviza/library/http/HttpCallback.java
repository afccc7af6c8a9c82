/*
 * Adds an onComplete hook. It runs straight after onFinish and on the same thread, because
 * dispatch calls it after the FINISH case has been handled.
 */
package com.lanviza.library.http;

/**
 * The engine's name for {@link AsyncHttpResponseHandler}. Its users hook the end of a request
 * either through onFinish or through onComplete, so both fire, onFinish first.
 */
public class HttpCallback extends AsyncHttpResponseHandler {

    public void onComplete() {
    }

    @Override
    void dispatch(int what, Object[] args) {
        super.dispatch(what, args);
        if (what == FINISH) {
            onComplete();
        }
    }
}
