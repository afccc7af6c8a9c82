/*
 * Holds a connection whose status is already known and reads its body once into a UTF-8 string.
 * string() picks the stream by status, unwraps gzip and copies the body in 8 KB chunks. It then
 * closes the stream and disconnects, so it is meant to be called once per response.
 */
package com.lanviza.library.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.zip.GZIPInputStream;

/**
 * Status and body of a finished HttpURLConnection. The body of an error status comes from the
 * error stream, and a gzip-encoded body is unpacked, since asking for gzip by hand turns off the
 * connection's own decoding.
 */
public class HttpResponse {
  private final HttpURLConnection connection;
  private final int code;

  HttpResponse(HttpURLConnection connection, int code) {
    this.connection = connection;
    this.code = code;
  }

  public int code() {
    return code;
  }

  public String string() throws IOException {
    // A status of 400 or above reads the error stream. That stream is null when there is no body,
    // which gives an empty string.
    InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
    if (in == null) {
      return "";
    }
    try {
      if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
        in = new GZIPInputStream(in);
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) != -1; ) {
        out.write(buffer, 0, n);
      }
      return out.toString("UTF-8");
    } finally {
      in.close();
      connection.disconnect();
    }
  }
}
