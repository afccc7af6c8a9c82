package com.lanviza.engine;

import android.graphics.Bitmap;
import android.util.Log;

import com.lanviza.Config;
import com.lanviza.library.net.RestClient;
import com.lanviza.library.net.RestClientFactory;
import com.lanviza.modules.capture.PixelsData;
import com.lanviza.utils.BitmapUtils;
import com.lanviza.utils.Strings;

import java.util.Timer;

public class Session {

    /**
     * Fixed when the class loads, so it stays the same for the life of the process.
     */
    public static final String ANONYMOUS_TOKEN = "anonymous-" + System.currentTimeMillis();
    private RestClient restClient;
    private String token = null;
    private Timer recorderTimer;

    private Bitmap currentBitmap;
    private PixelsData pixelsData;

    private boolean isCorrelationIdSent = false;
    private boolean isNetworkAvailable = true;
    private String webUrl;

    public void init(String token, RestClientFactory restClientFactory, String endpoint) {
        this.token = token;

        if ( !endpoint.startsWith("http://") && !endpoint.startsWith("https://") ) {
            endpoint = "http://"+endpoint+"/services/";
        }

        Log.d(Config.TAG, "Using "+ Strings.clean(endpoint) +" as our endpoint for events");
        this.restClient = restClientFactory.getRestClient(endpoint);

        // Each init creates a new timer.
        recorderTimer = new Timer("lanviza-recorder");
    }

    public String getToken() {
        return token;
    }

    public RestClient getRestClient() {
        return restClient;
    }

    public boolean isNetworkAvailable() {
        return isNetworkAvailable;
    }

    public void setNetworkAvailable(boolean networkAvailable) {
        isNetworkAvailable = networkAvailable;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    public Timer getRecorderTimer() {
        return recorderTimer;
    }


    public Bitmap getCurrentBitmapCopy() {
        if (pixelsData != null) {
            // Pixel data takes priority over a plain bitmap. The converted buffer is stored back
            // into pixelsData and then used to build an ARGB_8888 bitmap.
            pixelsData.bitmapBuffer = BitmapUtils.makeBigEndianAndFlip(pixelsData.getBitmapBuffer(), pixelsData.getWidth(), pixelsData.getHeight());
            return Bitmap.createBitmap(pixelsData.bitmapBuffer, pixelsData.getWidth(), pixelsData.getHeight(), Bitmap.Config.ARGB_8888);
        }
        // always create copy of bitmap, since previous bitmap may still be used
        if (currentBitmap != null)
            return Bitmap.createBitmap(currentBitmap);
        // Null when neither pixel data nor a bitmap has been set.
        return null;
    }

    public Session setCurrentBitmap(Bitmap bitmap) {
        this.currentBitmap = bitmap;
        return this;
    }

    public void setCurrentBitmap(PixelsData pixelsData) {
        this.pixelsData = pixelsData;
    }
}
