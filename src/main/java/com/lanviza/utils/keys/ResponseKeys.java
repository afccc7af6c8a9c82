package com.lanviza.utils.keys;

import com.lanviza.utils.Strings;

/**
 * Keys the engine reads from a session-start response.
 */
public class ResponseKeys {

    /** The redirect endpoint of a 122 response. */
    public static final String ENDPOINT = Strings.LANVIZA_REDIRECT_URL;

    /** The redirect's expiration date (yyyy-MM-dd), stored with the endpoint. */
    public static final String REDIRECT_EXPIRATION = Strings.LANVIZA_REDIRECT_EXPIRATION;
}
