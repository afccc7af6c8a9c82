/*
 * Log filter that returns false for known noisy log lines and true for all others. It drops every
 * line from a few tags, System.out lines that equal, end with or contain listed texts, and a few
 * texts under any tag. libc-netbsd lines are dropped only when they start with [getaddrinfo]:.
 * Checks run in order and the first match decides.
 */
package com.lanviza.modules.logs;

import com.lanviza.LanviZa;

public class RedundantLogsFilter implements LanviZa.LogEventFilter {

    private static final String TAG_LIBC = "libc";
    private static final String TAG_DALVIKVM = "dalvikvm";
    private static final String TAG_MEMMALLOC = "memmalloc";
    private static final String TAG_NATIVE_CRYPTO = "NativeCrypto";
    private static final String TAG_LIBC_NETBSD = "libc-netbsd";
    private static final String TAG_SYSTEM_OUT = "System.out";

    private static final String [] systemOutEndsWith = {
        "calls detatch()"
    };

    private static final String [] systemOutContains = {
        "(HTTPLog)-Static: isSBSettingEnabled",
        "(ApacheHTTPLog):isShipBuild",
        "(ApacheHTTPLog):isSBSettingEnabled",
        "(ApacheHTTPLog):getDebugLevel",
        "(ApacheHTTPLog):Smart Bonding Setting is"
    };

    private static final String [] systemOutEquals = {
        "propertyValue:false"
    };

    @Override
    public boolean accept(String level, String tag, String text) {

        // Whole tags dropped regardless of text. tag and text are dereferenced directly, so null
        // for either throws NullPointerException.
        if (tag.equals(TAG_DALVIKVM) ||
            tag.equals(TAG_LIBC) ||
            tag.equals(TAG_MEMMALLOC) ||
            tag.equals(TAG_NATIVE_CRYPTO) ||
            tag.equals("TS_DISCARD_TEST")) {
            /* not helpful */
            return false;
        }

        /* system.out is not helpful */
        if (tag.equals(TAG_SYSTEM_OUT)) {
            // System.out lines matching none of the three lists fall through to the general checks
            // below.
            for (String x : systemOutEquals) {
                if (text.equals(x)) {
                    return false;
                }
            }

            for (String x : systemOutEndsWith) {
                if (text.endsWith(x)) {
                    return false;
                }
            }

            for (String x : systemOutContains) {
                if (text.contains(x)) {
                    return false;
                }
            }
        }

        // These text checks apply under any tag.
        if (text.endsWith("get result from proxy >>")) {
            return false;
        }

        if (text.equals("RegisterTcmMonitor from: org.apache.http.impl.conn.TcmIdleTimerMonitor")) {
            return false;
        }

        if (tag.equals(TAG_LIBC_NETBSD) && text.startsWith("[getaddrinfo]:")) {
            return false;
        }

        return true;
    }
}
