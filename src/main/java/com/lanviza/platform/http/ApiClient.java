/*
 * Passes the endpoint through EventSender to RestClient and adds nothing, so an ApiClient can be
 * used wherever an EventSender is taken.
 */
package com.lanviza.platform.http;

import com.lanviza.network.sender.EventSender;

/**
 * The engine's name for {@link com.lanviza.library.net.RestClient}. The same factory makes the
 * app-server client and the session's event sender, so it is an EventSender.
 */
public class ApiClient extends EventSender {

    public ApiClient(String endpoint) {
        super(endpoint);
    }
}
