/*
 * Saves the screen shown at a crash as a JPEG, together with its upload parameters and an optional
 * view-hierarchy event file, and uploads them when the next session starts. The three files share
 * the suffix "<sessionToken>.<millis>" after their own prefixes. Upload finds the params and
 * view-node files from a screenshot's name by swapping the prefix. The stored "collector" endpoint
 * selects the RestClient, and each request is handed the paths of the files it sent through
 * RemoveFileUponSuccess.
 */
package com.lanviza.modules.crash;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.lanviza.Config;
import com.lanviza.appState.AppStateProvider;
import com.lanviza.appState.LifecycleCallbacks;
import com.lanviza.config.Options;
import com.lanviza.events.Event;
import com.lanviza.library.net.RemoveFileUponSuccess;
import com.lanviza.library.net.RestClient;
import com.lanviza.modules.capture.BitmapAndViewNode;
import com.lanviza.modules.capture.UpdateScreenShotTask;
import com.lanviza.utils.FileUtils;
import com.lanviza.utils.PrefixFilenameFilter;
import com.lanviza.utils.Strings;
import com.lanviza.utils.ViewNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Driven by the two lifecycle callbacks below: onCrash writes files and onStartNewSession reads
 * them back and sends them.
 */
public class LastScreenshotReporter extends LifecycleCallbacks {

    private final AppStateProvider stateProvider;
    /**
     * Never reassigned in this class, so the seq in the saved view-node event and the seq sent
     * with the screenshot are the same value.
     */
    private String screenshotSeq = "1000000";

    public LastScreenshotReporter(AppStateProvider stateProvider) {
        this.stateProvider = stateProvider;
    }

    @Override
    public void onStartNewSession(Context context) {
        // Sends screenshots left by a crash in an earlier run; read() finds them by file prefix.
        uploadLastScreenshot();
    }

    @Override
    public void onCrash(Context context, BitmapAndViewNode currentScreenShot) {
        saveLastScreenshot(currentScreenShot);
    }

    /**
     * Each screenshot has its own try, so a missing or unreadable file for one name logs an error
     * and the loop moves on to the next name.
     */
    void uploadLastScreenshot() {
        for (String screenshotName : read()) {
            try {
                Log.v(Config.TAG, "Sending " + screenshotName);
                File screenshotFile = new File(stateProvider.filesDirPath() + "/" + screenshotName);
                // The JPEG bytes are read before anything else, so a missing screenshot file skips
                // the whole entry, including its view node.
                byte[] content = FileUtils.readEntireFileRaw(screenshotFile);
                // For example, "lanviza-last-screenshot.T.5" maps to
                // "lanviza-screenshot-params.T.5".
                String paramsPath = screenshotName.replace("lanviza-last-screenshot", "lanviza-screenshot-params");
                String paramsAbsolutePath = stateProvider.filesDirPath() + "/" + paramsPath;

                // The params file holds the HashMap written by saveLastScreenshot; its values were
                // all stored as strings, which is what makes this cast usable.
                @SuppressWarnings("unchecked")
                Map<String, String> screenshotParams = (Map<String, String>) FileUtils.readObject(paramsAbsolutePath);
                // A params map without "collector" skips this screenshot, which stays on disk.
                if (!screenshotParams.containsKey("collector")) continue;
                // "collector" is removed after reading so it picks the client but is not sent as a
                // screenshot parameter.
                String collector = screenshotParams.get("collector");
                screenshotParams.remove("collector");

                // Uses the endpoint recorded at crash time, not the current session's client.
                RestClient client = stateProvider.getRestClientFactory().getRestClient(collector);
                String viewNodePath = screenshotName.replace("lanviza-last-screenshot", "lanviza-last-viewnode");
                String viewNodeAbsolutePath = stateProvider.filesDirPath() + "/" + viewNodePath;

                // This inner try keeps the screenshot upload going when no view-node file exists,
                // for example when saveLastScreenshot had a null view node or its write failed.
                try {
                    File viewNodeFile = new File(viewNodeAbsolutePath);
                    String viewNodeJson = FileUtils.readEntireFile(viewNodeFile);
                    // The stored JSON string is sent unchanged, under the session token of the
                    // crashed session rather than the current one.
                    client.addEvents(Config.BUILD, screenshotParams.get("sessionToken"), viewNodeJson, new RemoveFileUponSuccess(viewNodeAbsolutePath));
                } catch (Exception e) {
                    log("Can't find a viewNode " + viewNodeAbsolutePath, e);
                }

                screenshotParams.put("seq", screenshotSeq);

                // The screenshot and its params file are handed over together, while the view-node
                // file went with its own request above.
                client.addScreenshot(screenshotParams, content, new RemoveFileUponSuccess(screenshotFile.getAbsolutePath(), paramsAbsolutePath));

            } catch (Exception e) {
                log("Could not send last screenshot data from " + screenshotName, e);
            }
        }
    }

