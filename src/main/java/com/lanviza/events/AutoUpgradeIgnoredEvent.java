/*
 * Meta event noting that an automatic upgrade was ignored, with the caller's integer reason code
 * stored under "reason".
 */
package com.lanviza.events;

import com.lanviza.library.json.JSONObject;

public class AutoUpgradeIgnoredEvent extends Event {

  public AutoUpgradeIgnoredEvent(int reason) {

    super(EVENT_TYPE_META);

    final JSONObject data = new JSONObject();
    data.put("type", META_TYPE_AUTO_UPGRADE_IGNORED);
    data.put("reason", reason);
    setData(data);
  }
}
