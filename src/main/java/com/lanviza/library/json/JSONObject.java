/*
 * Subclass of org.json.JSONObject whose put overloads never throw JSONException: each delegates to
 * the superclass and returns its result, or null when the superclass rejects the name or value.
 * Callers that chain puts must therefore check each result for null.
 */
package com.lanviza.library.json;

import org.json.JSONException;

/**
 * This is a wrapper to org.json.JSONObject class that does not crash or throw exceptions.
 * A failed `put` returns null instead of throwing.
 */
public class JSONObject extends org.json.JSONObject {
  @Override
  public org.json.JSONObject put(final String name, final boolean value) {
    // Stays null when super.put throws, for example for a null name or a NaN or infinite double.
    org.json.JSONObject ret = null;

    try {
      ret = super.put(name, value);
    } catch (JSONException e) {
    }

    return ret;
  }

  @Override
  public org.json.JSONObject put(final String name, final double value) {
    org.json.JSONObject ret = null;

    try {
      ret = super.put(name, value);
    } catch (JSONException e) {
    }

    return ret;
  }

  @Override
  public org.json.JSONObject put(final String name, final int value) {
    org.json.JSONObject ret = null;

    try {
      ret = super.put(name, value);
    } catch (JSONException e) {
    }

    return ret;
  }

  @Override
  public org.json.JSONObject put(final String name, final long value) {
    org.json.JSONObject ret = null;

    try {
      ret = super.put(name, value);
    } catch (JSONException e) {
    }

    return ret;
  }

  @Override
  public org.json.JSONObject put(final String name, final Object value) {
    org.json.JSONObject ret = null;

    try {
      ret = super.put(name, value);
    } catch (JSONException e) {
    }

    return ret;
  }
}
