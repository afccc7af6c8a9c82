/*
 * Starts the SDK for a token that the stub server answers with an update, and follows each way the
 * new-version prompt can end. Before each test, setUp builds a foreground host Activity whose
 * package info lists the install permission, and beginOutdated starts the SDK on it and waits for
 * the prompt. Accepting leads from the positive button to an AutoUpdateActivity intent, then to
 * the installer intent that activity starts once the APK has downloaded. Declining leads on to a
 * session whose start request and events record the refusal. The last test builds NewVersionDialog
 * directly, with a listener, to see which reason code ends it.
 */
package com.lanviza.engine.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.lanviza.DistributionStatus;
import com.lanviza.HostApp;
import com.lanviza.LanviZa;
import com.lanviza.activities.AutoUpdateActivity;
import com.lanviza.engine.AutoUpdateObject;
import com.lanviza.events.Event;
import com.lanviza.testing.StubServer;
import com.lanviza.utils.Strings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An app whose build is older than the latest the stand-in lists (outdated-app-token): its start
 * is answered 101, the new-version prompt shows, accepting downloads the update in
 * AutoUpdateActivity and starts the installer, declining starts the session without the update;
 * its distribution status; and how the prompt ends when it cannot be shown.
 */
@RunWith(RobolectricTestRunner.class)
public class NewVersionDialogTest extends HostApp {
    /**
     * Token the update URLs are built from: the expected download URL is the service base plus
     * apps/<token>/upgrade.apk.
     */
    private static final String OUTDATED = "outdated-app-token";
    /**
     * Rebuilt before every test; the prompt is shown on it and it starts AutoUpdateActivity.
     */
    private Activity host;

    /** The host app lists REQUEST_INSTALL_PACKAGES, as the in-app update needs above API 25. */
    @Before
    public void appInFrontListingTheInstallPermission() {
        // setup() takes the Activity through create, start and resume, so it is in the foreground
        // when the SDK begins.
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // Writing requestedPermissions on the shadowed package info is how the tests decide
        // whether the permission check passes; the last test empties it again.
        shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName()).requestedPermissions =
                new String[] {"android.permission.INTERNET", "android.permission.REQUEST_INSTALL_PACKAGES"};
    }

    /**
     * Callers cast the latest dialog to AlertDialog and press its buttons, so this must run before
     * any other dialog is raised in the test.
     */
    private AlertDialog beginOutdated() throws Exception {
        LanviZa.begin(host, OUTDATED);
        // The prompt appears only after the start request has been answered, so the test polls for
        // it instead of reading it at once.
        StubServer.await(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        return prompt;
    }

    @Test
    public void acceptingDownloadsTheUpdateAndStartsTheInstaller() throws Exception {
        // The click's work is posted to the main looper; idle() runs it, so the started activity
        // is recorded before it is read.
        beginOutdated().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent update = shadowOf(host).getNextStartedActivity();
        assertEquals(AutoUpdateActivity.class.getName(), update.getComponent().getClassName());
        // AND-ing with the mask checks that all three flags are set and allows other flags on the
        // intent.
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK;
        assertEquals(flags, update.getFlags() & flags);

        // Building the activity with the recorded intent starts the download there; the test then
        // waits for the installer intent instead of a fixed delay.
        AutoUpdateActivity updater = Robolectric.buildActivity(AutoUpdateActivity.class, update).setup().get();
        StubServer.await(() -> shadowOf(updater).peekNextStartedActivityForResult() != null);
        Intent installer = shadowOf(updater).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // An exact match: the installer intent carries only these two flags, without NEW_TASK.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK, installer.getFlags());
        File apk = new File(installer.getData().getPath());
        assertEquals(updater.getExternalCacheDir(), apk.getParentFile());
        // The downloaded file must match, byte for byte, the file the stub server serves.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/service/upgrade.apk")), Files.readAllBytes(apk.toPath()));
        // The callbacks in the order heard: the session fails first, then the update is offered
        // with its URL appended directly to the callback name, then the download starts.
        assertEquals(Arrays.asList("onSessionFailed", "onAutoUpdateAvailable" + service.base() + "apps/" + OUTDATED + "/upgrade.apk",
                "onAutoUpdateDownloadStarted"), heard);
        // The accepted update leaves the SDK with no session URL.
        assertNull(LanviZa.getSessionUrl());
    }

    @Test
    public void decliningStartsTheSessionIgnoringTheUpdate() throws Exception {
        beginOutdated().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        awaitSession();
        assertTrue(heard.contains("onAutoUpdateDismissed"));
        // The second start request's options string includes OPTION_IGNORE_AUTO_UPDATE.
        assertTrue(received("start").getString("options").contains(Strings.OPTION_IGNORE_AUTO_UPDATE));
        boolean recorded = false;
        // Events of type 16 carry their own type inside data; OR-ing keeps recorded true once any
        // one event matches.
        for (JSONObject event : ofType(stopAndReadEvents(), 16)) {
            JSONObject data = event.getJSONObject("data");
            recorded |= data.getInt("type") == Event.META_TYPE_AUTO_UPGRADE_IGNORED
                    && data.getInt("reason") == AutoUpdateObject.NO_UPGRADE_REASON_USER_SELECTED_NO;
        }
        assertTrue(recorded);
    }

    @Test
    public void distributionStatusIsTheServicesAnswer() throws Exception {
        // A one-element array lets the lambda store the result, because a lambda can only capture
        // effectively final locals.
        DistributionStatus[] status = new DistributionStatus[1];
        // This passes the application, not the host Activity, so the status query needs no
        // foreground screen.
        LanviZa.checkDistributionStatus(app, OUTDATED, s -> status[0] = s);
        StubServer.await(() -> status[0] != null);
        assertTrue(status[0].isEnabled());
        assertTrue(status[0].isAutoUpdateAvailable());
        assertEquals(service.base() + "apps/" + OUTDATED + "/upgrade.apk", status[0].getAutoUpdateDownloadUrl());
    }

    @Test
    public void withoutAnActivityOrTheInstallPermissionThePromptEndsWithItsReason() throws Exception {
        // The codes are kept in call order, so the final list assertion also checks their order.
        List<Integer> results = new ArrayList<>();
        UpdateListener listener = new UpdateListener() {
            @Override public void onUpdateResult(int resultCode) { results.add(resultCode); }
            @Override public void onDownloadStarted() { }
        };
        // upgradeUrl points at the service base; the same answer is given to both dialogs.
        JSONObject answer = new JSONObject().put("appName", "Outdated Example").put("newVersion", "2.0").put("upgradeUrl", service.base());
        NewVersionDialog noActivity = new NewVersionDialog(listener);
        noActivity.setResponse(answer);
        // With a null Activity the dialog cannot show; isPending being false means it ended at
        // once, reporting NO_UPGRADE_REASON_NO_ACTIVITY.
        noActivity.show(null, false);
        assertFalse(noActivity.isPending());

        // An empty list means the second dialog finds REQUEST_INSTALL_PACKAGES missing.
        shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName()).requestedPermissions = new String[0];
        NewVersionDialog noPermission = new NewVersionDialog(listener);
        noPermission.setResponse(answer);
        noPermission.show(host, false);
        assertFalse(noPermission.isPending());
        // Neither dialog was shown, so Robolectric has recorded no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(Arrays.asList(AutoUpdateObject.NO_UPGRADE_REASON_NO_ACTIVITY,
                AutoUpdateObject.NO_UPGRADE_REASON_MISSING_REQUEST_INSTALL_PACKAGES_PERMISSION), results);
    }
}
