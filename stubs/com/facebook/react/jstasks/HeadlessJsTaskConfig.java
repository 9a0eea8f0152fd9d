// Stand-in for React Native (stubs/): the host that loads this app's modules, which cannot run
// here, since its bridge needs native libraries and a JavaScript engine.
package com.facebook.react.jstasks;

import com.facebook.react.bridge.WritableMap;

/** A JavaScript task to run; the stand-in keeps no time limit. */
public class HeadlessJsTaskConfig {
  private final String taskKey;
  private final WritableMap data;

  public HeadlessJsTaskConfig(String taskKey, WritableMap data, long timeout, boolean allowedInForeground) {
    this.taskKey = taskKey;
    this.data = data;
  }

  public String getTaskKey() {
    return taskKey;
  }

  public WritableMap getData() {
    return data;
  }
}
