/*
 * Builds an encrypted-log event whose JSON data holds level, tag and message text, timed with the
 * caller's timestamp rather than a default.
 */
package com.lanviza.events;

import com.lanviza.library.json.JSONObject;

public class EncryptedLogEvent extends Event {

  private static final String TEXT = "text";
  private static final String LEVEL = "level";
  private static final String TAG = "tag";


  public EncryptedLogEvent(final double timestamp,final String level, final String tag,
      final String message) {

    super(EVENT_TYPE_ENCRYPTED_LOG);

    final JSONObject data = new JSONObject();
    data.put(LEVEL, level);
    data.put(TAG, tag);
    data.put(TEXT, message);

    setData(data);
    setEventTime(timestamp);
  }
}
