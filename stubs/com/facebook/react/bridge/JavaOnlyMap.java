// Stand-in for React Native (stubs/): the host that loads this app's modules, which cannot run
// here, since its bridge needs native libraries and a JavaScript engine.
package com.facebook.react.bridge;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/** A map that crosses the bridge; nested values are plain maps and lists, as JSON gives them. */
public class JavaOnlyMap implements WritableMap {
  private final HashMap<String, Object> values;

  public JavaOnlyMap(Map<String, ?> values) {
    this.values = new HashMap<>(values);
  }

  @Override
  public HashMap<String, Object> toHashMap() {
    return new HashMap<>(values);
  }

  @Override
  public void putString(String key, String value) {
    values.put(key, value);
  }

  /** The map as JavaScript sees it, in JSON. */
  @Override
  public String toString() {
    return new JSONObject(values).toString();
  }
}
