/*
 * Sets its own data: the capped meta type plus the seconds, e.g. "seconds": 600 for a ten-minute
 * limit.
 */
package com.lanviza.events;

import com.lanviza.library.json.JSONObject;

/**
 * {@link SessionCappedEvent} with the length limit that was reached, in seconds.
 */
public class SessionLengthEvent extends SessionCappedEvent {

  public SessionLengthEvent(long seconds) {
    final JSONObject data = new JSONObject();
    data.put("type", META_TYPE_SESSION_CAPPED);
    data.put("seconds", seconds);
    setData(data);
  }
}
