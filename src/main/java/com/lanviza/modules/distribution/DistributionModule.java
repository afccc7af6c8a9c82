/*
 * Asks the server whether distribution is enabled for an app token and passes the answer to a
 * listener as a DistributionStatus. The request carries the token, agent version and bundle
 * details read from the state provider. The response is parsed into a private status object that
 * defaults to disabled with no download URL. A network failure or an unparsable reply therefore
 * still reaches the listener, with those defaults.
 */
package com.lanviza.modules.distribution;

import android.text.TextUtils;
import android.util.Log;

import com.lanviza.Config;
import com.lanviza.DistributionStatus;
import com.lanviza.DistributionStatusListener;
import com.lanviza.appState.AppStateProvider;
import com.lanviza.library.http.AsyncHttpResponseHandler;
import com.lanviza.library.http.RequestParams;
import com.lanviza.library.net.RestClient;
import com.lanviza.utils.Strings;

import org.json.JSONObject;

public class DistributionModule {

    private final AppStateProvider stateProvider;
    /**
     * Sends the status request; it is supplied by the caller and not created here.
     */
    private final RestClient client;

    public DistributionModule(AppStateProvider stateProvider, RestClient client) {
        this.stateProvider = stateProvider;
        this.client = client;
    }

    /**
     * Returns without calling the listener if the token is empty or the listener is null. Otherwise
     * the listener is called exactly once, on success, on parse failure or on network failure.
     */
    public void getDistributionStatus(String appToken, final DistributionStatusListener listener) {
        if (TextUtils.isEmpty(appToken)) {
            Log.e(Config.TAG, "App token cannot be null or empty.");
            return;
        }

        if (listener == null) {
            Log.e(Config.TAG, "Listener cannot be null.");
            return;
        }

        RequestParams params = new RequestParams();

        params.put(Strings.TOKEN, appToken);
        params.put(Strings.AGENT_VERSION, Config.BUILD + "-" + Config.SDK_VERSION);
        // The protocol version is sent as the string "2".
        params.put(Strings.VERSION, String.valueOf(2));
        params.put("platform", stateProvider.getPlatform());
        params.put("bundleVersion", stateProvider.getBundleVersion());
        params.put("bundleShortVersion", stateProvider.getBundleShortVersion());
        params.put("bundleIdentifier", stateProvider.getBundleIdentifier());

        client.getDistributionStatus(params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                // Created before parsing so the listener gets an object even if parsing throws
                // partway through.
                DefaultDistributionStatus status = new DefaultDistributionStatus();

                try {
                    JSONObject json = new JSONObject(response);
                    // Only the exact string "enabled" turns the flag on. If "status" is missing,
                    // getString throws, the URL line is skipped, and the result stays disabled.
                    status.setEnabled("enabled".equals(json.getString("status")));
                    // optString returns "" for a missing key, which isAutoUpdateAvailable treats
                    // as no update.
                    status.setAutoUpdateDownloadUrl(json.optString("autoUpdateDownloadUrl"));
                } catch (Throwable e) {
                    Log.e(Config.TAG, "Throwable", e);
                }

                listener.onResponse(status);
            }

            @Override
            public void onFailure(Throwable e, String response) {
                // Any failure gives a status that is disabled with a null URL.
                listener.onResponse(new DefaultDistributionStatus());
            }
        });
    }

    /**
     * Fields start disabled with a null URL; only the success handler changes them, through the
     * package-private setters.
     */
    private static final class DefaultDistributionStatus implements DistributionStatus {
        private boolean isEnabled = false;
        private String autoUpdateDownloadUrl = null;

        @Override
        public boolean isEnabled() {
            return this.isEnabled;
        }

        void setEnabled(boolean enabled) {
            this.isEnabled = enabled;
        }

        @Override
        public boolean isAutoUpdateAvailable() {
            // True only for a non-null, non-empty URL; both null and "" give false.
            return !TextUtils.isEmpty(autoUpdateDownloadUrl);
        }

        @Override
        public String getAutoUpdateDownloadUrl() {
            return autoUpdateDownloadUrl;
        }

        void setAutoUpdateDownloadUrl(String url) {
            autoUpdateDownloadUrl = url;
        }
    }
}
