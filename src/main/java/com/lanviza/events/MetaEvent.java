/*
 * Meta event whose JSON data carries only the caller's meta type code.
 */
package com.lanviza.events;

import com.lanviza.library.json.JSONObject;

public class MetaEvent extends Event {

  public MetaEvent(int type) {

    super(EVENT_TYPE_META);

    final JSONObject data = new JSONObject();
    data.put("type",type);
    setData(data);
  }
}
