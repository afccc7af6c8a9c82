package com.lanviza.engine.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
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
import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.activities.feedback.layouts.DrawingPanel;
import com.lanviza.activities.feedback.layouts.FeedbackLayout;
import com.lanviza.activities.feedback.layouts.FormLayout;
import com.lanviza.config.OptionsImpl;
import com.lanviza.engine.Session;
import com.lanviza.features.upload.PendingUploads;
import com.lanviza.lifecycle.ActivityLifecycleMonitor;
import com.lanviza.lifecycle.Environment;
import com.lanviza.lifecycle.LifecycleListener;
import com.lanviza.modules.capture.ViewFilter;
import com.lanviza.modules.feedback.FeedbackReporter;
import com.lanviza.platform.http.ApiClient;
import com.lanviza.stubs.StubService;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Feedback of an anonymous user of the stand-in's example app: a shake, its prompt and the form;
 * the form's mandatory-email rule; a screenshot edited in the editor and sent with the text; a
 * send that fails while the service is down, kept on disk and sent at the next start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedbackTest {
    private static final String APP = "example-app-token";
    private final List<String> heard = new ArrayList<>();
    private Activity host;
    private String filesDir;
    private StubService service;
    private ActivityController<ProvideFeedbackActivity> form;

    private final FeedbackOptions.Callback callback = new FeedbackOptions.Callback() {
        @Override public void onFeedbackSent(FeedbackContent content) { heard.add("sent " + content.getText()); }
        @Override public void onFeedbackCancelled() { heard.add("cancelled"); }
        @Override public void onFeedbackFailed(int reason, FeedbackContent content) { heard.add("failed " + reason + " " + content.getText()); }
    };

    @Before
    public void appInFront() throws Exception {
        service = StubServer.get();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        filesDir = host.getFilesDir().getAbsolutePath();
    }

    @After
    public void formClosedServiceUp() {
        if (form != null) form.pause();
        service.setReachable(true);
    }

    /** The engine's state as the controller reads it: no session, the example app on the stand-in. */
    private FeedbackController controller(FeedbackOptions options, SensorManager sensors) {
        Session noSession = new Session();
        ViewFilter filter = new ViewFilter();
        Environment engine = (Environment) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Environment.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getOptions": return new OptionsImpl();
                        case "getSession": return noSession;
                        case "getViewFilter": return filter;
                        case "getEndpoint": return service.endpoint();
                        case "getAppToken": return APP;
                        case "getFilesDir": return filesDir;
                        case "getScreenName": return host.getClass().getName();
                        case "getDeviceData": return new JSONObject();
                        case "getUserAttributes": return Collections.emptyMap();
                        case "getSessionStartTime": return 0L;
                        default: return method.getReturnType() == boolean.class ? false : null;
                    }
                });
        FeedbackController controller = new FeedbackController(new ActivityLifecycleMonitor(host, new LifecycleListener() { }), engine, host, sensors);
        controller.setOptions(options);
        return controller;
    }

    private FeedbackLayout open(FeedbackOptions options, Bitmap screenshot) {
        controller(options, null).show(screenshot != null, screenshot);
        form = Robolectric.buildActivity(ProvideFeedbackActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        return (FeedbackLayout) ((ViewGroup) form.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    private static View find(View root, String textOrDescription) {
        ArrayList<View> views = new ArrayList<>();
        root.findViewsWithText(views, textOrDescription, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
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

    private JSONObject received(String text) throws Exception {
        for (String feedback : service.received("app:" + APP, "feedback")) {
            if (new JSONObject(feedback).getString("text").equals(text)) return new JSONObject(feedback);
        }
        return null;
    }

    @Test
    public void aShakeOpensThePromptAndItsYesTheForm() {
        SensorManager sensors = (SensorManager) host.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        controller(new FeedbackOptions.Builder().build(), sensors).startShakeDetection();

        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {1, 2, 9.8f}).setTimestamp(1).build());
        assertEquals(null, ShadowDialog.getLatestDialog());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {25, 20, 9.8f}).setTimestamp(2).build());
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());

        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(ProvideFeedbackActivity.class.getName(), intent.getComponent().getClassName());
        form = Robolectric.buildActivity(ProvideFeedbackActivity.class, intent).setup();
        assertTrue(((ViewGroup) form.get().findViewById(android.R.id.content)).getChildAt(0) instanceof FeedbackLayout);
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
        JSONObject posted = received("Edited screenshot");
        assertEquals("someone@example.com", posted.getString("reporterEmail"));
        assertEquals(BitmapUtils.compressBitmap(edited).length, posted.getInt("screenshot.bytes"));
        assertNotEquals(BitmapUtils.compressBitmap(original).length, posted.getInt("screenshot.bytes"));
    }

    @Test
    public void aFailedSendIsKeptAndSentAtTheNextStart() throws Exception {
        service.setReachable(false);
        send(open(new FeedbackOptions.Builder().setCallback(callback).build(), screen()), "While offline", "");
        StubServer.await(() -> !heard.isEmpty());
        assertEquals("[failed 1 While offline]", heard.toString());
        assertEquals(1, FeedbackReporter.feedbackCount(filesDir));

        service.setReachable(true);
        PendingUploads.uploadAll(filesDir, new ApiClient(service.endpoint()));
        StubServer.await(() -> FeedbackReporter.feedbackCount(filesDir) == 0);
        JSONObject posted = received("While offline");
        assertEquals(host.getClass().getName(), posted.getString("screenName"));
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
