package com.adobe.ims.accountaccess;

import android.util.Log;

import com.facebook.react.bridge.Promise;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs the modules' work off the caller's thread and settles their promises with the outcome.
 */
public final class CodeRunner {

  /** The code a promise is rejected with when the work fails with anything but a CodeException. */
  public static final String UNEXPECTED = "Unexpected";

  /**
   * A cached pool starts threads as needed, so tasks never queue behind each other and the thread
   * count is unbounded.
   */
  private static final ExecutorService executor = Executors.newCachedThreadPool();

  private CodeRunner() {
  }

  /**
   * Exceptions from work are kept in the returned Future and are not logged.
   */
  public static Future<?> runInBackground(Callable<?> work) {
    return executor.submit(work);
  }

  public static void runAsync(BaseRNModule module, Promise promise, Callable<?> work) {
    runInBackground(() -> {
      try {
        // Whatever the work returns, null included, resolves the promise.
        promise.resolve(work.call());
      } catch (CodeException e) {
        Log.w(module.getName(), "Rejected with " + e.getMessage(), e);
        // The exception's message is the code JavaScript sees.
        promise.reject(e.getMessage(), e);
      } catch (Exception e) {
        Log.e(module.getName(), "Unexpected failure", e);
        // Any other failure hides its details from JavaScript behind UNEXPECTED.
        promise.reject(UNEXPECTED, e);
      }
      return null;
    });
  }
}
