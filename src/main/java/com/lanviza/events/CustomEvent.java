/*
 * Sets its data once, at construction, from the name and the attribute map.
 */
package com.lanviza.events;

import com.lanviza.library.json.JSONObject;

import java.util.Map;

/**
 * A developer's named analytics event (type 22, tracker), with its attributes when it has any.
 */
public class CustomEvent extends Event {

  public CustomEvent(String name, Map<String, String> attributes) {
    super(EVENT_TYPE_TRACKER);
    final JSONObject data = new JSONObject();
    data.put("name", name);
    // A null map leaves out the "attributes" key rather than storing an empty object.
    if (attributes != null) {
      // The map's entries are wrapped in an org.json object.
      data.put("attributes", new org.json.JSONObject(attributes));
    }
    setData(data);
  }
}