    /**
     * Returns bare file names, not paths, and never returns null: a null files dir, a failed
     * listing or an exception all give an empty array.
     */
    private String[] read() {
        String[] files = new String[0];

        String path = stateProvider.filesDirPath();
        Log.v(Config.TAG, "Absolute path: " + path);
        if (path == null) {
            return files;
        }

        try {
            File dir = new File(path + "/");
            // File.list returns null when the path is not a directory or cannot be read; that case
            // is turned into an empty array below.
            files = dir.list(new PrefixFilenameFilter("lanviza-last-screenshot"));
            if (files != null && files.length > 0) {
                log("Found " + files.length + " screenshots");
            } else {
                log("No previous screenshot found");
                if (files == null) {
                    files = new String[0];
                }
            }
        } catch (Exception e) {
            log("Can't send old screenshot", e);
            files = new String[0];
        }

        return files;
    }

    /**
     * Writes nothing for a null screen, an invalid session or disabled video; those checks run
     * before any bitmap work.
     */
    void saveLastScreenshot(BitmapAndViewNode currentScreen) {
        if (currentScreen == null) return;
        if (!stateProvider.isValidSession()) {
            log("SaveLastScreenshot can't work, no valid session");
            return;
        }
        if (!stateProvider.getOptions().isVideoEnabled()) {
            log("SaveLastScreenshot can't work, video is disabled");
            return;
        }

        // Taken once so all three file names share the same suffix; the "timestamp" parameter
        // below reads the clock again and can differ slightly.
        long now = System.currentTimeMillis();

        // Get the bitmap of the view.
        Bitmap bitmap = currentScreen.getBitmap();

        // Get the view node.
        ViewNode viewNode = currentScreen.getViewNode();

        // Output the bitmap pixels into a byte array
        final ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        jpg.reset();

        Options options = stateProvider.getOptions();
        final int jpegQuality = options.getJpegQuality();

        // Each side is multiplied by the scaling option and truncated by the int cast, e.g. 1081 ×
        // 0.5 = 540.5 becomes 540.
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * options.getVideoScaling()), (int) (bitmap.getHeight() * options.getVideoScaling()), true);
        resizedBitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, jpg);

        byte[] imageByteArray = jpg.toByteArray();

        // Example name: "lanviza-last-screenshot.T.N" for session token T and time N.
        String fileToSavePath = stateProvider.filesDirPath() + "/" + "lanviza-last-screenshot" + "." + stateProvider.session().getToken() + "." + now;
        FileUtils.writeEntireFileSafely(new File(fileToSavePath), imageByteArray);

        // Declared with Object values, but every value put here is a String, which
        // uploadLastScreenshot depends on when it casts the map.
        Map<String, Object> screenshotParams = new HashMap<String, Object>(8);
        screenshotParams.put("sessionToken", stateProvider.session().getToken());
        screenshotParams.put("timestamp", String.valueOf(System.currentTimeMillis()));

        // The activity name is read twice; "NONE" stands in when it is null.
        String resolvedActivity = stateProvider.getCurrentActivityName() != null ? stateProvider.getCurrentActivityName() : "NONE";
        screenshotParams.put(Strings.ACTIVITY_NAME, resolvedActivity);

        screenshotParams.put("type", String.valueOf(UpdateScreenShotTask.IMAGE_TYPE_SCREENSHOT));

        // Stores the current session's endpoint so a later session uploads to the server that
        // owned the crashed session.
        screenshotParams.put("collector", stateProvider.session().getRestClient().getEndpoint());

        fileToSavePath = stateProvider.filesDirPath() + "/" + "lanviza-screenshot-params" + "." + stateProvider.session().getToken() + "." + now;
        FileUtils.writeEntireFileSafely(new File(fileToSavePath), screenshotParams);

        // A failure while building or writing the view-node file is swallowed, leaving only the
        // screenshot and params files, which the upload tolerates.
        if (viewNode != null) {
            try {
                fileToSavePath = stateProvider.filesDirPath() + "/" + "lanviza-last-viewnode" + "." + stateProvider.session().getToken() + "." + now;
                Map<String, Object> viewNodeParams = new HashMap<String, Object>(2);
                viewNodeParams.put("seq", screenshotSeq);
                viewNodeParams.put("viewNode", viewNode);
                // 23: view hierarchy event
                Event viewNodeEvent = new Event(Event.EVENT_TYPE_VIEWTREE, viewNodeParams);
                JSONArray viewNodeEvents = new JSONArray();
                viewNodeEvents.put(viewNodeEvent.toJSONObject());
                JSONObject viewNodeMetadata = new JSONObject();
                viewNodeMetadata.put("events", viewNodeEvents);
                // Saved as {"events":[...]} text, the body later passed to addEvents.
                FileUtils.writeEntireFileSafely(new File(fileToSavePath), viewNodeMetadata.toString());
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Verbose log for normal progress; the overload below logs at error level with the exception.
     */
    private static void log(String msg) {
        Log.v(Config.TAG, msg);
    }

    private static void log(String msg, Throwable e) {
        Log.e(Config.TAG, msg, e);
    }
}
