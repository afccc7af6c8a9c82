/*
 * Runs one HTTP call on whatever thread executes it, and reports progress to an optional
 * AsyncHttpResponseHandler. The handler gets a start message, then a success or failure message,
 * then a finish message. The nested Builder turns a URL, method, headers and RequestParams into
 * the final URL and body bytes: for GET the parameters go into the query string, and otherwise
 * they become a form-encoded or multipart body. configureConnection() attaches that body only for
 * POST and PUT. Control runs from run() to makeRequestWithRetries(), then makeRequest(), then
 * configureConnection(), and the response goes to sendResponseMessage(); executionCount is the
 * only field that changes between attempts.
 */
package com.lanviza.library.http;

import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.lanviza.Config;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

/**
 * Internal class, representing the HttpURLConnection, that can be executed asynchronously
 */
public class AsyncHttpRequest implements Runnable {

  /**
   * Charset used to URL-encode names and values, both in the query string and in the form body.
   */
  private static final String ENCODING = "UTF-8";
  private static final String PARAMETER_SEPARATOR = "&";
  private static final String NAME_VALUE_SEPARATOR = "=";

  /**
   * May be null; every send below checks for that, so a request without a handler still runs but
   * reports nothing.
   */
  private final AsyncHttpResponseHandler responseHandler;

  private final String url;
  private final HttpRequest.Method method;
  private final Map<String, String> headers;
  /**
   * Body bytes, attached only for POST and PUT in configureConnection(); may be null.
   */
  private final byte[] bytes;
  /**
   * Milliseconds, handed to HttpRequest.setTimeout; the Builder defaults it to 10 000.
   */
  private final int timeout;

  /**
   * Counts failed attempts and is incremented before each Retry decision, so the first failure
   * passes 1.
   */
  private int executionCount;

  public AsyncHttpRequest(String url,
                          HttpRequest.Method method,
                          Map<String, String> headers,
                          byte[] bytes,
                          int timeout,
                          AsyncHttpResponseHandler responseHandler) {
    this.url = url;
    this.method = method;
    this.headers = headers;
    this.bytes = bytes;
    this.timeout = timeout;
    this.responseHandler = responseHandler;
  }

  @Override
  public void run() {
    try {
      // Looper.prepare() throws a RuntimeException when the thread already has a looper, for
      // example a pooled thread running a second request; that case is only logged and the request
      // goes on.
      Looper.prepare();
    } catch (RuntimeException e) {
      Log.w(Config.TAG, "Looper error in AsyncHttpRequest", e);
    }

    try {
      if (responseHandler != null) {
        responseHandler.sendStartMessage();
      }

      // An UnknownHostException is reported inside this call, which then returns normally, so the
      // finish message below still follows that failure message.
      makeRequestWithRetries();

      if (responseHandler != null) {
        responseHandler.sendFinishMessage();
      }
    } catch (IOException e) {
      if (responseHandler != null) {
        responseHandler.sendFailureMessage(e, null);
        responseHandler.sendFinishMessage();
      }
    }
  }

  /**
   * Every failure except UnknownHostException comes back out of the loop as a ConnectException,
   * which run() turns into failure and then finish messages.
   */
  private void makeRequestWithRetries() throws IOException {
    boolean retry = true;
    IOException cause = null;

    Retry retryHandler = new Retry();
    while (retry) {
      try {
        makeRequest();
        return;
      } catch (UnknownHostException e) {

        if (responseHandler != null) {
          responseHandler.sendFailureMessage(e, "can't resolve host");
        }
        return;
      } catch (Throwable e) {

        // Any throwable, including runtime errors from the connection code, is wrapped so that
        // Retry always sees an IOException; only the original's message is kept, not the original
        // as its cause.
        cause = new IOException("Exception in URL Connection: " + e.getMessage());
        retry = retryHandler.retryRequest(cause, ++executionCount);
      }
    }

    // The last wrapped IOException becomes the cause, so its message reaches the handler through
    // getCause().
    ConnectException ex = new ConnectException();
    ex.initCause(cause);
    throw ex;
  }

