/*
 * Maps the engine's constant names to parameter names on the wire; several differ from their
 * constant's name, such as C_TIMESTAMP sending endTime and C_DURATION sending timestamp.
 */
package com.lanviza.utils.keys;

import com.lanviza.utils.Strings;

/**
 * Request parameter names of the engine, the same the other modules send.
 */
public class ApiParams {

    public static final String C_SESSION_TOKEN = "sessionToken";

    /** The end time (epoch ms) sent when a previous session is closed. */
    public static final String C_TIMESTAMP = "endTime";

    /** The feedback text. */
    public static final String C_FEEDBACK = "text";

    /** Seconds since the session started, sent with feedback. */
    public static final String C_DURATION = "timestamp";

    /** The user's attributes as JSON. */
    public static final String C_USER = "sessionAttributes";

    public static final String C_SCREENSHOT = "screenshot";

    /**
     * Shares the app-token key with Strings.TOKEN, so the two always agree.
     */
    public static final String C_APP_TOKEN = Strings.TOKEN;
}
