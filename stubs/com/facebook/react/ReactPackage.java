// Stand-in for React Native (stubs/): the host that loads this app's modules, which cannot run
// here, since its bridge needs native libraries and a JavaScript engine.
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public interface ReactPackage {
  List<NativeModule> createNativeModules(ReactApplicationContext reactContext);
}
