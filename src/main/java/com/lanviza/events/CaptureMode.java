/*
 * Lets the provider record what drew a capture and mark its end; CaptureSession implements both.
 */
package com.lanviza.events;

/**
 * The name the external screenshot provider uses for a {@link CaptureSession}.
 */
public interface CaptureMode {

    /**
     * What produced a capture's bitmap.
     */
    enum Provider {
        VIEWS,
        UNITY,
        EXTERNAL
    }

    void setProvider(Provider provider);

    void end();
}