  private void makeRequest() throws IOException {
    // An interrupted thread skips the request entirely, and the inner check drops a response that
    // arrives after an interruption; neither case sends success or failure, though run() still
    // sends finish.
    if (!Thread.currentThread().isInterrupted()) {
      HttpRequest httpRequest = configureConnection();
      HttpResponse httpResponse = httpRequest.connect();
      if (!Thread.currentThread().isInterrupted()) {
        sendResponseMessage(httpResponse);
      }
    }
  }

  private HttpRequest configureConnection() throws IOException {
    HttpRequest httpRequest = new HttpRequest(url)
      .setUserAgent(Config.HTTP_USER_AGENT)
      .setTimeout(timeout)
      .withHeaders(headers).prepare(method);

    // Only POST and PUT carry a body; for GET the Builder has already moved the parameters into
    // the query string.
    if (method == HttpRequest.Method.POST || method == HttpRequest.Method.PUT) {
      httpRequest.withData(bytes);
    }

    return httpRequest;
  }

  private void sendResponseMessage(HttpResponse response) {
    if (responseHandler == null) {
      return;
    }

    String responseBody = null;
    try {
      responseBody = response.string();
      // Any status from 300 up, redirects included, counts as failure; for example, 404 gives the
      // message "Received response code 404". The body is read first in both branches, so a read
      // error on an error response is reported as a parse failure.
      if (response.code() >= 300) {
        String errorMessage = "Received response code " + response.code();
        responseHandler.sendFailureMessage(new Exception(errorMessage), errorMessage);
      } else {
        responseHandler.sendSuccessMessage(responseBody);
      }
    } catch (IOException e) {
      responseHandler.sendFailureMessage(e, "Failed to parse response");
    }
  }

  static class Retry {

    private final int retryCount = 3;

    /**
     * Throws IllegalArgumentException for a null exception; each call logs the exception before
     * deciding.
     */
    public boolean retryRequest(IOException exception, int executionCount) {
      if (exception == null) {
        throw new IllegalArgumentException("Exception parameter may not be null");
      }

      Log.w("retryRequest", "Exception", exception);

      if (executionCount > retryCount) {
        return false;
      }

      if (exception instanceof InterruptedIOException) {
        return false;
      } else if (exception instanceof UnknownHostException) {
        return false;
      } else if (exception instanceof SSLHandshakeException) {
        return false;
      }

      return false;
    }
  }

  public static class Builder {

    /**
     * Appears both in the Content-Type header and between the body parts, so both must come from
     * this one constant.
     */
    private static final String BOUNDARY = "EZg2YAjpj1YPo2yp";

    /**
     * The built request receives this same map, not a copy.
     */
    private final HashMap<String, String> headers = new HashMap<String, String>();
    private String url;
    private HttpRequest.Method method = HttpRequest.Method.GET;
    private RequestParams params;
    private AsyncHttpResponseHandler handler;
    /**
     * Milliseconds: 10 * 1000 is 10 seconds unless setTimeout is called.
     */
    private int timeout = 10 * 1000;
    private byte[] bytes;
    /**
     * When left null, build() derives the type from the parameters and replaces any bytes given
     * through setBytes.
     */
    private String contentType = null;

    public AsyncHttpRequest build() {
      byte[] bytes = this.bytes;
      String contentType = this.contentType;
      // Throws NullPointerException if setUrl was never called, because StringBuilder rejects a
      // null string.
      StringBuilder queryBuilder = new StringBuilder(this.url);
      Map<String, RequestParams.FileWrapper> fileParams = params == null ? Collections.<String, RequestParams.FileWrapper>emptyMap() : params.getFileParams();
      Map<String, String> urlParams = params == null ? Collections.<String, String>emptyMap() : params.getUrlParams();

      // With an explicit content type, the bytes from setBytes are sent unchanged, and
      // RequestParams only affect the query string of a GET.
      if (contentType == null) {
        if (fileParams.isEmpty()) {
          contentType = "application/x-www-form-urlencoded";
          bytes = urlEncode(urlParams);
        } else {
          contentType = "multipart/form-data; boundary=" + BOUNDARY;
          // An encoding error is only logged: bytes keep their earlier value and the multipart
          // content type is still set.
          try {
            bytes = multipart(fileParams, urlParams, BOUNDARY);
          } catch (IOException e) {

            Log.e(Config.TAG, "Failed to encode parameters using multipart", e);
          }
        }
      }

      headers.put("Content-Type", contentType);
      // For GET the parameters were also encoded into bytes above, but configureConnection()
      // attaches no body for GET, so only the query string reaches the server. For example, base
      // "/p" with {q: "a b"} becomes "/p?q=a+b", and an empty map adds no "?".
      if (method == HttpRequest.Method.GET) {
        String formatted = format(urlParams, ENCODING);
        if (!TextUtils.isEmpty(formatted)) {
          queryBuilder.append("?").append(formatted);
        }
      }

      return new AsyncHttpRequest(queryBuilder.toString(), this.method, this.headers, bytes, this.timeout, this.handler);
    }

