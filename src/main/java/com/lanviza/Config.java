/*
 * Holds the SDK's log tags, build identifier and version, and derives the HTTP user agent string
 * from the build identifier.
 */
package com.lanviza;

public class Config {

    public static String TAG = "TESTFAIRYSDK";
    public static String TEST_TAG = "SDK-TEST";
    public static String DEBUG_TAG = "SDK-DEBUG";
    /**
     * Copies TAG's value when the class initialises, so reassigning TAG later leaves LOG_TAG
     * unchanged.
     */
    public static String LOG_TAG = TAG;

    /**
     * Build string
     */
    public static final String BUILD = "20190731-8b42637";

    /**
     * HTTP user agent string
     */
    public static final String HTTP_USER_AGENT = "LanviZa-Agent-" + Config.BUILD;

    /**
     * SDK (this package) version
     */
    public static final String SDK_VERSION = "1.9.12";
}
