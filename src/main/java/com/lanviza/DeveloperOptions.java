/*
 * Holds developer settings as string key/value pairs, with typed setters that check their input
 * and encode it into entries such as "screenshot-interval=2.0" or a list of metric names split on
 * commas. Setters log through Android's Log and keep the current entry when an argument is
 * rejected. Readers such as get, isTrue and the metric checks look up the same map. Later calls
 * overwrite earlier ones for the same key.
 */
package com.lanviza;

import android.text.TextUtils;
import android.util.Log;

import com.lanviza.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DeveloperOptions {

	private static final List<String> SUPPORTED_VIDEO_POLICY = Arrays.asList("always", "wifi");
	private static final List<String> SUPPORTED_VIDEO_QUALITY = Arrays.asList("high", "medium", "low");
	public static final List<String> SUPPORTED_METRICS = Arrays.asList("logcat", "cpu", "gps", "wifi", "battery", "network", "memory", "phone-signal", "mic");

	/**
	 * The single store that every setter writes to and every getter reads from; values are always
	 * strings, even for flags.
	 */
	private final Map<String, String> options = new HashMap<String, String>();

	/**
	 * Merges into the existing entries without clearing them, so a supplied key replaces an
	 * earlier one and other keys stay; a null map is ignored.
	 */
	public void setOptions(final Map<String, String> options) {
		if (null != options) {
			this.options.putAll(options);
		}
	}

	public Boolean isTrue(final String key, final Boolean defaultValue) {
		return isTrue(options, key, defaultValue);
	}

	public String get(final String key, final String defaultValue) {
		final String value = this.options.get(key);
		return null == value ? defaultValue : value;
	}

	/**
	 * Matching ignores case: "YES" gives true and "No" gives false. Any other text, such as "1" or
	 * "on", falls through to defaultValue, the same as a missing key.
	 */
	private static Boolean isTrue(final Map<String, String> map, final String key, final Boolean defaultValue) {
		if (null == map) {
			return defaultValue;
		} else {
			final String value = map.get(key);

			if (null == value) {
				return defaultValue;
			} else if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes")) {
				return true;
			} else if (value.equalsIgnoreCase("false") || value.equalsIgnoreCase("no")) {
				return false;
			}
		}
		return defaultValue;
	}

	public String get(final String key) {
		return get(key, null);
	}

	public void enableCrashHandler() {
		this.options.put("enableCrashReporter", "true");
	}

	public void disableCrashHandler() {
		this.options.put("enableCrashReporter", "false");
	}

	/**
	 * Needs an exact match per item: a stored list "cpu, gps" splits into "cpu" and " gps", so
	 * asking for "gps" returns false.
	 */
	public boolean isMetricEnabled(final String metric) {
		return decompose(get("x-enabled-metrics", "")).contains(metric);
	}

	public boolean isMetricDisabled(final String metric) {
		return decompose(get("x-disabled-metrics", "")).contains(metric);
	}

	public void enableMetric(final String metric) {
		if (TextUtils.isEmpty(metric)) {
			Log.e(Config.TAG, "Value for metric cannot be null. Will use value from build settings.");
		} else if (!DeveloperOptions.SUPPORTED_METRICS.contains(metric)) {
			Log.e(Config.TAG, "Value for metric [" + metric + "] is not supported. Will use value from build settings.");
		} else {
			// The metric is taken out of one list and put into the other, so after this call it
			// shows up as enabled and not disabled.
			final String disabledMetrics = DeveloperOptions.remove(metric, get("x-disabled-metrics", ""));
			final String enabledMetrics = DeveloperOptions.add(metric, get("x-enabled-metrics", ""));

			this.options.put("x-disabled-metrics", disabledMetrics);
			this.options.put("x-enabled-metrics", enabledMetrics);
		}
	}

	public void disableMetric(final String metric) {
		if (TextUtils.isEmpty(metric)) {
			Log.e(Config.TAG, "Value for metric cannot be null. Will use value from build settings.");
		} else if (!DeveloperOptions.SUPPORTED_METRICS.contains(metric)) {
			Log.e(Config.TAG, "Value for metric [" + metric + "] is not supported. Will use value from build settings.");
		} else {
			final String disabledMetrics = DeveloperOptions.add(metric, get("x-disabled-metrics", ""));
			final String enabledMetrics = DeveloperOptions.remove(metric, get("x-enabled-metrics", ""));

			this.options.put("x-disabled-metrics", disabledMetrics);
			this.options.put("x-enabled-metrics", enabledMetrics);
		}
	}

	public void enableVideo(final String policy, final String quality, final float fps) {
		// Cleared before any checks, so video is re-enabled even if every argument below is
		// rejected.
		this.options.remove("disable-video-recording");

		if (TextUtils.isEmpty(policy)) {
			Log.e(Config.TAG, "Value for video policy cannot be null. Will use value from build settings.");
		} else if (!SUPPORTED_VIDEO_POLICY.contains(policy)) {
			Log.e(Config.TAG, "Value for video policy [" + policy + "] is not supported. Will use value from build settings.");
		} else if ("wifi".equals(policy)) {
			this.options.put("video-only-wifi", "true");
		}

		if (TextUtils.isEmpty(quality)) {
			Log.e(Config.TAG, "Value for video quality cannot be null. Will use value from build settings.");
		} else if (!SUPPORTED_VIDEO_QUALITY.contains(quality)) {
			Log.e(Config.TAG, "Value for video quality [" + quality + "] is not supported. Will use value from build settings.");
		} else {
			// The stored value repeats the key, e.g. quality "low" is saved as
			// "video-quality=low".
			String entry = String.format("%s=%s", "video-quality", quality);
			this.options.put("video-quality", entry);
		}

		if (fps < 0.1F || fps > 2.0F) {
			Log.e(Config.TAG, "Values for FPS must be between 0.1 and 2.0. Will use value from build settings.");
		} else {
			// FPS becomes seconds between shots: fps 0.5 gives 1 / 0.5 = 2.0, stored as
			// "screenshot-interval=2.0". Locale.US keeps the decimal point a dot.
			String entry = String.format(Locale.US, "%s=%.1f", "screenshot-interval", 1.0F / fps);
			this.options.put("screenshot-interval", entry);
		}
	}

	public void disableVideo() {
		this.options.put("disable-video-recording", "true");
	}

	public void enableFeedbackForm(final String method) {
		if (TextUtils.isEmpty(method)) {
			Log.e(Config.TAG, "Value for feedback method cannot be null. Will use value from build settings.");
		} else {
			// Splits on "|" and needs "shake" as one of the parts: "shake|button" passes, "shaken"
			// fails. The untrimmed original string is what gets stored.
			final List<String> methods = Arrays.asList(method.trim().split("\\|"));

			if (!methods.contains("shake")) {
				Log.e(Config.TAG, "Values for feedback method must be equal to \"shake\". " + method + " is not supported. Will use value from build settings.");
			} else {
				this.options.put("enableFeedbackForm", method);
			}
		}
	}

	public void disableFeedbackForm() {
		this.options.put("enableFeedbackForm", "no");
	}

	public void setMaxSessionLength(final float seconds) {
		if (seconds < 60) {
			Log.e(Config.TAG, "Values for max session length must be greater than 1 minute. Will use value from build settings.");
		} else {
			// Seconds become whole minutes with no decimals: 600 seconds gives
			// "session-length=10m".
			String entry = String.format(Locale.US, "%s=%.0fm", "session-length", seconds / 60);
			this.options.put("session-length", entry);
		}
	}

	public void disableAutoUpdate() {
		this.options.put("ignore-auto-update", "on");
	}

	/**
	 * Leaves the list unchanged if the metric is already present, so repeated enable calls add no
	 * duplicate.
	 */
	private static String add(final String metric, final String text) {
		final ArrayList<String> metrics = decompose(text);

		if (!metrics.contains(metric)) {
			metrics.add(metric);
		}

		return StringUtils.implode(metrics);
	}

	private static String remove(final String metric, final String text) {
		final ArrayList<String> metrics = decompose(text);

		// Removes only the first equal item; a missing metric leaves the list unchanged.
		metrics.remove(metric);

		return StringUtils.implode(metrics);
	}

	private static ArrayList<String> decompose(final String text) {
		final ArrayList<String> metrics = new ArrayList<String>();

		// An empty or null text gives an empty list rather than a list holding one empty string.
		if (!TextUtils.isEmpty(text)) {
			metrics.addAll(Arrays.asList(text.split(",")));
		}

		return metrics;
	}
}
