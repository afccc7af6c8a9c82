/*
 * Adds nothing to RestClient; the constructor hands the endpoint to it.
 */
package com.lanviza.network.sender;

import com.lanviza.library.net.RestClient;

/**
 * The session's client for its events endpoint: a {@link RestClient}.
 */
public class EventSender extends RestClient {

    public EventSender(String endpoint) {
        super(endpoint);
    }
}
