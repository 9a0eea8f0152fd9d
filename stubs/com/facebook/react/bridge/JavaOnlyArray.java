// Stand-in for React Native (stubs/): the host that loads this app's modules, which cannot run
// here, since its bridge needs native libraries and a JavaScript engine.
package com.facebook.react.bridge;

import java.util.List;

public class JavaOnlyArray implements ReadableArray {
  private final List<?> values;

  public JavaOnlyArray(List<?> values) {
    this.values = values;
  }

  @Override
  public int size() {
    return values.size();
  }

  @Override
  public String getString(int index) {
    return (String) values.get(index);
  }
}
