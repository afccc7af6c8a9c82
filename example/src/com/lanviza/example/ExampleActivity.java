/*
 * Shows one text view, then configures and starts the SDK from onCreate in a fixed order:
 * endpoint, begin, user id. The endpoint comes from manifest meta-data, so the host can point at
 * another service without a code change.
 */
package com.lanviza.example;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.lanviza.LanviZa;

/**
 * The example host's one screen. It points the SDK at the service named in the manifest, starts
 * recording and says who the user is.
 */
public class ExampleActivity extends Activity {

    /** The token the service knows this app by. */
    static final String APP_TOKEN = "example-app-token";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Hello from the example app");
        setContentView(text);

        // The endpoint is handed over before begin starts the session.
        LanviZa.setServerEndpoint(endpoint());
        LanviZa.begin(this, APP_TOKEN);
        LanviZa.setUserId("example-user");
    }

    private String endpoint() {
        try {
            // Looks up this package's ApplicationInfo with meta-data included and reads the string
            // stored under the ENDPOINT key.
            return getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("com.lanviza.example.ENDPOINT");
        } catch (PackageManager.NameNotFoundException e) {
            // Rethrown unchecked, so a failed lookup of the app's own package stops onCreate at
            // once.
            throw new IllegalStateException(e);
        }
    }
}
