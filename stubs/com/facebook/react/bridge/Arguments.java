// Stand-in for React Native (stubs/): the host that loads this app's modules, which cannot run
// here, since its bridge needs native libraries and a JavaScript engine.
package com.facebook.react.bridge;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Arguments {
  public static WritableMap createMap() {
    return new JavaOnlyMap(Collections.emptyMap());
  }

  public static WritableMap makeNativeMap(Map<String, ?> map) {
    return new JavaOnlyMap(map);
  }

  public static WritableMap fromBundle(Bundle bundle) {
    Map<String, Object> map = new HashMap<>();
    for (String key : bundle.keySet()) {
      map.put(key, bundle.get(key));
    }
    return new JavaOnlyMap(map);
  }
}
