/*
 * Only adapts construction: the engine's Environment is wrapped in a new EnvironmentState, and
 * battery logging is inherited from BatteryLogger unchanged.
 */
package com.lanviza.features.monitors;

import com.lanviza.lifecycle.Environment;
import com.lanviza.lifecycle.EnvironmentState;
import com.lanviza.modules.sensors.BatteryLogger;

/**
 * The battery monitor as SessionEngine registers it, reading the engine's state through its
 * Environment.
 */
public class MonitorModule extends BatteryLogger {

    public MonitorModule(Environment environment) {
        super(new EnvironmentState(environment));
    }
}
