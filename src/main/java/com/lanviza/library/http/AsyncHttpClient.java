/*
 * Runs HTTP requests off the caller's thread. Each public method fills an AsyncHttpRequest.Builder
 * with a URL, a body or params, and a handler. execute then adds this client's timeout and hands
 * the built request to one static cached pool that every client shares. All worker threads carry
 * the same name, which is how isWorkerThread recognises them, and they are daemon threads.
 */
package com.lanviza.library.http;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Builds an AsyncHttpRequest for each call and runs it on a shared pool of background threads.
 * Callers create a fresh client per request; only the timeout is kept.
 */
public class AsyncHttpClient {
  private static final String WORKER_NAME = "lanviza-http";

  /**
   * A cached pool starts a new thread whenever no idle one is free and reuses idle ones, so the
   * number of concurrent requests is not capped here.
   */
  private static final ExecutorService POOL = Executors.newCachedThreadPool(new ThreadFactory() {
    @Override
    public Thread newThread(Runnable runnable) {
      Thread thread = new Thread(runnable, WORKER_NAME);
      thread.setDaemon(true);
      return thread;
    }
  });

  /**
   * The default is 10,000 ms. It is read when each request is built, so setTimeout affects only
   * calls made after it.
   */
  private int timeout = 10 * 1000;

  /**
   * AsyncHttpResponseHandler uses this so that a handler created on a worker thread runs its hooks
   * inline instead of posting them to that thread's Looper.
   */
  static boolean isWorkerThread() {
    return WORKER_NAME.equals(Thread.currentThread().getName());
  }

  public void setTimeout(int milliseconds) {
    this.timeout = milliseconds;
  }

  /**
   * A form post, or multipart when the params hold files or streams.
   */
  public void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
    execute(new AsyncHttpRequest.Builder().setMethod(HttpRequest.Method.POST).setUrl(url)
        .setParams(params).setResponseHandler(responseHandler));
  }

  public void post(Context context, String url, byte[] body, String contentType, AsyncHttpResponseHandler responseHandler) {
    execute(new AsyncHttpRequest.Builder().setMethod(HttpRequest.Method.POST).setUrl(url)
        .setBytes(contentType, body).setResponseHandler(responseHandler));
  }

  /**
   * The params go into the query string.
   */
  public void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
    execute(new AsyncHttpRequest.Builder().setUrl(url).setParams(params).setResponseHandler(responseHandler));
  }

  private void execute(AsyncHttpRequest.Builder builder) {
    POOL.execute(builder.setTimeout(timeout).build());
  }
}
