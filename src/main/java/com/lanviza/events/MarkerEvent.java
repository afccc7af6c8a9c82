/*
 * Builds a fixed meta payload that holds only the queue-full type. It stamps the payload with the
 * double timestamp passed in, not with the current time.
 */
package com.lanviza.events;

import com.lanviza.library.json.JSONObject;

/**
 * The meta event the queue adds to a batch when its memory cap is reached and later events are
 * dropped. It takes the time of the batch's first event.
 */
public class MarkerEvent extends Event {
  public static final int META_TYPE_QUEUE_FULL = 36;

  public MarkerEvent(double timestamp) {
    super(EVENT_TYPE_META);
    final JSONObject data = new JSONObject();
    data.put("type", META_TYPE_QUEUE_FULL);
    setData(data);
    setEventTime(timestamp);
  }
}
