/*
 * Starts the example activity on Robolectric's simulated device, then fetches the session URL over
 * HTTP until one body names all three sections or a minute passes, and prints it. The static
 * facade is the only link: the activity begins the SDK in onCreate, and the test reads
 * LanviZa.getSessionUrl().
 */
package com.lanviza.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.lanviza.LanviZa;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Runs the example host under Robolectric against the service stand-in the README starts, then
 * prints what the service holds for the session. Robolectric plays the device: it grants the
 * manifest's permission as an installer would and launches the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        // Granted before the activity is built, because setup() runs onCreate, which begins the
        // SDK straight away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        Robolectric.buildActivity(ExampleActivity.class).setup();

        String held = "";
        // The deadline is 60 000 ms from now, so the loop runs at most about 240 rounds of 250 ms.
        long end = System.currentTimeMillis() + 60000;
        // If the deadline passes first, the last body fetched is printed, and it may still be
        // empty.
        while (!(held.contains("\"events\"") && held.contains("\"screenshots\"") && held.contains("\"userData\""))
                && System.currentTimeMillis() < end) {
            // Runs the tasks posted to the main looper so far, which Robolectric does not run
            // while the test thread sleeps.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(250);
            // A null URL means there is no session yet, so this round only waits and held keeps
            // its last value.
            if (LanviZa.getSessionUrl() != null) {
                held = read(LanviZa.getSessionUrl());
            }
        }
        System.out.println("Session " + LanviZa.getSessionUrl() + " at the service:");
        System.out.println(held);
    }

    private static String read(String url) throws Exception {
        // A failed fetch is thrown out of run and ends the test; the stream is closed either way.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
