/*
 * Client for one REST endpoint, where each call uses a fresh AsyncHttpClient. Most calls post
 * RequestParams to the endpoint with the method in a method query parameter. Screenshots go out as
 * raw bytes with their params in the query string, and events go out gzip-compressed. sendEvents
 * and sendEventsToCollector let it serve as an upload sender, and the endpoint is passed to the
 * Uploader superclass as well as kept here. Results reach the caller only through the supplied
 * AsyncHttpResponseHandler.
 */
package com.lanviza.library.net;

import android.net.Uri;
import android.util.Log;

import com.lanviza.Config;
import com.lanviza.library.http.AsyncHttpClient;
import com.lanviza.library.http.AsyncHttpResponseHandler;
import com.lanviza.library.http.RequestParams;
import com.lanviza.network.api.Uploader;
import com.lanviza.utils.Strings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class RestClient extends Uploader implements com.lanviza.network.upload.Uploader {
  private static final String BUILD_PARAM = "build";

  private static final String DATA_PARAM = "data";

  private static final String SESSION_TOKEN_PARAM = "sessionToken";

  public static final int REASON_MUTED = 100;
  public static final int REASON_EXPIRED = 101;
  public static final int REASON_INVALID_TOKEN = 107;
  public static final int REASON_SESSION_NOT_STARTED = 119;
  public static final int REASON_PERMANENT_REDIRECT = 122;

  public static final int API_VERSION = 2;

  /** The REST endpoint. */
  public final String endpoint;

  public RestClient(final String endpoint) {
    super(endpoint);
    this.endpoint = endpoint;
  }

  public void startSession(RequestParams params, final AsyncHttpResponseHandler resHandler) {
    // Session start is the only call given its own timeout of 30000 ms; the others keep the client
    // default.
    this.post(Strings.REST_METHOD_SESSION_START, params, resHandler, 30000);
  }

  public void resumeSession(RequestParams params, final AsyncHttpResponseHandler resHandler) {
    post(Strings.REST_METHOD_SESSION_RESUME, params, resHandler);
  }

  public void getDistributionStatus(RequestParams params, final AsyncHttpResponseHandler resHandler) {
    post(Strings.REST_METHOD_GET_DISTRIBUTION_STATUS, params, resHandler);
  }

  public void addEvents(String build, String sessionToken, String data, final AsyncHttpResponseHandler resHandler) {
    // Build and session token travel in the URL, as in E?method=M&build=B&sessionToken=T for
    // endpoint E.
    sendEvents(build, sessionToken, data, resHandler, getRestEndpoint(endpoint, Strings.REST_METHOD_ADD_EVENTS, build, sessionToken));
  }

  /**
   * Same as the overload above, but the endpoint parameter shadows the field, so events go to the
   * given collector instead of the stored endpoint.
   */
  public void addEvents(String build, String sessionToken, String endpoint, String data
      , final AsyncHttpResponseHandler resHandler) {
    sendEvents(build, sessionToken, data, resHandler, getRestEndpoint(endpoint, Strings.REST_METHOD_ADD_EVENTS, build, sessionToken));
  }

  public void addCrashReport(RequestParams params, final AsyncHttpResponseHandler resHandler) {
    post(Strings.REST_METHOD_ADD_CRASHREPORT, params, resHandler);
  }

  public void addAnonymousCrashReport(RequestParams params, final AsyncHttpResponseHandler resHandler) {
    post(Strings.REST_METHOD_ADD_ANONYMOUS_CRASH, params, resHandler);
  }

  public void addCrashReportForSession(String data , String sessionToken, final AsyncHttpResponseHandler resHandler) {
    // Wraps the data and token as form params and sends them as an ordinary crash report.
    RequestParams params = new RequestParams();
    params.put(SESSION_TOKEN_PARAM, sessionToken);
    params.put(DATA_PARAM, data);
    addCrashReport(params, resHandler);
  }

  public void addScreenshot(RequestParams params, final AsyncHttpResponseHandler resHandler) {
    post(Strings.REST_METHOD_ADD_SCREENSHOT, params, resHandler);
  }

  public void addScreenshot(Map<String, String> params, byte image[], AsyncHttpResponseHandler resHandler) {
    // The method sits in the base URL. Each map entry is then appended as an encoded query
    // parameter, and a null map throws before anything is sent.
    final Uri.Builder builder = Uri.parse(getRestEndpoint(Strings.REST_METHOD_ADD_SCREENSHOT)).buildUpon();

    // attach params
    for (String key : params.keySet()) {
      builder.appendQueryParameter(key, params.get(key));
    }

    final String url = builder.toString();
    AsyncHttpClient client = new AsyncHttpClient();
    // The image bytes form the whole request body, labelled image/jpeg.
    client.post(null, url , image , "image/jpeg", resHandler);
  }

  public void addEncryptedScreenshot(Map<String, String> params, byte[] image, AsyncHttpResponseHandler resHandler) {
    // build url
    final Uri.Builder builder = Uri.parse(getRestEndpoint(Strings.REST_METHOD_ADD_ENCRYPTED_SCREENSHOT)).buildUpon();

    // attach params
    for (String key : params.keySet()) {
      builder.appendQueryParameter(key, params.get(key));
    }

    // get url string
    final String url = builder.toString();

    // send payload
    AsyncHttpClient client = new AsyncHttpClient();
    // Same flow as addScreenshot, but with a different method and an opaque byte body.
    client.post(null, url, image, "application/octet-stream", resHandler);
  }

  public void attachFile(RequestParams params, final AsyncHttpResponseHandler resHandler) {
    // Logs the cleaned endpoint, not the file being sent.
    Log.d(Config.TAG, "Sending file to: " + " " + Strings.clean(endpoint));

    post(Strings.REST_METHOD_ATTACH_FILE, params, resHandler);
  }
  
  public void addBuildInfo(RequestParams params, final AsyncHttpResponseHandler resHandler) {
    post(Strings.REST_METHOD_ADD_BUILD_INFO, params, resHandler);
  }

  public void addUserFeedback(RequestParams params,
      final AsyncHttpResponseHandler resHandler) {

    Log.d(Config.TAG, "Sending feedback to: " + " " + Strings.clean(endpoint));

    post(Strings.REST_METHOD_ADD_USER_FEEDBACK, params, resHandler);
  }

  public void addAnonymousUserFeedback(RequestParams params,
      final AsyncHttpResponseHandler resHandler) {
    Log.d(Config.TAG, "Sending anonymous feedback to: " + " " + Strings.clean(endpoint));

    post(Strings.REST_METHOD_ADD_ANONYMOUS_USER_FEEDBACK, params, resHandler);
  }

  public void addAudioRecording(RequestParams params, final AsyncHttpResponseHandler resHandler) {
    post(Strings.REST_METHOD_ADD_AUDIO_RECORDING, params, resHandler);
  }
  
  public void setUserData(RequestParams params, final AsyncHttpResponseHandler resHandler) {
    post(Strings.REST_METHOD_SET_USER_DATA, params, resHandler);
  }

  public void closePreviousSession(RequestParams params, final AsyncHttpResponseHandler resHandler) {
    // Unlike the other calls, this one uses GET, so the method travels as a request parameter
    // rather than in the URL string.
    this.get(Strings.REST_METHOD_CLOSE_PREVIOUS_SESSION, params, resHandler);
  }

  @Override
  public void sendEvents(String build, String token, String json, AsyncHttpResponseHandler callback) {
    addEvents(build, token, json, callback);
  }

  @Override
  public void sendEventsToCollector(String build, String token, String collector, String json, AsyncHttpResponseHandler callback) {
    addEvents(build, token, collector, json, callback);
  }

  public void postSessionKey(RequestParams params, AsyncHttpResponseHandler resHandler) {
    // Alias that closes the previous session through the GET request.
    closePreviousSession(params, resHandler);
  }

  public void sendUserData(RequestParams params, AsyncHttpResponseHandler resHandler) {
    setUserData(params, resHandler);
  }

  public String getEndpoint() {
    return endpoint;
  }

  private String getRestEndpoint(final String method) {
    // Assumes the endpoint has no query string of its own: endpoint E and method M give
    // E?method=M.
    return endpoint + "?method=" + method;
  }

  private static String getRestEndpoint(final String endpoint, final String method, final String build, final String sessionToken) {
    // Values are joined without URL encoding, so a token containing & or = alters the query.
    return endpoint + "?method=" + method + "&" + BUILD_PARAM + "=" + build + "&" + SESSION_TOKEN_PARAM + "=" + sessionToken;
  }

  private void post(final String method, final RequestParams params, final AsyncHttpResponseHandler resHandler) {
    // A null timeout makes the four-argument post skip setTimeout.
    this.post(method, params, resHandler, null);
  }

  private void post(final String method, final RequestParams params, final AsyncHttpResponseHandler resHandler, final Integer timeout) {
    AsyncHttpClient client = new AsyncHttpClient();
    if (timeout != null) {
      client.setTimeout(timeout);
    }
    String restEndpoint = getRestEndpoint(method);
    client.post(restEndpoint, params, resHandler);
  }

  private void postJson(final String url , final byte[] data , final AsyncHttpResponseHandler resHandler) {
    AsyncHttpClient client = new AsyncHttpClient();
    client.post(null, url , data , "application/json", resHandler);
  }

  private void get(final String method, final RequestParams params, final AsyncHttpResponseHandler resHandler) {
    // Adds the method key to the caller's params object, so that object is changed after the call.
    params.put("method", method);
    AsyncHttpClient client = new AsyncHttpClient();
    client.get(endpoint, params, resHandler);
  }

  /**
   * Send GZIPed data; if encoding or compression fails, revert to a plain form post.
   */
  private void sendEvents(final String build, final String token, final String data, final AsyncHttpResponseHandler resHandler, final String url) {
    try {
      // Any Throwable thrown while encoding, compressing or starting the post leads to the
      // fallback. The gzipped body is sent with the application/json content type.
      final byte[] array = data.getBytes("UTF-8");
      final byte[] zipped = compress(array);
      postJson(url, zipped, resHandler);
    } catch (Throwable t) {
      // The fallback posts build, token and raw data as form fields to the same URL, which already
      // carries build and token in its query.
      RequestParams params = new RequestParams();
      params.put(BUILD_PARAM, build);
      params.put(SESSION_TOKEN_PARAM, token);
      params.put(DATA_PARAM, data);
      new AsyncHttpClient().post(url, params, resHandler);
    }
  }

  private byte[] compress(byte[] array) throws IOException {
    // The input length is only the starting capacity; the buffer grows if the output is larger.
    ByteArrayOutputStream bos = new ByteArrayOutputStream(array.length);
    GZIPOutputStream gzip = new GZIPOutputStream(bos);
    gzip.write(array);
    // Closing the gzip stream before toByteArray writes the remaining deflated data and the gzip
    // trailer into bos; reading earlier would give a truncated stream.
    gzip.close();
    byte[] ret = bos.toByteArray();
    bos.close();

    return ret;
  }
}
