/*
 * An abstract base that fixes the endpoint at construction in a public final field. The two
 * abstract methods differ only in that sendEventsToCollector takes the collector as an argument,
 * and both report through the handler they are given.
 */
package com.lanviza.network.api;

import com.lanviza.library.http.AsyncHttpResponseHandler;

/**
 * What the event queue sends batches through: {@link com.lanviza.library.net.RestClient} is the
 * one implementation. collector is the endpoint a batch records it was sent to.
 */
public abstract class Uploader {
    public final String collector;

    protected Uploader(String collector) {
        this.collector = collector;
    }

    public abstract void sendEvents(String build, String token, String json, AsyncHttpResponseHandler callback);

    public abstract void sendEventsToCollector(String build, String token, String collector, String json, AsyncHttpResponseHandler callback);
}
