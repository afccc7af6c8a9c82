/*
 * Persists feedback forms to disk and later replays them to the server. writeFeedbackToDisk
 * serialises the fields and the optional screenshot into a uniquely named file. uploadFeedback
 * lists the same files through FEEDBACK_FILES, parses each one back into RequestParams and posts
 * it with a handler that frees the file's path when the request finishes. The static sending set
 * is the state shared between concurrent upload calls and those handlers, and it is touched only
 * under its own lock.
 */
package com.lanviza.modules.feedback;

import android.util.Base64;
import android.util.Log;

import com.lanviza.Config;
import com.lanviza.library.http.RequestParams;
import com.lanviza.library.net.RemoveFileUponSuccess;
import com.lanviza.library.net.RestClient;
import com.lanviza.utils.Strings;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Feedback that could not be sent, kept in the files dir as one `lanviza-feedback.*` JSON file
 * each (its form fields, its token and the JPEG screenshot in Base64), and sent again with the
 * next start. A file is deleted once the service took it.
 */
public class FeedbackReporter {

    private static final String PARAMS = "params";
    private static final String SCREENSHOT = "screenshot";
    private static final String SESSION_TOKEN = "sessionToken";
    /**
     * Appended after the timestamp in file names, so two writes in the same millisecond still get
     * different names, such as <millis>-1 and <millis>-2.
     */
    private static final AtomicInteger counter = new AtomicInteger();
    /**
     * Files being sent now, so that a second call does not send them twice.
     */
    private static final Set<String> sending = new HashSet<>();

    /**
     * Matches every name that starts with the prefix, whatever follows it, so feedbackCount and
     * uploadFeedback see every file writeFeedbackToDisk creates.
     */
    private static final FilenameFilter FEEDBACK_FILES = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            return name.startsWith(Strings.FEEDBACK_FILENAME_PREFIX);
        }
    };

    /**
     * @param params   the form fields and the token (`sessionToken`, or `token` for the app)
     * @param image    the JPEG screenshot, or null
     * @param filesDir where to keep it; nothing is kept when it is null
     */
    public static void writeFeedbackToDisk(HashMap<String, String> params, byte[] image, String filesDir) {
        if (filesDir == null) {
            return;
        }
        File file = new File(filesDir, Strings.FEEDBACK_FILENAME_PREFIX + "." + System.currentTimeMillis() + "-" + counter.incrementAndGet());
        try (OutputStream out = new FileOutputStream(file)) {
            JSONObject json = new JSONObject();
            // The whole map goes under params, token included, so uploadFeedback can pick the
            // endpoint from it later.
            json.put(PARAMS, new JSONObject(params));
            if (image != null) {
                // NO_WRAP keeps the Base64 text on one line, and decoding in uploadFeedback uses
                // the same flag.
                json.put(SCREENSHOT, Base64.encodeToString(image, Base64.NO_WRAP));
            }
            // Written as UTF-8 bytes to match read(), which decodes the file as UTF-8.
            out.write(json.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            Log.w(Config.TAG, "Could not keep the feedback", e);
            // Any failure after the name was chosen, whether from building the JSON or from
            // writing, deletes the partial file so a later upload does not pick it up.
            file.delete();
        }
    }

    /**
     * @return how many feedbacks wait in filesDir (0 when it is null)
     */
    public static int feedbackCount(String filesDir) {
        // listFiles returns null when the directory is missing or unreadable, and that counts as 0
        // here.
        File[] files = filesDir == null ? null : new File(filesDir).listFiles(FEEDBACK_FILES);
        return files == null ? 0 : files.length;
    }

    /**
     * Sends every kept feedback to the feedback method of its token.
     */
    public static void uploadFeedback(String filesDir, RestClient client) {
        File[] files = filesDir == null ? null : new File(filesDir).listFiles(FEEDBACK_FILES);
        if (files == null || client == null) {
            return;
        }
        for (File file : files) {
            final String path = file.getAbsolutePath();
            synchronized (sending) {
                // add returns false when another call already holds this path, so a file is in
                // flight at most once. The path stays in the set until the request's onFinish, or
                // the parse failure below, removes it.
                if (!sending.add(path)) {
                    continue;
                }
            }
            RequestParams params;
            boolean withSession;
            try {
                JSONObject json = new JSONObject(read(file));
                JSONObject fields = json.getJSONObject(PARAMS);
                Map<String, String> map = new HashMap<>();
                for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // Copies every field as a string. A JSON null becomes a Java null rather than
                    // the text "null" that getString would return.
                    map.put(key, fields.isNull(key) ? null : fields.getString(key));
                }
                params = new RequestParams(map);
                if (json.has(SCREENSHOT)) {
                    // The screenshot is sent as a stream over the decoded bytes, under the same
                    // key it was stored with.
                    params.put(SCREENSHOT, new ByteArrayInputStream(Base64.decode(json.getString(SCREENSHOT), Base64.NO_WRAP)));
                }
                // Only a non-null sessionToken selects the user endpoint; an absent or null token
                // sends the feedback anonymously.
                withSession = map.get(SESSION_TOKEN) != null;
            } catch (Exception e) {
                Log.w(Config.TAG, "Dropping unreadable feedback " + file.getName(), e);
                // A file that cannot be read or parsed is deleted at once and its path released,
                // so it is never retried on later starts.
                file.delete();
                synchronized (sending) {
                    sending.remove(path);
                }
                continue;
            }
            RemoveFileUponSuccess handler = new RemoveFileUponSuccess(path) {
                @Override
                public void onFinish() {
                    // The parent's handling runs first. The path is then released, so a later call
                    // may send the file again if it still exists.
                    super.onFinish();
                    synchronized (sending) {
                        sending.remove(path);
                    }
                }
            };
            if (withSession) {
                client.addUserFeedback(params, handler);
            } else {
                client.addAnonymousUserFeedback(params, handler);
            }
        }
    }

    private static String read(File file) throws IOException {
        // The buffer is sized from the file's length at this moment.
        byte[] data = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int offset = 0;
            int count;
            // read may return fewer bytes than asked, so the offset advances until the buffer is
            // full or read returns -1 or 0.
            while (offset < data.length && (count = in.read(data, offset, data.length - offset)) > 0) {
                offset += count;
            }
        }
        return new String(data, "UTF-8");
    }
}
