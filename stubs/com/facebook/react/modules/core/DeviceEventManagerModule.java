// Stand-in for React Native (stubs/): the host that loads this app's modules, which cannot run
// here, since its bridge needs native libraries and a JavaScript engine.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
  /** JavaScript's event emitter; ReactContext.getJSModule hands out one. */
  public interface RCTDeviceEventEmitter {
    void emit(String eventName, Object data);
  }
}
