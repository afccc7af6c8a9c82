/*
 * Builds plain, map-backed, LogEvent and MetaEvent instances and checks the JSON each produces
 * through toJSONObject: the outer type, id and ts, and what sits under data.
 */
package com.lanviza.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/**
 * The wire shape of an event in a batch: {"id","type","ts","data"?}.
 */
@RunWith(RobolectricTestRunner.class)
public class EventJsonTest {

    @Test
    public void eventWithoutDataHasNoDataKeyAndIdsIncrease() throws Exception {
        // Two events made back to back must get ids exactly one apart.
        Event first = new Event(Event.EVENT_TYPE_NOP);
        Event second = new Event(Event.EVENT_TYPE_NOP);
        JSONObject a = first.toJSONObject();
        JSONObject b = second.toJSONObject();

        assertEquals(0, a.getInt("type"));
        assertFalse(a.has("data"));
        assertEquals(a.getInt("id") + 1, b.getInt("id"));
        // Without an explicit timestamp, ts is the creation time in milliseconds; 5000 ms of
        // tolerance allows for slow test machines.
        assertEquals(System.currentTimeMillis(), a.getDouble("ts"), 5000);
    }

    @Test
    public void mapDataAndSubclassDataAreNested() throws Exception {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("rssi", -40);
        // The map's entries reappear unchanged under data.
        JSONObject wifi = new Event(19, values).toJSONObject();
        assertEquals(-40, wifi.getJSONObject("data").getInt("rssi"));

        // The first argument becomes ts as given, so 12.5 comes back exactly, with zero tolerance.
        JSONObject log = new LogEvent(12.5, "I", "tag", "text").toJSONObject();
        assertEquals(Event.EVENT_TYPE_LOG, log.getInt("type"));
        assertEquals(12.5, log.getDouble("ts"), 0);
        JSONObject data = log.getJSONObject("data");
        assertEquals("I", data.getString("level"));
        assertEquals("tag", data.getString("tag"));
        assertEquals("text", data.getString("text"));

        // The MetaEvent's argument becomes data.type, while the outer type is EVENT_TYPE_META.
        JSONObject meta = new MetaEvent(4).toJSONObject();
        assertEquals(Event.EVENT_TYPE_META, meta.getInt("type"));
        assertTrue(meta.getJSONObject("data").getInt("type") == 4);
    }
}
