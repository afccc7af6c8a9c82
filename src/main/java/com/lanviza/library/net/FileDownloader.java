/*
 * Runs one download on its own named thread. start spawns the thread, and download opens the
 * connection, rejects statuses of 300 and above, and copies the body into the target file in 16 KB
 * chunks while reporting to the listener. Every listener call happens on that thread. abort only
 * raises a volatile flag, which download checks before each read and before its guarded callbacks.
 */
package com.lanviza.library.net;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one URL to a file on a background thread, following redirects, and reports progress
 * in bytes. After abort() no callback fires and the partial file is removed.
 */
public class FileDownloader {

  public interface DownloadListener {
    void onDownloadStarted();

    void onDownloadFailed();

    void onDownloadCompleted();

    void onDownloadProgress(long current, long total);
  }

  private final String url;
  private final File target;
  private DownloadListener listener;
  private volatile boolean aborted = false;

  public FileDownloader(String url, File target) {
    this.url = url;
    this.target = target;
  }

  /**
   * Must be set before start, because download calls the listener without a null check.
   */
  public void setDownloadListener(DownloadListener listener) {
    this.listener = listener;
  }

  public void start() {
    new Thread(new Runnable() {
      @Override
      public void run() {
        download();
      }
    }, "lanviza-downloader").start();
  }

  public void abort() {
    aborted = true;
  }

  private void download() {
    try {
      if (!aborted) listener.onDownloadStarted();
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setInstanceFollowRedirects(true);
      if (connection.getResponseCode() >= 300) {
        throw new IOException("Received response code " + connection.getResponseCode());
      }
      // getContentLength gives -1 when the server sends no length, so total can be -1 in the
      // progress calls.
      long total = connection.getContentLength();
      long current = 0;
      InputStream in = connection.getInputStream();
      OutputStream out = new FileOutputStream(target);
      try {
        byte[] buffer = new byte[16 * 1024];
        // Checking aborted before each read stops the copy within one chunk of abort being called.
        for (int n; !aborted && (n = in.read(buffer)) != -1; ) {
          out.write(buffer, 0, n);
          current += n;
          listener.onDownloadProgress(current, total);
        }
      } finally {
        out.close();
        in.close();
        connection.disconnect();
      }
      if (aborted) {
        target.delete();
      } else {
        listener.onDownloadCompleted();
      }
    } catch (Exception e) {
      target.delete();
      if (!aborted) listener.onDownloadFailed();
    }
  }
}
