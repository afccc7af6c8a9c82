/*
 * Wraps the engine's Environment in an EnvironmentState and passes it, with the API client, to the
 * parent. check forwards the app token and listener unchanged to getDistributionStatus and adds no
 * state or checks.
 */
package com.lanviza.features.distribution;

import com.lanviza.DistributionStatusListener;
import com.lanviza.lifecycle.Environment;
import com.lanviza.lifecycle.EnvironmentState;
import com.lanviza.modules.distribution.DistributionModule;
import com.lanviza.platform.http.ApiClient;

/**
 * SessionEngine's name for {@link DistributionModule}, reading the app's identity from the engine.
 */
public class DistributionChecker extends DistributionModule {

    public DistributionChecker(Environment environment, ApiClient client) {
        super(new EnvironmentState(environment), client);
    }

    public void check(String appToken, DistributionStatusListener listener) {
        getDistributionStatus(appToken, listener);
    }
}
