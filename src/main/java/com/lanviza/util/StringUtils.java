/*
 * Routes the engine's two text-cleaning entry points to the inherited clean() and re-exports the
 * saved redirect keys under EndpointKeys.
 */
package com.lanviza.util;

import com.lanviza.utils.Strings;

/**
 * The engine's name for {@link Strings}: its constants, and clean() under the names the engine
 * calls.
 */
public class StringUtils extends Strings {

    /**
     * Gives the same result as forLogging, since both just return clean(string).
     */
    public static String sanitize(String string) {
        return clean(string);
    }

    public static String forLogging(String string) {
        return clean(string);
    }

    /**
     * Keys of the saved redirect in the "lanviza.endpoint" preferences.
     */
    public static class EndpointKeys {
        /**
         * Aliases of the inherited Strings constants, so code using either name reads and writes
         * the same preference entries.
         */
        public static final String ENDPOINT = LANVIZA_REDIRECT_URL_KEY;
        public static final String EXPIRATION_DATE = LANVIZA_REDIRECT_EXPIRATION_KEY;
    }
}
