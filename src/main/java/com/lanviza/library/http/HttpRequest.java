/*
 * Wraps one HttpURLConnection, opened from the URL at construction, and every setter returns this
 * so calls can chain. The calls need an order: user agent, timeout and headers first, then
 * prepare, then withData for POST or PUT, then connect. This is because request properties and the
 * streaming mode must be set before the connection opens, and the output stream needs doOutput.
 */
package com.lanviza.library.http;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * A thin fluent wrapper over one HttpURLConnection: configure it, write the body, connect.
 */
public class HttpRequest {

  public enum Method { GET, POST, PUT, DELETE }

  private final HttpURLConnection connection;

  /**
   * openConnection does not contact the server yet. A malformed URL throws here as an IOException.
   */
  public HttpRequest(String url) throws IOException {
    connection = (HttpURLConnection) new URL(url).openConnection();
  }

  public HttpRequest setUserAgent(String userAgent) {
    connection.setRequestProperty("User-Agent", userAgent);
    return this;
  }

  public HttpRequest setTimeout(int milliseconds) {
    connection.setConnectTimeout(milliseconds);
    connection.setReadTimeout(milliseconds);
    return this;
  }

  public HttpRequest withHeaders(Map<String, String> headers) {
    for (Map.Entry<String, String> header : headers.entrySet()) {
      connection.setRequestProperty(header.getKey(), header.getValue());
    }
    return this;
  }

  public HttpRequest prepare(Method method) throws IOException {
    connection.setRequestMethod(method.name());
    // Only POST and PUT enable output, so withData fits only after preparing one of those two
    // methods.
    connection.setDoOutput(method == Method.POST || method == Method.PUT);
    return this;
  }

  /**
   * Writes the body; a null body is sent as an empty one.
   */
  public HttpRequest withData(byte[] bytes) throws IOException {
    byte[] body = bytes != null ? bytes : new byte[0];
    // A fixed length lets the body stream without being buffered and sets Content-Length. A null
    // body is sent with length 0.
    connection.setFixedLengthStreamingMode(body.length);
    OutputStream out = connection.getOutputStream();
    try {
      out.write(body);
    } finally {
      out.close();
    }
    return this;
  }

  /**
   * Any status code, 4xx and 5xx included, comes back as a response.
   */
  public HttpResponse connect() throws IOException {
    return new HttpResponse(connection, connection.getResponseCode());
  }
}
