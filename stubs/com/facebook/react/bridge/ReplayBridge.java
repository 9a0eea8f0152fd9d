// Stand-in for React Native (stubs/): the host that loads this app's modules, which cannot run
// here, since its bridge needs native libraries and a JavaScript engine.
// This part plays JavaScript: it replays a file of calls, one a line, "Module.method [JSON arguments]",
// calls that @ReactMethod with the arguments and a promise, waits for it and prints the outcome.
// An argument "$N" or "$N.key" stands for what call N (from 1) resolved with, or that key of it.
package com.facebook.react.bridge;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ReplayBridge {
  private static final long TIMEOUT_MS = 60_000;
  private static final Pattern RESULT_REFERENCE = Pattern.compile("\\$(\\d+)(?:\\.(\\w+))?");

  private final ReactContext context;
  /** Runs the main thread's pending work while a call is awaited. */
  private final Runnable mainThreadPump;
  private final List<Object> results = new ArrayList<>();

  public ReplayBridge(ReactContext context, Runnable mainThreadPump) {
    this.context = context;
    this.mainThreadPump = mainThreadPump;
  }

  public void replay(BufferedReader calls) throws IOException, InterruptedException {
    for (String line; (line = calls.readLine()) != null; ) {
      if (!line.isBlank() && !line.startsWith("#")) {
        System.out.println("> " + line.trim());
        System.out.println(call(line.trim()));
      }
    }
  }

  /** Makes one call and returns its outcome: "resolve JSON", "reject CODE (cause)" or "error ...". */
  public String call(String line) throws InterruptedException {
    CompletableFuture<String> outcome = new CompletableFuture<>();
    results.add(null);
    int index = results.size() - 1;
    try {
      int space = line.indexOf(' ');
      String[] target = (space < 0 ? line : line.substring(0, space)).split("\\.");
      JSONArray args = new JSONArray(space < 0 ? "[]" : line.substring(space + 1));
      NativeModule module = target.length == 2 ? context.getNativeModule(target[0]) : null;
      Method method = module == null ? null : findMethod(module, target[1], args.length() + 1);
      if (method == null) {
        return "error: no @ReactMethod " + line.split(" ")[0] + " taking " + args.length() + " arguments";
      }
      Object[] values = new Object[args.length() + 1];
      for (int i = 0; i < args.length(); i++) {
        values[i] = toArgument(fromJson(args.get(i)));
      }
      values[args.length()] = new Promise() {
        @Override
        public void resolve(Object value) {
          results.set(index, value);
          outcome.complete("resolve " + toJson(value));
        }

        @Override
        public void reject(String code, Throwable throwable) {
          outcome.complete("reject " + code + " (" + throwable + ")");
        }
      };
      method.invoke(module, values);
    } catch (Exception e) {
      return "error: " + e;
    }
    for (long end = System.currentTimeMillis() + TIMEOUT_MS; !outcome.isDone(); Thread.sleep(5)) {
      mainThreadPump.run();
      if (System.currentTimeMillis() > end) {
        return "error: no answer within " + TIMEOUT_MS + " ms";
      }
    }
    // Runs what the call left for the main thread, such as a listener that sends an event.
    mainThreadPump.run();
    return outcome.getNow(null);
  }

  private static Method findMethod(NativeModule module, String name, int parameterCount) {
    for (Method method : module.getClass().getMethods()) {
      if (method.isAnnotationPresent(ReactMethod.class) && method.getName().equals(name)
          && method.getParameterCount() == parameterCount) {
        return method;
      }
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  private static Object toArgument(Object value) {
    if (value instanceof Map) {
      return new JavaOnlyMap((Map<String, Object>) value);
    }
    return value instanceof List ? new JavaOnlyArray((List<?>) value) : value;
  }

  private Object fromJson(Object json) throws JSONException {
    if (json instanceof JSONObject) {
      Map<String, Object> map = new HashMap<>();
      for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
        String key = keys.next();
        map.put(key, fromJson(((JSONObject) json).get(key)));
      }
      return map;
    }
    if (json instanceof JSONArray) {
      List<Object> list = new ArrayList<>();
      for (int i = 0; i < ((JSONArray) json).length(); i++) {
        list.add(fromJson(((JSONArray) json).get(i)));
      }
      return list;
    }
    Matcher reference = RESULT_REFERENCE.matcher(String.valueOf(json));
    if (json instanceof String && reference.matches()) {
      Object result = results.get(Integer.parseInt(reference.group(1)) - 1);
      return reference.group(2) == null ? result : ((ReadableMap) result).toHashMap().get(reference.group(2));
    }
    return json == JSONObject.NULL ? null : json;
  }

  static String toJson(Object value) {
    return value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value);
  }
}
