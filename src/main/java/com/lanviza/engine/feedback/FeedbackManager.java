/*
 * Listens for device shakes and answers each one by asking the user, in a dialog on the current
 * activity, whether to give feedback; Yes opens ProvideFeedbackActivity or, when the options carry
 * one, a browser URL. A bundle of session, app and device data with a screenshot is built once per
 * prompt and stored in BagOfHolding under an integer id. That id goes to the feedback screen, or
 * the bundle is deleted when the user declines or cancels, the browser path is taken, or the
 * manager closes. The dialog, pending bundle id and shake count are shared state;
 * showFeedbackDialog, showFeedbackActivity and close change them under mutex. Pause and resume
 * callbacks hide and re-show the dialog without using up another shake.
 */
package com.lanviza.engine.feedback;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.util.Log;

import com.lanviza.Config;
import com.lanviza.FeedbackOptions;
import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.appState.AppStateProvider;
import com.lanviza.appState.Lifecycle;
import com.lanviza.library.net.RestClient;
import com.lanviza.modules.capture.BitmapAndViewNode;
import com.lanviza.modules.capture.UpdateScreenShotTask;
import com.lanviza.utils.BagOfHolding;
import com.lanviza.utils.DialogUtils;
import com.lanviza.utils.PackageUtils;
import com.lanviza.utils.Strings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class FeedbackManager {

	private Lifecycle lifecycle;
	/**
	 * Used only by register and unregister, which add and remove shakeDetector as an accelerometer
	 * listener.
	 */
	private final SensorManager sensorManager;

	private static final String THERE_IS_NO_INTERNET_CONNECTION = "There is no internet connection.";
	private static final String CONNECTION_PROBLEM = "Could not connect. Please check your internet connection and restart the app.";

	/**
	 * Stays null when ProvideFeedbackActivity is missing from the manifest, and the show methods
	 * treat null as "feedback unavailable".
	 */
	private AppStateProvider stateProvider;

	/**
	 * Also null in that case, which is why copyStateFrom checks it before registering.
	 */
	private ShakeDetector shakeDetector;
	/**
	 * Non-null while a prompt is up or hidden by a pause, and used as the guard against a second
	 * prompt.
	 */
	private AlertDialog shakeDialog;
  	/**
  	 * Counts prompts shown, compared with the options' maximum; pause takes one back so the
  	 * re-show on resume is not counted twice.
  	 */
  	private int numberOfShakes = 0;

	// Variables required to store required information for the dialog to be shown.
	private Integer bundleId;
	/**
	 * Session-relative seconds of the pending bundle, kept so a reused bundle keeps the time of
	 * the first shake.
	 */
	private float timestamp;
  	private final Object mutex = new Object();

	/**
	 * Tracks the last register or unregister call, so close only unregisters when listening.
	 */
	private boolean registered;
	/**
	 * Null, or without a browser URL, means the in-app feedback screen is used.
	 */
	private FeedbackOptions feedbackOptions;

	/**
	 * Returning early leaves shakeDetector and stateProvider null, so every later show call
	 * returns at once.
	 */
	public FeedbackManager(Lifecycle lifecycle, AppStateProvider stateProvider,  Context context, SensorManager sensorManager) {

		this.lifecycle = lifecycle;
		this.sensorManager = sensorManager;

		if (!PackageUtils.isActivityAvailable(context, ProvideFeedbackActivity.class)) {
			Log.w(Config.TAG, "ProvideFeedbackActivity is not listed in your Manifest, Feedback will not be available. Please add <activity android:name=\"com.lanviza.activities.ProvideFeedbackActivity\"/>");
			return;
		}

		shakeDetector = new ShakeDetector();
		shakeDetector.setOnShakeListener(onShakeDetected);
		this.stateProvider = stateProvider;
		registered = false;
	}

	/**
	 * Shared by the sensor callback and simulateShake, so both go through the same checks and
	 * limit.
	 */
	private ShakeDetector.OnShakeListener onShakeDetected = new ShakeDetector.OnShakeListener() {
		@Override
		public void onShake() {
			showFeedbackDialog();
		}
	};

	/**
	 * Shows the feedback dialog to the user.
     */
	private void showFeedbackDialog() {

		synchronized (mutex) {

			// Feedback is not available without the activity (see the constructor).
			if (stateProvider == null) {
				return;
			}

			// With a maximum of 2 and two prompts already shown, further shakes are ignored until
			// a pause gives one back.
			int maxShakesAllowed = stateProvider.getOptions().getMaxShakesAllowed();
			if (numberOfShakes >= maxShakesAllowed) {
				return;
      }

			final Activity currentActivity = lifecycle.getCurrentActivity();
			if (currentActivity == null) {
				Log.w(Config.TAG, "onShake failed, can't find Activity");
				return;
			}

			// Allows only one prompt at a time, and none while the feedback screen is showing.
			if (shakeDialog != null || ProvideFeedbackActivity.isVisible) {
				return;
			}

			numberOfShakes++;

			// A bundle kept from a prompt hidden by a pause is reused, so its screenshot and time
			// are from the first shake.
			if (bundleId == null) {

				final HashMap<String, Object> bundle = createBundle();

				// createBundle stores the float boxed as Float, so this cast matches it.
				timestamp = (Float)bundle.get(Strings.INTENT_EXTRA_TIMESTAMP);
				// store the bundle in case we need it after dialog is dismissed
				bundleId = BagOfHolding.getInstance().putBundle(bundle);
			}

			Log.d(Config.TAG, Strings.SHOWING_PROVIDE_FEEDBACK_DIALOG + ", bundleId: " + bundleId);

			AlertDialog.Builder builder = DialogUtils.getDialogBuilder(currentActivity);
			builder.setTitle(Strings.SHAKE_DIALOG_TITLE);
			builder.setMessage(Strings.SHAKE_DIALOG_MESSAGE);
			builder.setCancelable(false);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setOnCancelListener(onShakeCancelListener);
			// Id and timestamp are captured now, so Yes opens the bundle this dialog was built
			// for.
			builder.setPositiveButton("Yes", new OnShakeYesClickedListener(bundleId, timestamp));
			builder.setNegativeButton("No", onShakeNoClickedListener);

			shakeDialog = builder.create();

			shakeDialog.show();
		}
  }

	/**
	 * Needs stateProvider to be set. With the session starting at 10,000 ms and now at 72,500 ms,
	 * timestamp is 62.5 seconds, while utcTimestamp is seconds since the epoch.
	 */
	public HashMap<String, Object> createBundle() {

		final float timestamp =  (System.currentTimeMillis() - stateProvider.getSessionStartTime())/1000.0F;
		final double utcTimestamp = System.currentTimeMillis()/1000.0;

		HashMap<String,Object> bundle = new HashMap<>(7);

		bundle.put(Strings.INTENT_EXTRA_SESSION_TOKEN, stateProvider.session().getToken());
		bundle.put(Strings.INTENT_EXTRA_ATTRIBUTES, stateProvider.getAttributesAsJson());
		bundle.put(Strings.INTENT_EXTRA_USER_ID, stateProvider.getUser());
		bundle.put(Strings.INTENT_EXTRA_TIMESTAMP, timestamp);
		bundle.put(Strings.INTENT_EXTRA_UTC_TIMESTAMP, utcTimestamp);
		// Stores the options in effect when the bundle is built; later setFeedbackOptions calls
		// don't change it.
		bundle.put(Strings.INTENT_EXTRA_FEEDBACK_OPTIONS, feedbackOptions);
    bundle.put(Strings.INTENT_EXTRA_DISABLE_FEEDBACK_FOOTER, stateProvider.getOptions().isFeedbackFooterDisabled());
		bundle.put(Strings.INTENT_EXTRA_REST_CLIENT, new RestClient(stateProvider.getAppServerEndpoint()));
		bundle.put(Strings.INTENT_EXTRA_SCREEN_NAME, stateProvider.getCurrentActivityName());

		// takeScreenshot may return null, and then the screenshot entry is stored as null.
		final BitmapAndViewNode takeScreenshotResult = UpdateScreenShotTask.takeScreenshot(stateProvider,lifecycle);
		final Bitmap screenshotBitmap = takeScreenshotResult==null?null:takeScreenshotResult.getBitmap();

		bundle.put(Strings.INTENT_EXTRA_SCREENSHOT_BITMAP, screenshotBitmap);
		bundle.put(Strings.INTENT_EXTRA_APP_TOKEN,stateProvider.getAppToken());
		bundle.put(Strings.INTENT_EXTRA_DEVICE_DATA,stateProvider.getDeviceData().toString());
		bundle.put(Strings.INTENT_EXTRA_TESTER_ID,stateProvider.getTesterId());
		bundle.put(Strings.INTENT_EXTRA_BUNDLE_VERSION,stateProvider.getBundleVersion());
		bundle.put(Strings.INTENT_EXTRA_BUNDLE_SHORT_VERSION,stateProvider.getBundleShortVersion());
		bundle.put(Strings.INTENT_EXTRA_BUNDLE_DISPLAY_NAME,stateProvider.getBundleDisplayName());
    	bundle.put(Strings.INTENT_EXTRA_BUNDLE_IDENTIFIER,stateProvider.getBundleIdentifier());
		bundle.put(Strings.INTENT_EXTRA_PLATFORM,stateProvider.getPlatform());
		bundle.put(Strings.INTENT_EXTRA_FILES_DIR_PATH,stateProvider.filesDirPath());

		return bundle;

  }

	/**
	 * Triggers the shake handler as if the device had been shaken.
	 */
	public void simulateShake() {
		onShakeDetected.onShake();
	}

  /**
   * Dismisses but keeps the shakeDialog reference so resume knows to show it again; the pending
   * bundle id is kept as well.
   */
  public void onActivityPaused() {

    if (shakeDialog != null) {
      numberOfShakes--;
      DialogUtils.safeDismiss(shakeDialog);
    }
  }

  /**
   * Clearing the reference lets showFeedbackDialog pass its guard, and the re-show reuses the
   * pending bundle.
   */
  public void onActivityResumed() {

    if (shakeDialog != null) {
      shakeDialog = null;
      showFeedbackDialog();
    }
  }

	/**
	 * Opens feedback directly, with no prompt and no shake counted, under the same availability
	 * and in-progress checks.
	 */
	public void showFeedbackActivity() {

  	synchronized (mutex) {

			if (stateProvider == null) {
				return;
			}

			if (lifecycle.getCurrentActivity() == null) {
				Log.w(Config.TAG, "onShake failed, can't find Activity");
				return;
			}

			if (shakeDialog != null || ProvideFeedbackActivity.isVisible) {
				return;
			}

			if (bundleId == null) {
				final HashMap<String, Object> bundle = createBundle();
				timestamp = (Float) bundle.get(Strings.INTENT_EXTRA_TIMESTAMP);
				bundleId = BagOfHolding.getInstance().putBundle(bundle);
			}

			Log.d(Config.TAG, Strings.SHOWING_PROVIDE_FEEDBACK_ACTIVITY + ", bundleId: " + bundleId);
			openProvideFeedback(bundleId, timestamp);
		}
  }

	/**
	 * Holds the bundle id and time fixed when the dialog was created, not the fields as they are
	 * at click time.
	 */
	private class OnShakeYesClickedListener implements DialogInterface.OnClickListener {

		private final int mBundleId;
		private final float mTimeStamp;

		public OnShakeYesClickedListener(int bundleId, float timeStamp) {
			this.mBundleId = bundleId;
			this.mTimeStamp = timeStamp;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			DialogUtils.safeDismiss(shakeDialog);
			shakeDialog = null;
			openProvideFeedback(mBundleId, mTimeStamp);
		}
	}

	/**
	 * Declining deletes the bundle, so the next prompt builds a fresh one with a new screenshot.
	 */
	private DialogInterface.OnClickListener onShakeNoClickedListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			DialogUtils.safeDismiss(shakeDialog);
			shakeDialog = null;
			BagOfHolding.getInstance().deleteBundle(bundleId);
			bundleId = null;
		}
	};

	/**
	 * Same cleanup as No, except the dialog is already closing so it is not dismissed here.
	 */
	private DialogInterface.OnCancelListener onShakeCancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {

			shakeDialog = null;
			BagOfHolding.getInstance().deleteBundle(bundleId);
			bundleId = null;
		}
	};

	/**
	 * If no activity is found it returns before bundleId is cleared, so the bundle stays pending
	 * for the next attempt.
	 */
	private void openProvideFeedback(int bundleId, float timestamp) {

		Activity currentActivity = lifecycle.getCurrentActivity();
		if (currentActivity == null) {
			Log.w(Config.TAG, "openProvideFeedback failed, can't find Activity");
			return;
		}


		Log.d(Config.TAG, "openPF " + bundleId);

		Intent intent;
		// A browser URL in the options takes precedence, and the bundle is then not passed on but
		// dropped.
		if (feedbackOptions != null && feedbackOptions.getBrowserUrl() != null) {
			Uri data = buildUri(currentActivity, feedbackOptions.getBrowserUrl(), timestamp);
			intent = new Intent(Intent.ACTION_VIEW, data);
			BagOfHolding.getInstance().deleteBundle(bundleId);
		} else {
			intent = new Intent(currentActivity, ProvideFeedbackActivity.class);
			// Only the integer id travels in the Intent; the bundle itself stays in BagOfHolding.
			intent.putExtra(Strings.INTENT_EXTRA_FEEDBACK_BUNDLE_ID, bundleId);
		}

		currentActivity.startActivity(intent);

		// In any case, forget the bundle id so that the next showing
		// of Provide Feedback dialog will create a new bundle.
		this.bundleId = null;
	}

	/**
	 * Adds session, user, package and screen details as query parameters to the configured URL,
	 * skipping any that are null.
	 */
	private Uri buildUri(Context context, String url, float timestamp) {

		String sessionUrl = null;
		try {
			// appendQueryParameter also encodes values, so this value is encoded a second time in
			// the final URI.
			sessionUrl = URLEncoder.encode(stateProvider.session().getWebUrl(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// unreachable
		}

		Uri.Builder builder = Uri.parse(url).buildUpon();

		appendQueryParameterIfNotNull(builder, "sessionUrl", sessionUrl);
		// A timestamp of 62.5 becomes "62.5".
		appendQueryParameterIfNotNull(builder, "timestamp", String.valueOf(timestamp));
		appendQueryParameterIfNotNull(builder, "user", stateProvider.getUser());
		appendQueryParameterIfNotNull(builder, "platform", "android");
		appendQueryParameterIfNotNull(builder, "packageName", PackageUtils.getPackageName(context));
		appendQueryParameterIfNotNull(builder, "versionName", PackageUtils.getVersionName(context));
		appendQueryParameterIfNotNull(builder, "versionCode", String.valueOf(PackageUtils.getVersionCode(context)));
		appendQueryParameterIfNotNull(builder, "screenName", stateProvider.getCurrentActivityName());

		return builder.build();
	}

	/**
	 * Returns the same builder for chaining; a null value leaves it unchanged.
	 */
	private Uri.Builder appendQueryParameterIfNotNull(Uri.Builder builder, String query, String value) {
		if (value != null) {
			builder.appendQueryParameter(query, value);
		}
		return builder;
	}

	public void register() {
		registered = true;
		// Normal sensor delay is the rate at which ShakeDetector receives accelerometer readings.
		sensorManager.registerListener(shakeDetector, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
	}

	public void unregister() {
		registered = false;
		sensorManager.unregisterListener(shakeDetector, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
	}

	public boolean isRegistered() {
		return registered;
	}

	/**
	 * Affects bundles built afterwards and the browser-or-activity choice in openProvideFeedback.
	 */
	public void setFeedbackOptions(FeedbackOptions feedbackOptions) {
		this.feedbackOptions = feedbackOptions;
	}

	/**
	 * The shake dialog or the feedback screen is up.
	 */
	public boolean isInProgress() {
		return shakeDialog != null || ProvideFeedbackActivity.isVisible;
	}

	/**
	 * True while the app has installed the form (shake included), so a form made for a new session
	 * takes it over through copyStateFrom.
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Only sets the flag; it does not start shake listening by itself.
	 */
	public void enable() {
		enabled = true;
	}

	public void disable() {
		enabled = false;
	}

	/**
	 * Takes over the shake count and the installed state of the form this one replaces (null when
	 * there was none); an installed form goes on listening for shakes.
	 */
	public void copyStateFrom(FeedbackManager previous) {
		// A previous count is kept, so a new instance doesn't reset the shake limit.
		if (previous == null) {
			return;
		}
		numberOfShakes = previous.numberOfShakes;
		enabled = previous.enabled;
		// Registers only when this instance has a detector, meaning the feedback activity is in
		// the manifest.
		if (enabled && shakeDetector != null) {
			register();
		}
	}

	/**
	 * Stops listening for shakes, closes the shake dialog and drops the pending bundle.
	 */
	public void close() {
		if (registered) {
			unregister();
		}
		synchronized (mutex) {
			DialogUtils.safeDismiss(shakeDialog);
			shakeDialog = null;
			BagOfHolding.getInstance().deleteBundle(bundleId);
			bundleId = null;
		}
	}

	/**
	 * Starts false, so a new manager counts as not installed until enable or copyStateFrom sets
	 * it.
	 */
	private boolean enabled;
}
