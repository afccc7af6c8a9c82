package com.lanviza.modules.distribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanviza.DistributionStatus;
import com.lanviza.appState.AppStateProvider;
import com.lanviza.library.net.RestClient;
import com.lanviza.stubs.StubService;
import com.lanviza.testing.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;

/**
 * The distribution status of an app the service stand-in lists, for a build older than its latest.
 */
@RunWith(RobolectricTestRunner.class)
public class DistributionModuleTest {

    @Test
    public void reportsEnabledAndTheUpdateDownloadUrl() throws Exception {
        StubService service = StubServer.get();
        // the app's identity as the engine reports it: an old build (bundleVersion 1)
        AppStateProvider app = (AppStateProvider) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {AppStateProvider.class},
                (proxy, method, args) -> method.getName().equals("getBundleVersion") ? "1" : "0");
        DistributionStatus[] status = new DistributionStatus[1];
        new DistributionModule(app, new RestClient(service.endpoint())).getDistributionStatus("outdated-app-token", s -> status[0] = s);
        StubServer.await(() -> status[0] != null);
        assertTrue(status[0].isEnabled());
        assertTrue(status[0].isAutoUpdateAvailable());
        assertEquals(service.base() + "apps/outdated-app-token/upgrade.apk", status[0].getAutoUpdateDownloadUrl());
    }
}
