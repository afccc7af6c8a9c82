/*
 * Builds a multipart/form-data body in a byte buffer. Each addPart writes a boundary line, a
 * Content-Disposition header (plus Content-Type for files), a blank line, the content and a CRLF.
 * getByteArray appends the closing boundary and returns the bytes. All text is encoded as UTF-8,
 * and the whole body, file contents included, is held in memory.
 */
package com.lanviza.library.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A multipart/form-data body built in memory: plain fields and file parts, closed by
 * "--boundary--" whichever part came last.
 */
public class SimpleMultipartEntity {
  private static final String CRLF = "\r\n";

  private final String boundary;
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();

  public SimpleMultipartEntity(String boundary) {
    this.boundary = boundary;
  }

  public void addPart(String key, String value) throws IOException {
    // For example, with boundary B, key a and value 1, this writes --B, then Content-Disposition:
    // form-data; name="a", then a blank line, then 1, with each line ended by CRLF. A null value
    // writes an empty line.
    write("--" + boundary + CRLF + "Content-Disposition: form-data; name=\"" + key + "\"" + CRLF + CRLF
        + (value != null ? value : "") + CRLF);
  }

  public void addPart(String key, String fileName, InputStream in, boolean isLast) throws IOException {
    addPart(key, fileName, in, "application/octet-stream", isLast);
  }

  /**
   * Copies the stream and closes it. isLast is not needed: the closing line is written by
   * getByteArray.
   */
  public void addPart(String key, String fileName, InputStream in, String contentType, boolean isLast) throws IOException {
    write("--" + boundary + CRLF + "Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + fileName + "\""
        + CRLF + "Content-Type: " + contentType + CRLF + CRLF);
    try {
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) != -1; ) {
        out.write(buffer, 0, n);
      }
    } finally {
      in.close();
    }
    write(CRLF);
  }

  /**
   * Writes the closing line on every call, so call it only once, after the last part.
   */
  public byte[] getByteArray() throws IOException {
    write("--" + boundary + "--" + CRLF);
    return out.toByteArray();
  }

  private void write(String text) throws IOException {
    out.write(text.getBytes("UTF-8"));
  }
}
