/*
 * Only adapts construction by wrapping the engine's Environment in a new EnvironmentState. All
 * reporting is inherited from LogThrowable unchanged.
 */
package com.lanviza.features.general;

import com.lanviza.lifecycle.Environment;
import com.lanviza.lifecycle.EnvironmentState;
import com.lanviza.modules.logThrowable.LogThrowable;

/**
 * SessionEngine's name for {@link LogThrowable}: the throwables and messages the app reports.
 */
public class GeneralModule extends LogThrowable {

    public GeneralModule(Environment environment) {
        super(new EnvironmentState(environment));
    }
}
