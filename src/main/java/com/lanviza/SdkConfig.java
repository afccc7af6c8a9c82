/*
 * Adapts DeveloperOptions to the member names SessionEngine calls, each by direct delegation. Only
 * enableVideo does more: it turns a policy name into one or two option writes.
 */
package com.lanviza;

import com.lanviza.utils.Strings;

import java.util.Collections;
import java.util.Map;

/**
 * SessionEngine's name for {@link DeveloperOptions}, with the member names it calls.
 */
public class SdkConfig extends DeveloperOptions {

    public void putAll(Map<String, String> options) {
        setOptions(options);
    }

    public String getString(String key, String defaultValue) {
        return get(key, defaultValue);
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        return isTrue(key, defaultValue);
    }

    public void enableCrashReporter() {
        enableCrashHandler();
    }

    public void disableCrashReporter() {
        disableCrashHandler();
    }

    /**
     * Takes back disableVideo; the policy "wifi" records video on Wi-Fi only, "always" leaves that
     * setting as it is.
     */
    public void enableVideo(String policy) {
        // This is written first, so any policy turns video back on; "wifi" leads to two writes,
        // while "always" or null leads only to this one.
        setOptions(Collections.singletonMap(Strings.OPTION_DISABLE_VIDEO_RECORDING, "false"));
        if ("wifi".equals(policy)) {
            setOptions(Collections.singletonMap(Strings.OPTION_VIDEO_ONLY_WIFI, "true"));
        }
    }
}
