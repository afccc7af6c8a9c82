/*
 * Listens for session starts. When the app client exists, it posts the session token and five
 * build fields read from the state provider. A session start without a client sends nothing. The
 * reply body is not read, and failures are only logged.
 */
package com.lanviza.modules.buildInfoReporter;

import android.content.Context;
import android.util.Log;

import com.lanviza.Config;
import com.lanviza.appState.AppStateProvider;
import com.lanviza.appState.LifecycleCallbacks;
import com.lanviza.library.http.AsyncHttpResponseHandler;
import com.lanviza.library.http.RequestParams;
import com.lanviza.library.net.RestClient;

import org.json.JSONObject;

/**
 * Reports the app's build (platform, version code and name, label, package) to the app endpoint
 * once for each session that starts.
 */
public class BuildInfoReporter extends LifecycleCallbacks {
    private final AppStateProvider stateProvider;

    public BuildInfoReporter(AppStateProvider stateProvider) {
        this.stateProvider = stateProvider;
    }

    @Override
    public void onSessionStarted(Context context, JSONObject response) {
        RestClient client = stateProvider.getAppClient();
        if (client == null) {
            return;
        }
        RequestParams params = new RequestParams();
        // The token comes from the provider's session as it stands when the session-start callback
        // arrives.
        params.put("sessionToken", stateProvider.session().getToken());
        params.put("platform", stateProvider.getPlatform());
        params.put("bundleVersion", stateProvider.getBundleVersion());
        params.put("bundleShortVersion", stateProvider.getBundleShortVersion());
        params.put("bundleDisplayName", stateProvider.getBundleDisplayName());
        params.put("bundleIdentifier", stateProvider.getBundleIdentifier());
        // The handler captures this thread's Looper here, so when this thread has one, the failure
        // log runs on it.
        client.addBuildInfo(params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(Throwable error, String content) {
                Log.e(Config.TAG, "Failed to send build info", error);
            }
        });
    }
}
