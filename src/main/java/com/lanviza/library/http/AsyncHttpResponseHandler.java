/*
 * Carries one request's outcome back to whoever created the handler. The package-private send
 * methods either post a Message to the Handler built at construction or call dispatch directly.
 * dispatch turns the message code back into the matching public hook. Subclasses override the
 * hooks, and HttpCallback also overrides dispatch.
 */
package com.lanviza.library.http;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Receives the outcome of one request: onStart, then onSuccess or onFailure, then onFinish, which
 * always fires. They run on the Looper of the thread that created the handler when it has one
 * (an HTTP worker's own Looper does not count, it never loops), and inline on the worker thread
 * otherwise.
 */
public class AsyncHttpResponseHandler {
  static final int START = 0;
  static final int SUCCESS = 1;
  static final int FAILURE = 2;
  static final int FINISH = 3;

  private final Handler handler;

  public AsyncHttpResponseHandler() {
    // The Looper is taken from the constructing thread, so the handler must be built on the thread
    // that should receive the hooks.
    Looper looper = Looper.myLooper();
    if (looper == null || AsyncHttpClient.isWorkerThread()) {
      handler = null;
    } else {
      handler = new Handler(looper) {
        @Override
        public void handleMessage(Message msg) {
          dispatch(msg.what, (Object[]) msg.obj);
        }
      };
    }
  }

  public void onStart() {
  }

  public void onSuccess(String content) {
  }

  public void onFailure(Throwable error, String content) {
  }

  public void onFinish() {
  }

  void sendStartMessage() {
    send(START);
  }

  void sendSuccessMessage(String content) {
    send(SUCCESS, content);
  }

  void sendFailureMessage(Throwable error, String content) {
    send(FAILURE, error, content);
  }

  void sendFinishMessage() {
    send(FINISH);
  }

  private void send(int what, Object... args) {
    if (handler == null) {
      dispatch(what, args);
    } else {
      // The args array travels as msg.obj. START and FINISH send an empty array, so only SUCCESS
      // and FAILURE index into it.
      handler.sendMessage(handler.obtainMessage(what, args));
    }
  }

  void dispatch(int what, Object[] args) {
    switch (what) {
      case START:
        onStart();
        break;
      case SUCCESS:
        onSuccess((String) args[0]);
        break;
      case FAILURE:
        onFailure((Throwable) args[0], (String) args[1]);
        break;
      // Any code other than START, SUCCESS or FAILURE is treated as FINISH.
      default:
        onFinish();
    }
  }
}
