/*
 * Shows a feedback form with an optional, editable screenshot and uploads the typed text, the
 * reporter email and the screenshot. onCreate takes its inputs from a BagOfHolding bundle whose id
 * arrives in the intent extras, then builds a FeedbackLayout that calls back into this class
 * through FeedbackButtonsInterface. On send, the input is validated, the email is stored in
 * preferences, and the request goes through the RestClient with the session token when one was
 * given, otherwise with the app token. OnFeedbackSent reports the result to the developer callback
 * and writes failed requests to disk. Cancelling from the form or the progress dialog reports a
 * cancellation and finishes the activity.
 */
package com.lanviza.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import com.lanviza.Config;
import com.lanviza.FeedbackContent;
import com.lanviza.FeedbackOptions;
import com.lanviza.activities.feedback.layouts.FeedbackButtonsInterface;
import com.lanviza.activities.feedback.layouts.FeedbackLayout;
import com.lanviza.library.http.AsyncHttpResponseHandler;
import com.lanviza.library.http.RequestParams;
import com.lanviza.library.net.RestClient;
import com.lanviza.modules.feedback.FeedbackReporter;
import com.lanviza.utils.BagOfHolding;
import com.lanviza.utils.BitmapUtils;
import com.lanviza.utils.DebugUtils;
import com.lanviza.utils.DialogUtils;
import com.lanviza.utils.StringUtils;
import com.lanviza.utils.Strings;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ProvideFeedbackActivity extends Activity implements FeedbackButtonsInterface {

    private static final String SENDING_FEEDBACK_TITLE = "Sending Feedback..";

    public static final String EMPTY_TEXT_MESSAGE = "Can't send an empty message, please type something.";
    public static final String EMPTY_EMAIL_MESSAGE = "Please enter your email address.";
    public static final String INVALID_EMAIL_MESSAGE = "Invalid email address, try again.";
    public static final String FEEDBACK_SENT = "Thank you for your feedback.";
    public static final String SOMETHING_WENT_WRONG = "Oops! Something went wrong, Please check your internet connection.";

    private FeedbackLayout feedbackLayout;
    /**
     * Set in onCreate from the screenshot's shape, where a square image counts as portrait; the
     * default of true applies when there is no screenshot.
     */
    private boolean isPortraitScreenshot = true;
    private RestClient restClient;
    private String sessionToken;
    private String appToken;
    private String filesDirPath;
    /**
     * Both timestamps come from the bundle unchanged and are sent as their string forms.
     */
    private float timestamp;
    private double utcTimestamp;
    private FeedbackContent feedbackContent;
    private String screenName = "";
    private String screenshotFilename;
    private FeedbackOptions feedbackOptions;
    private FeedbackOptions.Callback callbackToDeveloper;
    private Bitmap originalScreenshotBitmap;
    /**
     * A copy of the handed-over map, read in sendFeedback for the user, tester, device and app
     * fields.
     */
    private Map<String, Object> bundle;
    /**
     * Non-null only while a send started by sendFeedback is in progress; OnFeedbackSent checks it
     * to decide whether there is a dialog to close.
     */
    private ProgressDialog progressDialog;
    /**
     * Static, so other code can tell without an instance whether the form is in the foreground;
     * true from onResume until onPause.
     */
    public static boolean isVisible = false;
    private Boolean isFooterDisable = false;

    /**
     * Attached to the sending progress dialog, so cancelling that dialog ends the activity the
     * same way the cancel button does.
     */
    private DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
            finishFeedback();
        }
    };

    @Override
    public void onBackPressed() {
        // In editor mode, back only leaves the editor and releases the orientation lock taken on
        // entry; otherwise it abandons the whole feedback.
        if (feedbackLayout.isEditorMode()) {
            feedbackLayout.cancelEditorMode();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            finishFeedback();
        }
    }

    @Override
    public void onCancelFeedback(View view) {
        finishFeedback();
    }

    /**
     * Shared exit for the back key, the cancel button and a cancelled progress dialog; the
     * developer callback hears of the cancellation before the activity finishes.
     */
    private void finishFeedback() {
        Log.d(Config.TAG, Strings.FEEDBACK_CANCELLED);
        callbackToDeveloper.onFeedbackCancelled();
        finish();
    }

    @Override
    public void onSend(View view) {
        sendFeedback();
    }

    @Override
    public void onScreenshotThumbnailClick(View view) {
        // Without a screenshot there is nothing to edit, so the tap does nothing.
        if (originalScreenshotBitmap == null) {
            return;
        }
        feedbackLayout.editorMode();
        // Locks the orientation to the screenshot's shape so the editor shows it the way it was
        // taken; for example, a 1920x1080 image gets sensor landscape.
        if (isPortraitScreenshot) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        hideKeyboard();
    }

    @Override
    public void onCancelEditMode() {
        // Leaves the editor and lifts the orientation lock set when the thumbnail was tapped.
        feedbackLayout.cancelEditorMode();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    public void onSaveEditMode() {
        // Same as cancelling, except that the layout is told to save the edits first.
        feedbackLayout.saveAndExitEditorMode();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Each send gets its own handler holding that send's field map and compressed image, so a
     * failure can be persisted with exactly the data that was sent.
     */
    private class OnFeedbackSent extends AsyncHttpResponseHandler {

        private final HashMap<String, String> params;
        private final byte[] compressedImage;

        public OnFeedbackSent(HashMap<String, String> params, byte[] compressedImage) {
            this.params = params;
            this.compressedImage = compressedImage;
        }

        @Override
        public void onStart() {
            super.onStart();
            getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
        }

        @Override
        public void onSuccess(String response) {
            super.onSuccess(response);
            // The UI is updated before the developer callback runs; a failure reports code 1
            // together with the same FeedbackContent.
            onResponse(true);
            callbackToDeveloper.onFeedbackSent(feedbackContent);
        }

        @Override
        public void onFailure(Throwable throwable, String response) {
            super.onFailure(throwable, response);
            onResponse(false);
            callbackToDeveloper.onFeedbackFailed(1, feedbackContent);
        }

        private void onResponse(boolean success) {
            getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS, Window.PROGRESS_VISIBILITY_OFF);

            // Only failures are saved to disk, with the token of this send so that the next start
            // can send them; the image is passed separately.
            if (!success) {
                // The field map never received the token, which went only into the request params,
                // so it is added here under the same key sendFeedback chose: sessionToken when a
                // session token exists, token otherwise.
                params.put(sessionToken != null ? "sessionToken" : "token", sessionToken != null ? sessionToken : appToken);
                FeedbackReporter.writeFeedbackToDisk(params, compressedImage, filesDirPath);
            }

            if (progressDialog != null) {
                DialogUtils.safeDismiss(progressDialog);
                // Clearing the field means this block runs at most once for each progress dialog.
                progressDialog = null;

                AlertDialog.Builder dialogBuilder = DialogUtils.getDialogBuilder(ProvideFeedbackActivity.this);
                dialogBuilder.setMessage(FEEDBACK_SENT);

                final AlertDialog alertDialog = dialogBuilder.create();
                // A dialog cannot be shown on an activity that is already finishing.
                if (!ProvideFeedbackActivity.this.isFinishing()) {
                    alertDialog.show();
                }

                Log.d(Config.TAG, Strings.FEEDBACK_SENT_SUCCESSFULLY);

                // After 2500 ms the message and the activity close, unless the activity is already
                // finishing.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (!ProvideFeedbackActivity.this.isFinishing()) {
                            DialogUtils.safeDismiss(alertDialog);
                            finish();
                        }
                    }
                }, 2500L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ProvideFeedbackActivity.isVisible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        ProvideFeedbackActivity.isVisible = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the screen on while the form is open.
        DebugUtils.keepScreenOn(this);

        // Android requires window features to be requested before content is set, so this must
        // precede setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        progressDialog = null;

        // The id is -1 when the intent, its extras or the key is absent.
        int bundleId = extractBundleId(getIntent());
        Map<String, Object> localBundle = BagOfHolding.getInstance().getBundle(bundleId);

        // Deleted right after reading, so each handed-over bundle feeds only one activity
        // instance.
        BagOfHolding.getInstance().deleteBundle(bundleId);

        Log.d(Config.TAG, "PFA bundleId = " + bundleId);

        // Without a bundle the activity closes immediately and no developer callback runs, because
        // none is known yet.
        if (localBundle == null) {
            Log.d(Config.TAG, "PFA bundle is empty");
            finish();
            return;
        }

        bundle = new HashMap<String, Object>(localBundle);

        // These keys are read with direct casts; the callback comes from the options and must be
        // set before any button can end the feedback.
        feedbackOptions = (FeedbackOptions) localBundle.get(Strings.INTENT_EXTRA_FEEDBACK_OPTIONS);
        isFooterDisable = (Boolean) localBundle.get(Strings.INTENT_EXTRA_DISABLE_FEEDBACK_FOOTER);
        callbackToDeveloper = feedbackOptions.getFeedbackCallback();
        screenName = (String) localBundle.get(Strings.INTENT_EXTRA_SCREEN_NAME);
        originalScreenshotBitmap = (Bitmap) localBundle.get(Strings.INTENT_EXTRA_SCREENSHOT_BITMAP);
        restClient = (RestClient) localBundle.get(Strings.INTENT_EXTRA_REST_CLIENT);
        timestamp = (Float) localBundle.get(Strings.INTENT_EXTRA_TIMESTAMP);
        utcTimestamp = (Double) localBundle.get(Strings.INTENT_EXTRA_UTC_TIMESTAMP);
        // Tokens and the files path are optional and stay null when absent; a null sessionToken
        // later selects the anonymous upload path.
        if (localBundle.containsKey(Strings.INTENT_EXTRA_SESSION_TOKEN)) {
            sessionToken = (String) localBundle.get(Strings.INTENT_EXTRA_SESSION_TOKEN);
        }
        if (localBundle.containsKey(Strings.INTENT_EXTRA_APP_TOKEN)) {
            appToken = (String) localBundle.get(Strings.INTENT_EXTRA_APP_TOKEN);
        }
        if (localBundle.containsKey(Strings.INTENT_EXTRA_FILES_DIR_PATH)) {
            filesDirPath = (String) localBundle.get(Strings.INTENT_EXTRA_FILES_DIR_PATH);
        }

        if (originalScreenshotBitmap != null) {
            // For example, a 1080x1920 screenshot gives 1080 <= 1920, so it is portrait.
            isPortraitScreenshot = originalScreenshotBitmap.getWidth() <= originalScreenshotBitmap.getHeight();
        }

        String reporterEmail = loadReporterEmail();

        // The layout also receives the number of feedbacks saved on disk in filesDirPath, and this
        // activity as its button listener.
        feedbackLayout = new FeedbackLayout(this, feedbackOptions, reporterEmail, originalScreenshotBitmap, this, FeedbackReporter.feedbackCount(filesDirPath), isFooterDisable);
        setContentView(feedbackLayout);
    }

    /**
     * Returns the bundle id stored in the intent extras, or -1 when the intent, extras or key is
     * missing.
     */
    private int extractBundleId(final Intent intent) {
        if (intent == null) {
            Log.d(Config.TAG, "PFA no intent");
            return -1;
        }
        final Bundle bundle = intent.getExtras();
        if (bundle == null) {
            Log.d(Config.TAG, "PFA no extras");
            return -1;
        }

        return bundle.getInt(Strings.INTENT_EXTRA_FEEDBACK_BUNDLE_ID, -1);
    }

    private void sendFeedback() {
        AlertDialog.Builder dialogBuilder;
        boolean requestFocusForText = false;
        boolean requestFocusForEmail = false;
        // Both inputs are trimmed, so whitespace-only text counts as empty.
        String feedbackText = feedbackLayout.getFeedbackText().getText().toString().trim();
        String reporterEmail = feedbackLayout.getEmailEditText().getText().toString().trim();

        // Blocks sending when the text is empty, or when email is mandatory and the email is empty
        // or fails validation; an optional email is sent without validation.
        if (feedbackText.isEmpty() || (feedbackOptions.isEmailMandatory() && (reporterEmail.isEmpty() || (!reporterEmail.isEmpty() && !StringUtils.isValidEmail(reporterEmail))))) {

            dialogBuilder = DialogUtils.getDialogBuilder(ProvideFeedbackActivity.this);

            // The text is checked first, so with empty text and a bad email only the text message
            // appears; with text "hi", a mandatory email and "foo", the invalid-email message is
            // shown and the email field gets focus.
            if (feedbackText.isEmpty()) {
                dialogBuilder.setMessage(EMPTY_TEXT_MESSAGE);
                requestFocusForText = true;

            } else if (reporterEmail.isEmpty()) {
                dialogBuilder.setMessage(EMPTY_EMAIL_MESSAGE);
                requestFocusForEmail = true;

            } else if (!StringUtils.isValidEmail(reporterEmail)) {
                dialogBuilder.setMessage(INVALID_EMAIL_MESSAGE);
                requestFocusForEmail = true;
            }

            // Cancelling the error dialog returns focus to the field that caused it.
            if (requestFocusForText) {

                dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        feedbackLayout.requestFocusForTextInput();
                    }
                });

            } else if (requestFocusForEmail) {
                dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        feedbackLayout.requestFocusForEmailInput();
                    }
                });
            }

            dialogBuilder.setCancelable(true);

            final AlertDialog alertDialog = dialogBuilder.create();
            if (!ProvideFeedbackActivity.this.isFinishing()) {
                alertDialog.show();
            }

            // Re-enables the send button so the user can correct the input and try again.
            feedbackLayout.enableSendButton();

        } else {
            // The email is stored only after validation passes, and saveReporterEmail skips an
            // empty one.
            saveReporterEmail(reporterEmail);
            hideKeyboard();

            progressDialog = DialogUtils.getProgressDialog(ProvideFeedbackActivity.this);
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setTitle(SENDING_FEEDBACK_TITLE);
            // hide the progress numbers
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgressNumberFormat(null);
            // Finish the activity if dialog is cancelled.
            progressDialog.setOnCancelListener(onCancelListener);
            progressDialog.setCancelable(true);
            progressDialog.show();

            // feedbackContent is kept in a field because OnFeedbackSent hands it to the developer
            // callback once the request ends.
            feedbackContent = new FeedbackContent(feedbackText, reporterEmail, timestamp);
            boolean isServerCallWithSession = sessionToken != null;
            // The map holds only string fields; the screenshot and token go into requestParams
            // alone, so this map can be saved to disk separately on failure.
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("timestamp", String.valueOf(feedbackContent.getTimestamp()));
            params.put("utcTimestamp", String.valueOf(utcTimestamp));
            params.put("text", feedbackContent.getText());
            params.put("reporterEmail", feedbackContent.getEmail());
            params.put("screenName", screenName);
            params.put("screenshotDisabledByUser", feedbackLayout.isScreenshotDisabledByUser() ? "true" : "false");
            params.put("userId", (String) bundle.get(Strings.INTENT_EXTRA_USER_ID));
            params.put("sessionAttributes", bundle.get(Strings.INTENT_EXTRA_ATTRIBUTES).toString());
            params.put("platform", (String) bundle.get(Strings.INTENT_EXTRA_PLATFORM));
            params.put("bundleVersion", (String) bundle.get(Strings.INTENT_EXTRA_BUNDLE_VERSION));
            params.put("bundleShortVersion", (String) bundle.get(Strings.INTENT_EXTRA_BUNDLE_SHORT_VERSION));
            params.put("bundleDisplayName", (String) bundle.get(Strings.INTENT_EXTRA_BUNDLE_DISPLAY_NAME));
            params.put("bundleIdentifier", (String) bundle.get(Strings.INTENT_EXTRA_BUNDLE_IDENTIFIER));
            params.put("testerId", (String) bundle.get(Strings.INTENT_EXTRA_TESTER_ID));
            params.put("deviceData", (String) bundle.get(Strings.INTENT_EXTRA_DEVICE_DATA));
            // With the constants in Config this is "20190731-8b42637-1.9.12".
            params.put(Strings.AGENT_VERSION, Config.BUILD + "-" + Config.SDK_VERSION);
            RequestParams requestParams = new RequestParams(params);

            // Replaces the original screenshot with the layout's current image, which includes any
            // edits made in the editor.
            originalScreenshotBitmap = feedbackLayout.getNewScreenshot();
            byte[] compressedImage = null;
            // No image is attached when the user disabled the screenshot, when there is none, or
            // when compression returns null; compressedImage then stays null for the handler too.
            if (!feedbackLayout.isScreenshotDisabledByUser() && originalScreenshotBitmap != null) {
                compressedImage = BitmapUtils.compressBitmap(originalScreenshotBitmap);
                if (compressedImage != null) {
                    requestParams.put("screenshot", new ByteArrayInputStream(compressedImage));
                }
            }

            // The session token selects the user feedback endpoint; without one, the app token is
            // sent to the anonymous endpoint.
            if (isServerCallWithSession) {
                requestParams.put("sessionToken", sessionToken);
                restClient.addUserFeedback(requestParams, new OnFeedbackSent(params, compressedImage));
            } else {
                requestParams.put("token", appToken);
                restClient.addAnonymousUserFeedback(requestParams, new OnFeedbackSent(params, compressedImage));
            }
        }
    }

    /**
     * Hides the soft keyboard using the feedback text field's window token and ignores any
     * failure.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(feedbackLayout.getFeedbackText().getWindowToken(), 0);
        } catch (Exception ignored) {
        }
    }

    /**
     * Stores a non-empty email in this activity's private preferences; commit writes it
     * synchronously, and errors are ignored.
     */
    private void saveReporterEmail(String email) {
        if (email == null || email.isEmpty()) {
            return;
        }
        try {
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("pbz.grfgsnvel.srrqonpxErcbegreRznvy", email);
            editor.commit();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns the stored email, or "" when nothing is stored or reading fails; onCreate uses it to
     * prefill the form.
     */
    private String loadReporterEmail() {
        try {
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            return settings.getString("pbz.grfgsnvel.srrqonpxErcbegreRznvy", "");
        } catch (Throwable throwable) {
            return "";
        }
    }

}
