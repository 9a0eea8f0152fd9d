// Stand-in for React Native (stubs/): the host that loads this app's modules, which cannot run
// here, since its bridge needs native libraries and a JavaScript engine.
package com.facebook.react;

import android.content.Context;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.List;

public class ReactInstanceManager {
  private final Context context;
  private final List<ReactPackage> packages;
  private volatile ReactContext currentReactContext;

  ReactInstanceManager(Context context, List<ReactPackage> packages) {
    this.context = context;
    this.packages = packages;
  }

  /** Creates the React context and the modules of the app's packages; here it is done at once. */
  public synchronized void createReactContextInBackground() {
    if (currentReactContext != null) {
      return;
    }
    ReactApplicationContext reactContext = new ReactApplicationContext(context);
    for (ReactPackage reactPackage : packages) {
      for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
        reactContext.addNativeModule(module);
      }
    }
    currentReactContext = reactContext;
  }

  public ReactContext getCurrentReactContext() {
    return currentReactContext;
  }
}
