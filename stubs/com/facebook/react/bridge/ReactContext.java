// Stand-in for React Native (stubs/): the host that loads this app's modules, which cannot run
// here, since its bridge needs native libraries and a JavaScript engine.
// What the app sends to JavaScript (events, headless tasks) is printed and kept in sentToJs.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
  /** Each message to JavaScript, as printed: kind, name and data. */
  public final List<String> sentToJs = new CopyOnWriteArrayList<>();
  private final Map<String, NativeModule> nativeModules = new ConcurrentHashMap<>();

  public ReactContext(Context base) {
    super(base);
  }

  public void addNativeModule(NativeModule module) {
    nativeModules.put(module.getName(), module);
  }

  public NativeModule getNativeModule(String name) {
    return nativeModules.get(name);
  }

  /** A JavaScript module whose every call reaches JavaScript as an event. */
  public <T> T getJSModule(Class<T> jsInterface) {
    return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(),
        new Class<?>[] {jsInterface}, (proxy, method, args) -> {
          // Every method, whatever its name, becomes an event named by its first argument.
          sendToJs("event", (String) args[0], args.length > 1 ? args[1] : null);
          return null;
        }));
  }

  public void sendToJs(String kind, String name, Object data) {
    String message = kind + " " + name + " " + ReplayBridge.toJson(data);
    sentToJs.add(message);
    System.out.println(message);
  }
}
