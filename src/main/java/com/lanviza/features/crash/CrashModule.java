/*
 * Only adapts construction: the engine's Environment is wrapped in a new EnvironmentState for the
 * parent. Keeping the crash-time screen and sending it are inherited unchanged.
 */
package com.lanviza.features.crash;

import com.lanviza.lifecycle.Environment;
import com.lanviza.lifecycle.EnvironmentState;
import com.lanviza.modules.crash.LastScreenshotReporter;

/**
 * The running engine's name for {@link LastScreenshotReporter}: keeps the screen shown at a crash
 * and its view tree, and sends them when the next session starts.
 */
public class CrashModule extends LastScreenshotReporter {

    public CrashModule(Environment environment) {
        super(new EnvironmentState(environment));
    }
}
