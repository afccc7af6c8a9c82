/*
 * Meta event marking a capped session, its data holding only the session-capped type code.
 */
package com.lanviza.events;

import com.lanviza.library.json.JSONObject;

public class SessionCappedEvent extends Event {

  public SessionCappedEvent() {

    super(EVENT_TYPE_META);

    final JSONObject data = new JSONObject();
    data.put("type",META_TYPE_SESSION_CAPPED);
    setData(data);
  }
}
