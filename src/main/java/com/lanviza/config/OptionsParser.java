/*
 * Builds an Options from the service's token list: parse runs each trimmed token through apply in
 * order, so a later token overrides an earlier one for the same field. applyDeveloperOptions then
 * applies the DeveloperOptions values to the same object. apply sends bare names to setFlag, which
 * switches the matching field on, and turns name=value pairs into typed settings, with toMillis
 * converting lengths to milliseconds. A token that fails to convert is logged and skipped, leaving
 * that field as it was. The parser's only state is its DeveloperOptions, so one instance can parse
 * any number of token lists.
 */
package com.lanviza.config;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import com.lanviza.Config;
import com.lanviza.DeveloperOptions;
import com.lanviza.utils.Strings;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Turns the service's option tokens (the Strings.OPTION_* names, some as name=value) into
 * Options, then applies the developer's overrides, which win. No tokens give the defaults.
 */
public class OptionsParser {

    /**
     * Read again on every parse, never copied at construction.
     */
    private final DeveloperOptions developerOptions;

    /**
     * LanviZaImpl's form; parsing needs no context.
     */
    public OptionsParser(Context context, DeveloperOptions developerOptions) {
        this(developerOptions);
    }

    /**
     * SessionEngine passes its SdkConfig.
     */
    public OptionsParser(DeveloperOptions developerOptions) {
        this.developerOptions = developerOptions;
    }

    public Options parse(String[] tokens) {
        // Same as parseSessionOptions; every call returns a new Options.
        return parseSessionOptions(tokens);
    }

    public Options parseSessionOptions(String[] tokens) {
        // A new OptionsImpl per call, starting from its defaults, so separate parses share
        // nothing.
        OptionsImpl options = new OptionsImpl();
        for (String token : tokens) {
            // Trimmed here so surrounding spaces never reach the exact-match checks in apply and
            // setFlag.
            apply(options, token.trim());
        }
        // Must stay after the loop: if it ran first, service tokens would overwrite the
        // developer's values.
        applyDeveloperOptions(options);
        return options;
    }

    /**
     * The developer's values for interval, quality and length are stored as whole tokens, e.g.
     * "session-length=2m"; metrics as comma-separated names.
     */
    private void applyDeveloperOptions(OptionsImpl options) {
        // Only these three keys hold whole option values; each goes through apply, so it gets the
        // same conversions and the same error handling as a service token.
        for (String key : new String[] {Strings.OPTION_VIDEO_QUALITY, Strings.OPTION_SCREENSHOT_INTERVAL, Strings.OPTION_SESSION_LENGTH}) {
            String value = developerOptions.get(key);
            if (value != null) {
                // A bare value gets its key as a prefix, so "2m" stored under the length key
                // becomes "key=2m"; a value that already starts with "key=" is passed unchanged.
                apply(options, value.startsWith(key + "=") ? value : key + "=" + value);
            }
        }
        // Each comma-separated name goes to setFlag, which trims it before matching.
        for (String metric : developerOptions.get(Strings.OPTION_ENABLED_METRICS, "").split(",")) {
            setFlag(options, metric, true);
        }
        // Disabled names are applied after enabled ones, so a metric listed in both ends up off.
        for (String metric : developerOptions.get(Strings.OPTION_DISABLED_METRICS, "").split(",")) {
            setFlag(options, metric, false);
        }
        // A null result keeps the Wi-Fi-only setting the tokens gave; true or false replaces it.
        Boolean videoOnlyWifi = developerOptions.isTrue(Strings.OPTION_VIDEO_ONLY_WIFI, null);
        if (videoOnlyWifi != null) {
            options.setVideoOnlyWifiEnabled(videoOnlyWifi);
        }
        // Runs after the metric lists, so it turns video off even when an enabled-metrics entry
        // switched it on; false here leaves video as it was.
        if (developerOptions.isTrue(Strings.OPTION_DISABLE_VIDEO_RECORDING, false)) {
            options.setVideoEnabled(false);
        }
        String feedbackMethods = developerOptions.get(Strings.OPTION_ENABLE_FEEDBACK_FORM);
        if (feedbackMethods != null) {
            // Shake feedback is on only when "shake" is one of the |-separated entries: "shake|x"
            // turns it on and "x" turns it off.
            options.setShakeForFeedbackEnabled(Arrays.asList(feedbackMethods.trim().split("\\|")).contains("shake"));
        }
        // Any stored value switches the setting on; this step never switches it off.
        if (developerOptions.get(Strings.OPTION_IGNORE_AUTO_UPDATE) != null) {
            options.setIgnoreAutoUpdate(true);
        }
    }

