/*
 * Only adapts construction: the engine's Environment is wrapped in a new EnvironmentState, and all
 * build-info behaviour is inherited.
 */
package com.lanviza.features.extras;

import com.lanviza.lifecycle.Environment;
import com.lanviza.lifecycle.EnvironmentState;
import com.lanviza.modules.buildInfoReporter.BuildInfoReporter;

/**
 * SessionEngine's name for {@link BuildInfoReporter}.
 */
public class ExtrasModule extends BuildInfoReporter {

    public ExtrasModule(Environment environment) {
        super(new EnvironmentState(environment));
    }
}
