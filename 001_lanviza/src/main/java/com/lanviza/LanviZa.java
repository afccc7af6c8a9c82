package com.lanviza;

/**
 * The public facade of the SDK.
 */
public class LanviZa {

    /**
     * A log filter for the engine's log capture; the same as {@link com.lanviza.LogEventFilter}.
     */
    public interface LogEventFilter extends com.lanviza.LogEventFilter {
    }
}
