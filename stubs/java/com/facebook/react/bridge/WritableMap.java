/*
 * Stand-in for React Native's Android library (react-android is not served here): a map that a
 * module hands to JavaScript.
 */
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class WritableMap {
  private final Map<String, Object> values = new LinkedHashMap<>();

  public void putString(String key, String value) { values.put(key, value); }

  public void putInt(String key, int value) { values.put(key, value); }

  public void putBoolean(String key, boolean value) { values.put(key, value); }

  public HashMap<String, Object> toHashMap() { return new HashMap<>(values); }
}
