package com.lanviza.engine.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.lanviza.activities.AutoUpdateActivity;
import com.lanviza.engine.AutoUpdateObject;
import com.lanviza.library.http.RequestParams;
import com.lanviza.library.net.RestClient;
import com.lanviza.testing.StubServer;
import com.lanviza.utils.Strings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The new-version prompt for a start the service answers with 101 (an app the stand-in marks
 * outdated): the dialog, the download by AutoUpdateActivity and the installer, and the results the
 * engine gets when the prompt ends without an update.
 */
@RunWith(RobolectricTestRunner.class)
public class NewVersionDialogTest {
    private final List<Integer> results = new ArrayList<>();
    private boolean downloadStarted;
    private JSONObject answer;
    private Activity host;

    private final UpdateListener listener = new UpdateListener() {
        @Override public void onUpdateResult(int resultCode) { results.add(resultCode); }
        @Override public void onDownloadStarted() { downloadStarted = true; }
    };

    @Before
    public void startOutdatedApp() throws Exception {
        RequestParams params = new RequestParams();
        params.put(Strings.TOKEN, "outdated-app-token");
        params.put("bundleVersion", "1");
        String endpoint = StubServer.get().endpoint();
        answer = new JSONObject(StubServer.call(h -> new RestClient(endpoint).startSession(params, h)));
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The host app lists REQUEST_INSTALL_PACKAGES, as the in-app update needs above API 25. */
    private void hostListsInstallPermission() {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(packageName).requestedPermissions =
                new String[] {"android.permission.INTERNET", "android.permission.REQUEST_INSTALL_PACKAGES"};
    }

    private AlertDialog show(UpdateDialog dialog) {
        dialog.setResponse(answer);
        dialog.show(host, false);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void acceptingDownloadsTheUpdateToTheCacheAndStartsTheInstaller() throws Exception {
        assertEquals(101, answer.getInt("code"));
        hostListsInstallPermission();
        NewVersionDialog dialog = new NewVersionDialog(listener);
        AlertDialog prompt = show(dialog);
        assertTrue(prompt.isShowing());
        assertTrue(dialog.isPending());
        assertEquals(answer.getString("upgradeUrl"), dialog.getNewVersion());

        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isPending());
        Intent update = shadowOf(host).getNextStartedActivity();
        assertEquals(AutoUpdateActivity.class.getName(), update.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK;
        assertEquals(flags, update.getFlags() & flags);

        AutoUpdateActivity updater = Robolectric.buildActivity(AutoUpdateActivity.class, update).setup().get();
        StubServer.await(() -> shadowOf(updater).peekNextStartedActivityForResult() != null);
        Intent installer = shadowOf(updater).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK, installer.getFlags());
        File apk = new File(installer.getData().getPath());
        assertEquals(updater.getExternalCacheDir(), apk.getParentFile());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/service/upgrade.apk")), Files.readAllBytes(apk.toPath()));
        assertTrue(downloadStarted);
        assertTrue(results.isEmpty());
    }

    @Test
    public void decliningOrNoWayToUpdateEndsThePromptWithItsReason() {
        hostListsInstallPermission();
        NewVersionDialog declined = new NewVersionDialog(listener);
        show(declined).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(declined.isPending());

        NewVersionDialog noActivity = new NewVersionDialog(listener);
        noActivity.setResponse(answer);
        noActivity.show(null, false);
        assertFalse(noActivity.isPending());

        shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName()).requestedPermissions = new String[0];
        show(new NewVersionDialog(listener));
        assertEquals(Arrays.asList(AutoUpdateObject.NO_UPGRADE_REASON_USER_SELECTED_NO, AutoUpdateObject.NO_UPGRADE_REASON_NO_ACTIVITY,
                AutoUpdateObject.NO_UPGRADE_REASON_MISSING_REQUEST_INSTALL_PACKAGES_PERMISSION), results);
    }
}
