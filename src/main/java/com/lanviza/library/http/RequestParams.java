/*
 * Collects one request's fields in two insertion-ordered maps, one for text values and one for
 * file parts, which the request reads through the two getters. Putting a key again replaces its
 * value but keeps the key's first position. The same key may also appear in both maps.
 */
package com.lanviza.library.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Form fields and file parts of one request, kept in the order they were put. A null value is
 * legal and is sent as "name=".
 */
public class RequestParams {
  private final Map<String, String> urlParams = new LinkedHashMap<String, String>();
  private final Map<String, FileWrapper> fileParams = new LinkedHashMap<String, FileWrapper>();

  public RequestParams() {
  }

  public RequestParams(Map<String, String> source) {
    urlParams.putAll(source);
  }

  public void put(String key, String value) {
    urlParams.put(key, value);
  }

  /**
   * The file is opened now, so a missing file throws here. The stream stays open until its reader
   * closes it, which SimpleMultipartEntity.addPart does after copying.
   */
  public void put(String key, File file) throws FileNotFoundException {
    fileParams.put(key, new FileWrapper(new FileInputStream(file), file.getName(), null));
  }

  public void put(String key, InputStream stream) {
    fileParams.put(key, new FileWrapper(stream, null, null));
  }

  public void putStream(String key, InputStream stream) {
    put(key, stream);
  }

  /**
   * Returns the live map, not a copy, and the same holds for getFileParams.
   */
  public Map<String, String> getUrlParams() {
    return urlParams;
  }

  public Map<String, FileWrapper> getFileParams() {
    return fileParams;
  }

  public static class FileWrapper {
    public InputStream inputStream;
    public String fileName;
    public String contentType;

    public FileWrapper(InputStream inputStream, String fileName, String contentType) {
      this.inputStream = inputStream;
      this.fileName = fileName;
      this.contentType = contentType;
    }

    /**
     * Stream parts put without a name report this placeholder.
     */
    public String getFileName() {
      return fileName != null ? fileName : "nofilename";
    }
  }
}
