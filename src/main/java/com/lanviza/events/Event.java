/*
 * Gives every recorded event a process-unique id from a shared static counter at construction, a
 * numeric type code, a time and an optional JSON data object. Every constructor chains to the
 * type-only one, so each construction draws exactly one id. Subclasses then fill data through
 * setData and may replace the time with setEventTime. toJSONObject builds a fresh JSON view on
 * each call, and toString looks the type up in a name table for logging.
 */
package com.lanviza.events;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Base of all recorded events. toJSONObject serializes it as id, type, ts and an optional data
 * object.
 */
public class Event {

	/**
	 * These numbers are written as "type" in the JSON, so changing one changes what is sent.
	 */
	public static final int EVENT_TYPE_NOP = 0;
	public static final int EVENT_TYPE_LOG = 1;
	public static final int EVENT_TYPE_MEMORYINFO = 2;
	public static final int EVENT_TYPE_INPUT = 3;
	public static final int EVENT_TYPE_CRASH_REPORT = 5;
	public static final int EVENT_TYPE_GPS = 6;
	public static final int EVENT_TYPE_BATTERY = 7;
	public static final int EVENT_TYPE_PHONE_SIGNAL = 8;
	public static final int EVENT_TYPE_START_ACTIVITY = 9;
	public static final int EVENT_TYPE_FOREGROUND_PROCESS = 10;
	public static final int EVENT_TYPE_GL = 11;
	public static final int EVENT_TYPE_PHONE_CALL = 12;
	public static final int EVENT_TYPE_NETWORK_THROUGHPUT = 13;
	public static final int EVENT_TYPE_CPU_INFO = 14;
	public static final int EVENT_TYPE_NETWORK_AVAILABILITY = 15;
	public static final int EVENT_TYPE_META = 16;
	public static final int EVENT_TYPE_TELEPHONY_OPERATOR = 17;
	public static final int EVENT_TYPE_FOREGROUND_ACTIVITY = 18;
	public static final int EVENT_TYPE_WIFI = 19;
	public static final int EVENT_TYPE_RESPONSIVENESS = 20;
	public static final int EVENT_TYPE_DISK_INFO = 21;
	public static final int EVENT_TYPE_TRACKER = 22;
	public static final int EVENT_TYPE_VIEWTREE = 23;
	public static final int EVENT_TYPE_NETWORK_REQUESTS = 24;
	public static final int EVENT_TYPE_CHECKPOINT = 25;
	public static final int EVENT_TYPE_USER_INTERACTION = 26;
	public static final int EVENT_TYPE_TEXT_ON_SCREEN = 28;
	public static final int EVENT_TYPE_ENCRYPTED_LOG = 29;

	/**
	 * Meta types go in the data "type" field of an EVENT_TYPE_META event, not in the event's own
	 * type. META_TYPE_AUTO_UPGRADE_IGNORED and EVENT_TYPE_META are both 16, but they live in
	 * different fields.
	 */
	public static final int META_TYPE_OFFLINE_MODE = 1;
	public static final int META_TYPE_SESSION_CAPPED = 2;
	public static final int META_TYPE_LOG_FILE_MISSING = 3;
	public static final int META_TYPE_APP_IN_BACKGROUND = 4;
	public static final int META_TYPE_APP_IN_FOREGROUND = 5;
    public static final int META_TYPE_APP_NOT_RESPONDING = 7;
  public static final int META_TYPE_MISSING_PERMISSION_ACCESS_WIFI_STATE = 9;
    public static final int META_TYPE_MISSING_PERMISSION_READ_PHONE_STATE = 10;
	public static final int META_TYPE_SCREENSHOT_TASK_ABORTED = 11;
	public static final int META_TYPE_WIFI_CONNECTION = 12;
	public static final int META_TYPE_MOBILE_CONNECTION = 13;
	public static final int META_TYPE_NO_CONNECTION = 14;
	public static final int META_TYPE_UPDATED_FROM_OLDER_BUILD = 15;
	public static final int META_TYPE_AUTO_UPGRADE_IGNORED = 16;
	public static final int META_TYPE_SESSION_STOPPED_WHILE_WAS_IN_BACKGROUND = 17;
	public static final int META_TYPE_NEW_SESSION_APP_RESUMED_FROM_BACKGROUND = 18;
	public static final int META_TYPE_SESSION_STOPPED_PROGRAMMATICALLY = 19;
  public static final int META_TYPE_SESSION_ATTRIBUTE = 20;
  public static final int META_TYPE_SESSION_FILE_ATTACHMENT = 23;
  public static final int META_TYPE_CAUGHT_EXCEPTION = 24;
  public static final int META_TYPE_DEVICE_SCREENSHOT_TAKEN = 25;
  public static final int META_TYPE_SENT_JSON_PAYLOAD = 26;
  public static final int META_TYPE_METHOD_USE = 27;
  public static final int META_TYPE_AES_KEY = 28;
  public static final int META_TYPE_BAD_ENCRYPTION_KEY = 29;


  /**
   * Process-wide counter. The first event gets id 1.
   */
  private static int sequence = 1;

	/**
	 * Set once in the constructor from getNextId; there is no setter.
	 */
	private int id;
	private int type;
	/**
	 * Units depend on who set it: epoch milliseconds from the constructor, or whatever
	 * setEventTime received, such as -1 from LogEvent's two-argument constructor.
	 */
	private double timestamp;
	/**
	 * Null until a data constructor or setData supplies it.
	 */
	private JSONObject data;

