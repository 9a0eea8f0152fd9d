// Stand-in for React Native (stubs/): the host that loads this app's modules, which cannot run
// here, since its bridge needs native libraries and a JavaScript engine.
package com.facebook.react.bridge;

import android.os.Handler;
import android.os.Looper;

public class UiThreadUtil {
  /** Posts the work to the main thread, even when called there. */
  public static void runOnUiThread(Runnable runnable) {
    // React Native instead runs it at once when called on the main thread.
    new Handler(Looper.getMainLooper()).post(runnable);
  }
}
