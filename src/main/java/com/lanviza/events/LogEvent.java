package com.lanviza.events;

import com.lanviza.Config;
import com.lanviza.library.json.JSONObject;

/**
 * Log line event holding level, tag and text. The given timestamp replaces the construction time.
 */
public class LogEvent extends Event {

  private static final String TEXT = "text";
  private static final String LEVEL = "level";
  private static final String TAG = "tag";

  /** Logcat's level letters. */
  public enum Level { V, D, I, W, E }

  /**
   * The SDK's own line, under its tag. Its time is -1, "not yet": the event queue stamps it with
   * seconds since the session started.
   */
  public LogEvent(final Level level, final String message) {
    this(-1, level.name(), Config.TAG, message);
  }

  public LogEvent(final double timestamp,final String level, final String tag,
      final String message) {

    super(EVENT_TYPE_LOG);

    final JSONObject data = new JSONObject();
    data.put(LEVEL, level);
    data.put(TAG, tag);
    data.put(TEXT, message);

    setData(data);
    setEventTime(timestamp);
  }
}
