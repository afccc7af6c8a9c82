package com.lanviza.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lanviza.FeedbackContent;
import com.lanviza.FeedbackOptions;
import com.lanviza.activities.feedback.layouts.DrawingPanel;
import com.lanviza.activities.feedback.layouts.FeedbackLayout;
import com.lanviza.activities.feedback.layouts.FormLayout;
import com.lanviza.features.upload.PendingUploads;
import com.lanviza.library.net.RestClient;
import com.lanviza.modules.feedback.FeedbackReporter;
import com.lanviza.platform.http.ApiClient;
import com.lanviza.stubs.StubService;
import com.lanviza.testing.StubServer;
import com.lanviza.utils.BagOfHolding;
import com.lanviza.utils.BitmapUtils;
import com.lanviza.utils.Strings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The feedback form of an anonymous user of the stand-in's example app: the mandatory-email rule,
 * a screenshot edited in the editor and sent with the text, and a send that fails while the service
 * is down, kept on disk and sent at the next start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProvideFeedbackActivityTest {
    private static final String APP = "example-app-token";
    private final List<String> heard = new ArrayList<>();
    private final String filesDir = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath();
    private ProvideFeedbackActivity form;

    private final FeedbackOptions.Callback callback = new FeedbackOptions.Callback() {
        @Override public void onFeedbackSent(FeedbackContent content) { heard.add("sent " + content.getText()); }
        @Override public void onFeedbackCancelled() { heard.add("cancelled"); }
        @Override public void onFeedbackFailed(int reason, FeedbackContent content) { heard.add("failed " + reason + " " + content.getText()); }
    };

    @After
    public void serviceBackUp() throws Exception {
        StubServer.get().setReachable(true);
    }

    /** The form as FeedbackManager opens it: its inputs in a BagOfHolding bundle, the id in the intent. */
    private FeedbackLayout open(FeedbackOptions options, Bitmap screenshot) throws Exception {
        HashMap<String, Object> bundle = new HashMap<>();
        bundle.put(Strings.INTENT_EXTRA_FEEDBACK_OPTIONS, options);
        bundle.put(Strings.INTENT_EXTRA_DISABLE_FEEDBACK_FOOTER, false);
        bundle.put(Strings.INTENT_EXTRA_REST_CLIENT, new RestClient(StubServer.get().endpoint()));
        bundle.put(Strings.INTENT_EXTRA_TIMESTAMP, 12.5f);
        bundle.put(Strings.INTENT_EXTRA_UTC_TIMESTAMP, 1.7e9f);
        bundle.put(Strings.INTENT_EXTRA_SCREENSHOT_BITMAP, screenshot);
        bundle.put(Strings.INTENT_EXTRA_SCREEN_NAME, "MainActivity");
        bundle.put(Strings.INTENT_EXTRA_APP_TOKEN, APP);
        bundle.put(Strings.INTENT_EXTRA_ATTRIBUTES, new JSONObject());
        bundle.put(Strings.INTENT_EXTRA_FILES_DIR_PATH, filesDir);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProvideFeedbackActivity.class)
                .putExtra(Strings.INTENT_EXTRA_FEEDBACK_BUNDLE_ID, BagOfHolding.getInstance().putBundle(bundle));
        form = Robolectric.buildActivity(ProvideFeedbackActivity.class, intent).setup().get();
        return (FeedbackLayout) ((ViewGroup) form.findViewById(android.R.id.content)).getChildAt(0);
    }

    private View find(FeedbackLayout layout, String textOrDescription) {
        ArrayList<View> views = new ArrayList<>();
        layout.findViewsWithText(views, textOrDescription, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return views.get(0);
    }

    private void send(FeedbackLayout layout, String text, String email) {
        layout.getFeedbackText().setText(text);
        layout.getEmailEditText().setText(email);
        find(layout, "Send").performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Bitmap screen() {
        Bitmap screenshot = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        screenshot.eraseColor(Color.WHITE);
        return screenshot;
    }

    private String received(String text) throws Exception {
        for (String feedback : StubServer.get().received("app:" + APP, "feedback")) {
            if (new JSONObject(feedback).getString("text").equals(text)) return feedback;
        }
        return null;
    }

    @Test
    public void aMandatoryEmailMustBeGivenAndValid() throws Exception {
        FeedbackLayout layout = open(new FeedbackOptions.Builder().setEmailMandatory(true).setCallback(callback).build(), null);
        send(layout, "No email", "");
        assertEquals(ProvideFeedbackActivity.EMPTY_EMAIL_MESSAGE, shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        send(layout, "Bad email", "someone@");
        assertEquals(ProvideFeedbackActivity.INVALID_EMAIL_MESSAGE, shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        assertTrue(find(layout, "Send").isEnabled());
        assertTrue(heard.isEmpty());
        assertEquals(null, received("Bad email"));
    }

    @Test
    public void textEmailAndTheEditedScreenshotAreSent() throws Exception {
        Bitmap original = screen();
        FeedbackLayout layout = open(new FeedbackOptions.Builder().setCallback(callback).build(), original);
        find(layout, FormLayout.SCREENSHOT_THUMBNAIL_CONTENT_DESCRIPTION).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(layout.isEditorMode());
        DrawingPanel panel = findPanel(layout);
        long now = SystemClock.uptimeMillis();
        panel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 120, 120, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 150, 150, 0));
        find(layout, "Save").performClick();
        Bitmap edited = layout.getNewScreenshot();
        assertEquals(Color.RED, edited.getPixel(70, 70));
        assertNotEquals(Color.RED, edited.getPixel(20, 150));

        send(layout, "Edited screenshot", "someone@example.com");
        StubServer.await(() -> !heard.isEmpty());
        assertEquals("[sent Edited screenshot]", heard.toString());
        JSONObject posted = new JSONObject(received("Edited screenshot"));
        assertEquals("someone@example.com", posted.getString("reporterEmail"));
        assertEquals(BitmapUtils.compressBitmap(edited).length, posted.getInt("screenshot.bytes"));
        assertNotEquals(BitmapUtils.compressBitmap(original).length, posted.getInt("screenshot.bytes"));
    }

    @Test
    public void aFailedSendIsKeptAndSentAtTheNextStart() throws Exception {
        StubService service = StubServer.get();
        service.setReachable(false);
        send(open(new FeedbackOptions.Builder().setCallback(callback).build(), screen()), "While offline", "");
        StubServer.await(() -> !heard.isEmpty());
        assertEquals("[failed 1 While offline]", heard.toString());
        assertEquals(1, FeedbackReporter.feedbackCount(filesDir));

        service.setReachable(true);
        PendingUploads.uploadAll(filesDir, new ApiClient(service.endpoint()));
        StubServer.await(() -> FeedbackReporter.feedbackCount(filesDir) == 0);
        JSONObject posted = new JSONObject(received("While offline"));
        assertEquals("MainActivity", posted.getString("screenName"));
        assertTrue(posted.getInt("screenshot.bytes") > 0);
    }

    private static DrawingPanel findPanel(View view) {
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
