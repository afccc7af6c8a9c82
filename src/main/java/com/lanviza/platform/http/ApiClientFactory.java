/*
 * create narrows its return type to ApiClient, so callers of this class get an ApiClient, and thus
 * an EventSender, without a cast.
 */
package com.lanviza.platform.http;

import com.lanviza.library.net.RestClientFactory;

/**
 * The engine's name for {@link RestClientFactory}.
 */
public class ApiClientFactory extends RestClientFactory {

    @Override
    public ApiClient create(String endpoint) {
        return new ApiClient(endpoint);
    }
}
