/*
 * Checks and builds a developer-reported interaction payload at construction. A null meta map is
 * allowed and simply leaves out "meta".
 */
package com.lanviza.events;

import com.lanviza.UserInteractionKind;
import com.lanviza.library.json.JSONObject;

import java.util.Map;

/**
 * A user interaction the developer reports (type 26): its kind, the element it came from as the
 * label, and the developer's extra values under "meta".
 */
public class UserInteractionEvent extends Event {

  public static class InvalidMetaDataException extends Exception {
    public InvalidMetaDataException(String message) {
      super(message);
    }
  }

  /**
   * @throws InvalidMetaDataException when a key or a value of the extra values is null
   */
  public UserInteractionEvent(UserInteractionKind kind, String source, Map<String, String> meta) throws InvalidMetaDataException {
    super(EVENT_TYPE_USER_INTERACTION);
    final JSONObject data = new JSONObject();
    data.put("kind", kind.getKind());
    data.put("label", source);
    if (meta != null) {
      final JSONObject values = new JSONObject();
      for (Map.Entry<String, String> entry : meta.entrySet()) {
        // Stops at the first null key or value. The event is then never built, so one bad entry
        // fails the whole call rather than being skipped.
        if (entry.getKey() == null || entry.getValue() == null) {
          throw new InvalidMetaDataException("User interaction meta data can't hold null keys or values");
        }
        values.put(entry.getKey(), entry.getValue());
      }
      // An empty map still adds an empty "meta" object.
      data.put("meta", values);
    }
    setData(data);
  }
}
