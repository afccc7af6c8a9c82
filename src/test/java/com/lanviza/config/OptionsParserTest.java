/*
 * Feeds comma-split option strings to OptionsParser and checks the Options it returns. The parser
 * built from a context and DeveloperOptions reads session options, and the one built from an
 * SdkConfig reads plain tokens. In both, developer or config calls override what the string says.
 * An empty token list must give the same settings as a fresh OptionsImpl.
 */
package com.lanviza.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanviza.DeveloperOptions;
import com.lanviza.SdkConfig;
import com.lanviza.engine.SessionInfo;
import com.lanviza.testing.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The service's option string, split on "," as both engines do, becomes the settings they read.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionsParserTest {

    /**
     * Splits exactly as the engines do, so any spaces around commas stay in the tokens the parser
     * gets.
     */
    private static Options parse(DeveloperOptions developer, String options) {
        return new OptionsParser(RuntimeEnvironment.getApplication(), developer).parseSessionOptions(options.split(","));
    }

    @Test
    public void serverTokensBecomeSettings() {
        // The space before screenshot-interval and the unknown no-such-option token must not stop
        // the other tokens from taking effect.
        Options options = parse(new DeveloperOptions(), "video, screenshot-interval=0.5,session-length=2m,video-quality=low,data-only-wifi,cpu,shake,no-such-option");

        assertTrue(options.isVideoEnabled());
        // 0.5 seconds becomes 500 milliseconds.
        assertEquals(500, options.getScreenshotInterval());
        // "2m" is 2 × 60 × 1000 = 120000 milliseconds.
        assertEquals(120000, options.getMaxSessionLength());
        // The "low" quality level comes out as 60.
        assertEquals(60, options.getVideoQuality());
        assertTrue(options.isWifiOnly());
        assertTrue(options.isCpuEnabled());
        assertTrue(options.isShakeFeedbackEnabled());
        // Settings whose token is absent stay off; logcat is never named here.
        assertFalse(options.isLogcatEnabled());

        // A "=wifi" value on video both turns it on and limits it to Wi-Fi.
        Options wifiVideo = parse(new DeveloperOptions(), "video=wifi,session-length=90s");
        assertTrue(wifiVideo.isVideoEnabled() && wifiVideo.isVideoOnlyWifiEnabled());
        // "90s" is 90 × 1000 = 90000 milliseconds.
        assertEquals(90000, wifiVideo.getSessionLengthCap());
    }

    @Test
    public void settingTokensTurnOnTheDotContentResponsivenessKeyboardAndMaskedSelectors() {
        // A masked-regions token with no value yields no selectors. Leaving out the four setting
        // tokens leaves all of them off.
        Options none = parse(new DeveloperOptions(), "video,masked-regions");
        assertFalse(none.showsRecordingIndicator() || none.isNetworkContentEnabled() || none.isAdditionalSensorEnabled() || none.isKeyboardCaptureEnabled());
        assertTrue(none.getMaskedRegions().isEmpty());

        // The selector list is split on "|", each part is trimmed, and the empty piece after the
        // trailing bar is dropped, which leaves two selectors.
        Options options = parse(new DeveloperOptions(), "recording-indicator,network-content,responsiveness,keyboard-capture,masked-regions=.card | #pin input[type=password]|");
        assertTrue(options.showsRecordingIndicator() && options.isNetworkContentEnabled() && options.isAdditionalSensorEnabled() && options.isKeyboardCaptureEnabled());
        // Copying into an ArrayList lets order-sensitive List equality compare whatever collection
        // type is returned.
        assertEquals(List.of(".card", "#pin input[type=password]"), new ArrayList<>(options.getMaskedRegions()));
    }

    @Test
    public void theServiceStartResponseGivesTheEngineItsSettings() throws Exception {
        SessionInfo info = new SessionInfo(RuntimeEnvironment.getApplication(), StubServer.startSession(), StubServer.get().endpoint());
        // The stub server's start response carries options that must turn shake feedback on when
        // they go through the SdkConfig parser.
        Options options = new OptionsParser(new SdkConfig()).parse(info.getOptions().split(","));
        assertTrue(options.isShakeFeedbackEnabled());
    }

    @Test
    public void noTokensGiveTheDefaults() {
        Options options = new OptionsParser(new SdkConfig()).parse(new String[0]);
        // Defaults are compared through toString, so only what toString prints is checked.
        assertEquals(new OptionsImpl().toString(), options.toString());
    }

    @Test
    public void developerOverridesWinEvenUnderADecimalCommaLocale() {
        // German formats decimals with a comma; the developer's float settings must still come
        // through unchanged.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            DeveloperOptions developer = new DeveloperOptions();
            developer.enableVideo("wifi", "high", 0.5f);
            // Disabling after enabling turns video off but keeps the Wi-Fi-only choice that
            // enableVideo made.
            developer.disableVideo();
            developer.enableMetric("logcat");
            developer.enableMetric("gps");
            developer.disableMetric("cpu");
            developer.setMaxSessionLength(300);
            developer.disableFeedbackForm();

            // Each token here is contradicted by a developer call above, and disableFeedbackForm
            // cancels shake.
            Options options = parse(developer, "video,cpu,shake,screenshot-interval=1.0,session-length=2m,video-quality=low");

            assertFalse(options.isVideoEnabled());
            assertTrue(options.isVideoOnlyWifiEnabled());
            // The developer's "high" gives 90, ahead of the server's "low".
            assertEquals(90, options.getJpegQuality());
            // This is not the 1000 that the server's 1.0 would give under the first test's rule;
            // the developer's 0.5f wins.
            assertEquals(2000, options.getScreenshotInterval());
            // The developer's 300 is read as seconds, 300000 ms, and wins over the server's 2m.
            assertEquals(300000, options.getMaxSessionLength());
            assertTrue(options.isLogcatEnabled() && options.isGpsEnabled());
            assertFalse(options.isCpuEnabled());
            assertFalse(options.isShakeForFeedbackEnabled());
        } finally {
            // Restores the locale so later tests in the same JVM are not affected.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void sdkConfigOverridesReachThe002Parser() {
        SdkConfig config = new SdkConfig();
        config.disableVideo();
        // The later call wins, so video ends up on and Wi-Fi-only.
        config.enableVideo("wifi");
        config.disableMetric("logcat");

        // Logcat is in the string, yet the config's disableMetric keeps it off.
        Options options = new OptionsParser(config).parse("video,logcat".split(","));

        assertTrue(options.isVideoEnabled());
        assertTrue(options.isVideoOnlyWifiEnabled());
        assertFalse(options.isLogcatEnabled());
    }
}
