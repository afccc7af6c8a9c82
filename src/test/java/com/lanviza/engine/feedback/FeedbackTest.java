/*
 * Runs the facade's feedback paths end to end on a Robolectric host activity against the HostApp
 * stub service. Each path ends in ProvideFeedbackActivity: form() opens it from the intent the
 * engine started, and send() fills it in and submits. The results list collects the callback's
 * outcomes in order. received() looks up what the service stored for a session token, or for
 * "app:" plus the app token. Teardown pauses any open form and makes the service reachable again,
 * since the offline test turns it off.
 */
package com.lanviza.engine.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lanviza.FeedbackContent;
import com.lanviza.FeedbackOptions;
import com.lanviza.HostApp;
import com.lanviza.LanviZa;
import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.activities.feedback.layouts.DrawingPanel;
import com.lanviza.activities.feedback.layouts.FeedbackLayout;
import com.lanviza.activities.feedback.layouts.FormLayout;
import com.lanviza.modules.feedback.FeedbackReporter;
import com.lanviza.platform.ui.Prompts;
import com.lanviza.testing.StubServer;
import com.lanviza.utils.BitmapUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;

/**
 * Feedback through the facade: a shake in a session whose options turn it on, its prompt and the
 * form; the app's own sends; the form's mandatory-email rule; a screenshot edited in the editor and
 * sent with the text; a send that fails while the service is down, kept on disk and sent at the
 * next begin.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest extends HostApp {
    /**
     * Filled only by the callback, one string per outcome, so a test can assert both the outcome
     * and that nothing else happened.
     */
    private final List<String> results = new ArrayList<>();
    private Activity host;
    /**
     * The host's files directory, where FeedbackReporter counts feedback kept for a later send.
     */
    private String filesDir;
    /**
     * Set by form() so teardown can pause the feedback activity it built.
     */
    private ActivityController<ProvideFeedbackActivity> form;

    private final FeedbackOptions.Callback callback = new FeedbackOptions.Callback() {
        // Each outcome becomes one string, such as "sent Shaken" or "failed 1 While offline", so
        // the whole history is a single toString comparison.
        @Override public void onFeedbackSent(FeedbackContent content) { results.add("sent " + content.getText()); }
        @Override public void onFeedbackCancelled() { results.add("cancelled"); }
        @Override public void onFeedbackFailed(int reason, FeedbackContent content) { results.add("failed " + reason + " " + content.getText()); }
    };

    @Before
    public void appInFront() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        filesDir = host.getFilesDir().getAbsolutePath();
        // Installed before each test so every path reports through the same callback. The
        // mandatory-email test replaces it with options that also set that rule.
        LanviZa.setFeedbackOptions(new FeedbackOptions.Builder().setCallback(callback).build());
    }

    @After
    public void formClosedServiceUp() {
        // Only set if a test opened the form.
        if (form != null) form.pause();
        service.setReachable(true);
    }

    /** The feedback screen the engine started from the app's activity. */
    private FeedbackLayout form() {
        // Takes the intent the engine started from the host and checks that it targets the
        // feedback activity. The activity is then built with that intent.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(ProvideFeedbackActivity.class.getName(), intent.getComponent().getClassName());
        form = Robolectric.buildActivity(ProvideFeedbackActivity.class, intent).setup();
        // The feedback layout is the first child of the activity's content view.
        return (FeedbackLayout) ((ViewGroup) form.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    private static View find(View root, String textOrDescription) {
        ArrayList<View> views = new ArrayList<>();
        // Matches by visible text or by content description. views.get(0) throws if nothing
        // matches, so a missing view fails the test at once.
        root.findViewsWithText(views, textOrDescription, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return views.get(0);
    }

    private void send(FeedbackLayout layout, String text, String email) {
        layout.getFeedbackText().setText(text);
        layout.getEmailEditText().setText(email);
        find(layout, "Send").performClick();
        // Runs whatever the click posted to the main thread, such as a validation dialog, before
        // the test checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Bitmap screen() {
        // A fixed 200 by 300 white image, so two calls give identical pixels and byte counts.
        Bitmap screenshot = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        screenshot.eraseColor(Color.WHITE);
        return screenshot;
    }

    /** The feedback of this text the service holds for the owner (a session token, or "app:" and the app token). */
    private JSONObject received(String owner, String text) throws Exception {
        // Returns the first stored feedback with exactly this text, or null when the service has
        // none; the mandatory-email test relies on that null.
        for (String feedback : service.received(owner, "feedback")) {
            if (new JSONObject(feedback).getString("text").equals(text)) return new JSONObject(feedback);
        }
        return null;
    }

    private static void shake(SensorManager sensors, Sensor accelerometer, float x, float y) {
        // Sends one accelerometer reading with z at about gravity. Only x and y change between the
        // weak and strong shakes below.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {x, y, 9.8f}).setTimestamp(1).build());
    }

    @Test
    public void aShakeInASessionOpensThePromptThenTheFormWhoseFeedbackReachesTheSession() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is registered before begin, so it is there when the session starts.
        shadowOf(sensors).addSensor(accelerometer);
        LanviZa.begin(host, APP);
        awaitSession();
        // This app token's session shows no recording dot.
        assertNull(dot());

        // A reading of 1, 2 opens no prompt; the reading of 25, 20 below does.
        shake(sensors, accelerometer, 1, 2);
        assertNull(ShadowDialog.getLatestDialog());
        shake(sensors, accelerometer, 25, 20);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // Accepting the prompt starts the feedback activity; the idle lets that start complete.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // An empty email is accepted because these options do not make it mandatory.
        send(form(), "Shaken", "");
        StubServer.await(() -> !results.isEmpty());
        assertEquals("[sent Shaken]", results.toString());
        // The feedback is stored under the session token.
        assertTrue(received(token, "Shaken") != null);
    }

    /** The recording dot on the app's window, or null. */
    private View dot() {
        ArrayList<View> views = new ArrayList<>();
        // The dot is found by a content description equal to the BLINKING_DOT type name.
        host.getWindow().getDecorView().findViewsWithText(views, Prompts.Type.BLINKING_DOT.name(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return views.isEmpty() ? null : views.get(0);
    }

    @Test
    public void theRecordingDotOpensTheFormWithTheScreenWhoseFeedbackReachesTheSession() throws Exception {
        // The SETTINGS token's session shows the recording dot, unlike APP's.
        LanviZa.begin(host, SETTINGS);
        awaitSession();
        // dot() must find the dot here; if it is missing, the call fails with a
        // NullPointerException.
        dot().performClick();
        shadowOf(Looper.getMainLooper()).idle();

        send(form(), "Dotted", "");
        StubServer.await(() -> !results.isEmpty());
        assertEquals("[sent Dotted]", results.toString());
        // The form opened from the dot carries a screenshot, so the stored byte count is positive.
        assertTrue(received(token, "Dotted").getInt("screenshot.bytes") > 0);
        assertTrue(received("screenshots").has("url")); // the masked selectors leave the screen recorded
    }

    @Test
    public void theAppsOwnFeedbackReachesTheSessionWithItsScreenshot() throws Exception {
        begin(APP);
        // Both sends go to the session begun with APP.
        LanviZa.sendUserFeedback("Plain");
        LanviZa.sendUserFeedbackWithScreenshot("With screen", screen());
        StubServer.await(() -> received(token, "Plain") != null && received(token, "With screen") != null);
        // A text-only send stores no screenshot byte count.
        assertFalse(received(token, "Plain").has("screenshot.bytes"));
        // A fresh screen() has the same pixels, so its converted length equals what the service
        // stored.
        assertEquals(BitmapUtils.toBytes(screen()).length, received(token, "With screen").getInt("screenshot.bytes"));
    }

    @Test
    public void aMandatoryEmailMustBeGivenAndValid() throws Exception {
        // Replaces the options set in setUp, keeping the same callback.
        LanviZa.setFeedbackOptions(new FeedbackOptions.Builder().setEmailMandatory(true).setCallback(callback).build());
        LanviZa.showFeedbackFormWithToken(host, APP, false);
        FeedbackLayout layout = form();
        send(layout, "No email", "");
        // An empty email shows the empty-email message in a dialog instead of sending.
        assertEquals(ProvideFeedbackActivity.EMPTY_EMAIL_MESSAGE, shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        send(layout, "Bad email", "someone@");
        // An email with nothing after the at sign shows the invalid-email message.
        assertEquals(ProvideFeedbackActivity.INVALID_EMAIL_MESSAGE, shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        assertTrue(find(layout, "Send").isEnabled());
        // No callback ran, and nothing reached the service for either attempt.
        assertTrue(results.isEmpty());
        assertNull(received("app:" + APP, "Bad email"));
    }

    @Test
    public void textEmailAndTheEditedScreenshotAreSent() throws Exception {
        Bitmap original = screen();
        // The times taken before and after opening the form bound the timestamp the service later
        // stores.
        long before = System.currentTimeMillis();
        LanviZa.showFeedbackFormWithTokenAndScreenshot(host, APP, original);
        FeedbackLayout layout = form();
        long after = System.currentTimeMillis();
        // Tapping the thumbnail switches the form into editor mode.
        find(layout, FormLayout.SCREENSHOT_THUMBNAIL_CONTENT_DESCRIPTION).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(layout.isEditorMode());
        DrawingPanel panel = findPanel(layout);
        long now = SystemClock.uptimeMillis();
        // The stroke runs from (20, 20) through (120, 120) to (150, 150); all three events share
        // one time.
        panel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 120, 120, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 150, 150, 0));
        find(layout, "Save").performClick();
        Bitmap edited = layout.getNewScreenshot();
        // (70, 70) lies on the stroke and is red; (20, 150) lies off it and is not.
        assertEquals(Color.RED, edited.getPixel(70, 70));
        assertNotEquals(Color.RED, edited.getPixel(20, 150));

        send(layout, "Edited screenshot", "someone@example.com");
        StubServer.await(() -> !results.isEmpty());
        assertEquals("[sent Edited screenshot]", results.toString());
        JSONObject posted = received("app:" + APP, "Edited screenshot");
        assertEquals("someone@example.com", posted.getString("reporterEmail"));
        // The stored size matches the compressed edited image and differs from the compressed
        // original, which shows the edited one was sent.
        assertEquals(BitmapUtils.compressBitmap(edited).length, posted.getInt("screenshot.bytes"));
        assertNotEquals(BitmapUtils.compressBitmap(original).length, posted.getInt("screenshot.bytes"));
        double utc = posted.getDouble("utcTimestamp");
        // The timestamp is in seconds. For example, an opening between 1000 ms and 1500 ms bounds
        // it to 1.0 through 1.5.
        assertTrue(utc + " not within the form's opening", utc >= before / 1000.0 && utc <= after / 1000.0);
    }

    @Test
    public void withoutTheFeedbackScreenInTheManifestTheFormDoesNotOpen() {
        // With the feedback activity removed from the package manager, the facade starts nothing.
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, ProvideFeedbackActivity.class));
        LanviZa.showFeedbackFormWithToken(host, APP, false);
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void aFailedSendIsKeptAndSentAtTheNextBegin() throws Exception {
        // With the service unreachable, the send fails with reason 1 and the feedback is kept on
        // disk.
        service.setReachable(false);
        // The screen name set now must still be attached when the kept feedback is sent later.
        LanviZa.setScreenName("Cart");
        LanviZa.showFeedbackFormWithTokenAndScreenshot(host, APP, screen());
        send(form(), "While offline", "");
        StubServer.await(() -> !results.isEmpty());
        assertEquals("[failed 1 While offline]", results.toString());
        // Exactly one feedback is kept in the files directory.
        assertEquals(1, FeedbackReporter.feedbackCount(filesDir));

        service.setReachable(true);
        // A later begin, with the service reachable, sends the kept feedback and removes it from
        // disk.
        LanviZa.begin(host, APP);
        StubServer.await(() -> FeedbackReporter.feedbackCount(filesDir) == 0);
        JSONObject posted = received("app:" + APP, "While offline");
        assertEquals("Cart", posted.getString("screenName"));
        // The kept feedback still has its screen name and its screenshot.
        assertTrue(posted.getInt("screenshot.bytes") > 0);
    }

    private static DrawingPanel findPanel(View view) {
        // A depth-first search that returns the first DrawingPanel it meets, or null if the tree
        // has none.
        if (view instanceof DrawingPanel) return (DrawingPanel) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                DrawingPanel panel = findPanel(((ViewGroup) view).getChildAt(i));
                if (panel != null) return panel;
            }
        }
        return null;
    }
}
