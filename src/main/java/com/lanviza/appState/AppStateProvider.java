package com.lanviza.appState;

import com.lanviza.config.Options;
import com.lanviza.engine.Session;
import com.lanviza.engine.SessionAsset;
import com.lanviza.library.net.RestClient;
import com.lanviza.library.net.RestClientFactory;
import com.lanviza.modules.capture.HiddenViews;
import com.lanviza.queue.EventQueue;

import org.json.JSONObject;

/**
 * Read-only view of the running SDK state: session, device data, bundle identity, options and the
 * shared network, queue and hidden-view objects. It declares no setters, so callers can only
 * query.
 */
public interface AppStateProvider {
  boolean hasAppCrashed();

  /**
   * get session data
   *
   * @return session
   */
  SessionAsset sessionAsset();

  /**
   * get session data
   *
   * @return session
   */
  Session session();

  String filesDirPath();

  /**
   * get device data
   *
   * @return JSONObject object containing the device data
   */
  JSONObject getDeviceData();

  boolean isValidSession();

  /**
   * get the session start time
   *
   * @return long representing the session start time
   */
  long getSessionStartTime();

  String getSessionUrl();

  String getCurrentActivityName();

  String getAppServerEndpoint();

  String getUser();

  String getAppToken();

  String getPlatform();

  String getBundleVersion();

  String getBundleShortVersion();

  String getBundleDisplayName();

  String getBundleIdentifier();

  String getTesterId();

  Options getOptions();

  RestClientFactory getRestClientFactory();

  RestClient getAppClient();

  EventQueue getEventQueue();

  HiddenViews getHiddenViews();

  JSONObject getAttributesAsJson();
}