    public Builder setMethod(HttpRequest.Method method) {
      this.method = method;
      return this;
    }

    public Builder setTimeout(int milliseconds) {
      this.timeout = milliseconds;
      return this;
    }

    public Builder setUrl(String url) {
      this.url = url;
      return this;
    }

    public Builder addHeader(String name, String value) {
      headers.put(name, value);
      return this;
    }

    public Builder acceptGzip() {
      return addHeader("Accept-Encoding", "gzip");
    }

    public Builder setParams(RequestParams params) {
      this.params = params;
      return this;
    }

    public Builder setResponseHandler(AsyncHttpResponseHandler handler) {
      this.handler = handler;
      return this;
    }

    /**
     * A non-null content type makes build() send these bytes as they are; a null one lets build()
     * replace them with the encoded parameters.
     */
    public Builder setBytes(String contentType, byte[] bytes) {
      this.bytes = bytes;
      this.contentType = contentType;
      return this;
    }

    private static byte[] multipart(Map<String, RequestParams.FileWrapper> filesToSend,
                                    Map<String, String> otherParameters, String boundary) throws IOException {

      SimpleMultipartEntity entity = new SimpleMultipartEntity(boundary);

      // Plain fields are written before any file part.
      for (Map.Entry<String, String> field : otherParameters.entrySet()) {
        entity.addPart(field.getKey(), field.getValue());
      }

      int currentIndex = 0;
      // isLast is true only at the final position of the map's iteration; entries that have no
      // stream are skipped but still counted.
      int lastIndex = filesToSend.entrySet().size() - 1;

      for (Map.Entry<String, RequestParams.FileWrapper> entry : filesToSend.entrySet()) {
        RequestParams.FileWrapper file = entry.getValue();
        if (file.inputStream != null) {
          boolean isLast = currentIndex == lastIndex;
          if (file.contentType != null) {
            entity.addPart(entry.getKey(), file.getFileName(), file.inputStream, file.contentType, isLast);
          } else {
            entity.addPart(entry.getKey(), file.getFileName(), file.inputStream, isLast);
          }
        }

        currentIndex++;
      }

      return entity.getByteArray();
    }

    private static byte[] urlEncode(Map<String, String> entries) {
      String formatted = format(entries, AsyncHttpRequest.ENCODING);
      // An empty parameter map gives null rather than an empty array, so no body is set.
      // URL-encoded text is pure ASCII, so the platform charset used by getBytes() does not change
      // the bytes.
      return TextUtils.isEmpty(formatted) ? null : formatted.getBytes();
    }

    private static String format(final Map<String, String> parameters,
                                 final String charset) {
      StringBuilder result = new StringBuilder();
      for (Map.Entry<String, String> parameter : parameters.entrySet()) {
        String encodedName = encode(parameter.getKey(), charset);
        String value = parameter.getValue();
        // A null value is written as empty: {q: "a b", n: null} becomes "q=a+b&n=", in the map's
        // iteration order.
        String encodedValue = value != null ? encode(value, charset) : "";
        if (result.length() > 0) {
          result.append(AsyncHttpRequest.PARAMETER_SEPARATOR);
        }
        result.append(encodedName);
        result.append(AsyncHttpRequest.NAME_VALUE_SEPARATOR);
        result.append(encodedValue);
      }

      return result.toString();
    }

    private static String encode(String content, String encoding) {
      try {
        // A null encoding falls back to UTF-8; an unsupported charset becomes an unchecked
        // IllegalArgumentException.
        return URLEncoder.encode(content, encoding != null ? encoding : "UTF-8");
      } catch (UnsupportedEncodingException problem) {
        throw new IllegalArgumentException(problem);
      }
    }
  }
}