    private static void apply(OptionsImpl options, String token) {
        // Checked before looking for '=': this exact token turns on both video and video only on
        // Wi-Fi.
        if (token.equals(Strings.OPTION_VIDEO_ENABLED_IOS)) {
            options.setVideoEnabled(true);
            options.setVideoOnlyWifiEnabled(true);
            return;
        }
        // With no '=', the whole token is a flag name and gets switched on.
        int equals = token.indexOf('=');
        if (equals < 0) {
            setFlag(options, token, true);
            return;
        }
        // Only the first '=' splits the token, so "a=b=c" gives the name "a" and the value "b=c";
        // both parts are trimmed.
        String name = token.substring(0, equals).trim();
        String value = token.substring(equals + 1).trim();
        try {
            switch (name) {
                case Strings.OPTION_SESSION_LENGTH:
                    options.setSessionLengthCap(toMillis(value));
                    break;
                case Strings.OPTION_SCREENSHOT_INTERVAL:
                    // seconds between screenshots
                    options.setScreenshotInterval(Math.round(Float.parseFloat(value) * 1000));
                    break;
                case Strings.OPTION_VIDEO_QUALITY:
                    // Any value other than "high" (90) or "low" (60), including an empty one,
                    // gives 80.
                    options.setJpegQuality(value.equals("high") ? 90 : value.equals("low") ? 60 : 80);
                    break;
                case Strings.OPTION_MAX_SHAKES_ALLOWED:
                    options.setMaxShakesAllowed(Integer.parseInt(value));
                    break;
                case Strings.OPTION_MASKED_REGIONS:
                    // LinkedHashSet keeps first-seen order and drops repeats: "a| |b|a" gives [a,
                    // b].
                    Set<String> selectors = new LinkedHashSet<>();
                    for (String selector : value.split("\\|")) {
                        if (!selector.trim().isEmpty()) {
                            selectors.add(selector.trim());
                        }
                    }
                    options.setMaskedRegions(selectors);
                    break;
                default:
                    // A name with a value that matches none of the cases above goes to setFlag as
                    // if it were bare.
                    setFlag(options, name, true);
            }
        } catch (RuntimeException e) {
            // Catches NumberFormatException from the number parses and the index error toMillis
            // throws on an empty value; the bad token changes nothing and the loop goes on.
            Log.w(Config.TAG, "Ignoring option " + token);
        }
    }

    /**
     * "2m", "90s" or "1h"; a number without a unit is minutes.
     */
    private static long toMillis(String value) {
        // The last character chooses the unit: 's' is seconds, 'h' is hours, anything else is
        // minutes.
        char unit = value.charAt(value.length() - 1);
        long scale = unit == 's' ? DateUtils.SECOND_IN_MILLIS : unit == 'h' ? DateUtils.HOUR_IN_MILLIS : DateUtils.MINUTE_IN_MILLIS;
        // Only a letter is cut off before parsing: "90s" gives 90 × 1000 = 90000, "1.5h" gives 1.5
        // × 3600000 = 5400000, and "5" gives 5 × 60000 = 300000.
        String number = Character.isLetter(unit) ? value.substring(0, value.length() - 1) : value;
        return Math.round(Double.parseDouble(number) * scale);
    }

    /**
     * Unknown names are ignored.
     */
    private static void setFlag(OptionsImpl options, String name, boolean on) {
        // Trimming here lets comma lists with spaces, such as "gps, cpu", still match.
        switch (name.trim()) {
            case Strings.OPTION_CPU: options.setCpuEnabled(on); break;
            case Strings.OPTION_GPS: options.setGpsEnabled(on); break;
            case Strings.OPTION_WIFI: options.setWifiEnabled(on); break;
            case Strings.OPTION_LOGCAT: options.setLogcatEnabled(on); break;
            case Strings.OPTION_NETWORK: options.setNetworkEnabled(on); break;
            case Strings.OPTION_BATTERY: options.setBatteryEnabled(on); break;
            case Strings.OPTION_MEMORY: options.setMemoryEnabled(on); break;
            case Strings.OPTION_MICROPHONE: options.setMicrophoneEnabled(on); break;
            case Strings.OPTION_RECORD_AUDIO: options.setRecordAudioEnabled(on); break;
            case Strings.OPTION_ANONYMOUS: options.setAnonymousEnabled(on); break;
            case Strings.OPTION_PHONE_SIGNAL: options.setPhoneSignalEnabled(on); break;
            case Strings.OPTION_SHAKE_FOR_FEEDBACK: options.setShakeForFeedbackEnabled(on); break;
            case Strings.OPTION_VIDEO_ENABLED: options.setVideoEnabled(on); break;
            case Strings.OPTION_VIDEO_ONLY_WIFI: options.setVideoOnlyWifiEnabled(on); break;
            case Strings.OPTION_DATA_ONLY_WIFI: options.setDataOnlyWifiEnabled(on); break;
            case Strings.OPTION_VIDEO_FRONT_CAMERA: options.setFrontCameraVideoEnabled(on); break;
            case Strings.OPTION_HIDE_USER_INPUT: options.setHideUserInputEnabled(on); break;
            case Strings.OPTION_RECORD_ON_BACKGROUND: options.setRecordOnBackgroundEnabled(on); break;
            case Strings.OPTION_VERIFY_EMAIL: options.setTesterEmailVerifyNeeded(on); break;
            case Strings.OPTION_ANR: options.setAnrEnabled(on); break;
            case Strings.OPTION_USER_INTERACTIONS: options.setUserInteractionsEnabled(on); break;
            case Strings.OPTION_INVALIDATE_ON_SCREENSHOT: options.setInvalidateOnScreenshotEnabled(on); break;
            case Strings.OPTION_INVALIDATE_NATIVESCRIPT: options.setInvalidateNativescriptEnabled(on); break;
            case Strings.OPTION_INVALIDATE_APPBAR: options.setInvalidateAppBarEnabled(on); break;
            case Strings.OPTION_RECORD_VIEW_TREE: options.setRecordViewTree(on); break;
            case Strings.OPTION_RECORD_TEXT_ON_SCREEN: options.setRecordTextOnScreen(on); break;
            case Strings.OPTION_DISABLE_FEEDBACK_FOOTER: options.setFeedbackFooterDisabled(on); break;
            case Strings.OPTION_IGNORE_AUTO_UPDATE: options.setIgnoreAutoUpdate(on); break;
            case Strings.OPTION_RECORDING_INDICATOR: options.setRecordingIndicatorShown(on); break;
            case Strings.OPTION_NETWORK_CONTENT: options.setNetworkContentEnabled(on); break;
            case Strings.OPTION_RESPONSIVENESS: options.setAdditionalSensorEnabled(on); break;
            case Strings.OPTION_KEYBOARD_CAPTURE: options.setKeyboardCaptureEnabled(on); break;
            default:
        }
    }
}