	/**
	 * Built afresh for every event as an anonymous HashMap subclass, and read only by toString.
	 */
	private Map<Integer, String> typesToString = new HashMap<Integer, String>() {
		{
			put(EVENT_TYPE_NOP, "EVENT_TYPE_NOP");
			put(EVENT_TYPE_LOG, "EVENT_TYPE_LOG");
			put(EVENT_TYPE_MEMORYINFO, "EVENT_TYPE_MEMORYINFO");
			put(EVENT_TYPE_INPUT, "EVENT_TYPE_INPUT");
			put(EVENT_TYPE_CRASH_REPORT, "EVENT_TYPE_CRASH_REPORT");
			put(EVENT_TYPE_GPS, "EVENT_TYPE_GPS");
			put(EVENT_TYPE_BATTERY, "EVENT_TYPE_BATTERY");
			put(EVENT_TYPE_PHONE_SIGNAL, "EVENT_TYPE_PHONE_SIGNAL");
			put(EVENT_TYPE_START_ACTIVITY, "EVENT_TYPE_START_ACTIVITY");
			put(EVENT_TYPE_FOREGROUND_PROCESS, "EVENT_TYPE_FOREGROUND_PROCESS");
			put(EVENT_TYPE_GL, "EVENT_TYPE_GL");
			put(EVENT_TYPE_PHONE_CALL, "EVENT_TYPE_PHONE_CALL");
			put(EVENT_TYPE_NETWORK_THROUGHPUT, "EVENT_TYPE_NETWORK_THROUGHPUT");
			put(EVENT_TYPE_CPU_INFO, "EVENT_TYPE_CPU_INFO");
			put(EVENT_TYPE_NETWORK_AVAILABILITY, "EVENT_TYPE_NETWORK_AVAILABILITY");
			put(EVENT_TYPE_META, "EVENT_TYPE_META");
			put(EVENT_TYPE_TELEPHONY_OPERATOR, "EVENT_TYPE_TELEPHONY_OPERATOR");
			put(EVENT_TYPE_FOREGROUND_ACTIVITY, "EVENT_TYPE_FOREGROUND_ACTIVITY");
			put(EVENT_TYPE_WIFI, "EVENT_TYPE_WIFI");
			put(EVENT_TYPE_RESPONSIVENESS, "EVENT_TYPE_RESPONSIVENESS");
			put(EVENT_TYPE_DISK_INFO, "EVENT_TYPE_DISK_INFO");
			put(EVENT_TYPE_TRACKER, "EVENT_TYPE_TRACKER");
			put(EVENT_TYPE_VIEWTREE, "EVENT_TYPE_VIEWTREE");
			put(EVENT_TYPE_CHECKPOINT, "EVENT_TYPE_CHECKPOINT");
			put(EVENT_TYPE_USER_INTERACTION, "EVENT_TYPE_USER_INTERACTION");
      put(EVENT_TYPE_TEXT_ON_SCREEN, "EVENT_TYPE_TEXT_ON_SCREEN");
      put(EVENT_TYPE_ENCRYPTED_LOG, "EVENT_TYPE_ENCRYPTED_LOG");
		}
	};

	/**
	 * Synchronized so events built on different threads never share an id.
	 */
	private static synchronized int getNextId() {
		// Post-increment returns the current value and then advances the counter, so the first
		// call returns 1 and leaves 2, and the next call returns 2.
		return sequence++;
	}

	public Event(int type) {
		// The id is drawn before anything else, so a subclass constructor that fails after super
		// has still used up a number.
		this.id = getNextId();
		// Milliseconds since the epoch by default. Subclasses may replace it with their own value
		// through setEventTime.
		this.timestamp = System.currentTimeMillis();
		this.type = type;
		this.data = null;
	}

	public Event(int type, Map data) {
		// The type-only constructor runs first, so the id and time are already set before the map
		// is wrapped.
		this(type);
		// The map's entries are wrapped in a JSONObject.
		this.data = new JSONObject(data);
	}

	public Event(int type, JSONObject data) {
		this(type);
		// The given object itself is stored, not a copy, so later changes by the caller show up in
		// the event.
		this.data = data;
	}

	public int getType() {
		return type;
	}

	public JSONObject getData() {
		return data;
	}

	/**
	 * Lets subclasses such as LogEvent replace the null data left by the type-only constructor.
	 */
	protected void setData(JSONObject data) {
		this.data = data;
	}

	public void setEventTime(double ts) {
		// Overwrites the construction time completely, with no unit conversion.
		this.timestamp = ts;
	}

	public double getEventTime() {
		return timestamp;
	}

	public JSONObject toJSONObject() {
		// A new object on every call, so adding top-level keys to the result leaves the event's
		// own fields unchanged.
		final com.lanviza.library.json.JSONObject json = new com.lanviza.library.json.JSONObject();
		json.put("id", id);
		json.put("type", type);
		// The raw double is written, so a default event shows epoch milliseconds while a LogEvent
		// not yet stamped shows -1.0.
		json.put("ts", timestamp);

		// The "data" key is left out entirely when no data was set.
		if (this.data != null) {
			json.put("data", data);
		}

		return json;
	}

	@Override
	public String toString() {
		// A type absent from typesToString prints as null.
		return "Event #" + id + " type: " + typesToString.get(type);
	}
}
