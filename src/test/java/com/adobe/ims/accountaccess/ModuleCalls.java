/*
 * Test helpers that start the app's React context, fetch native modules by their registered names
 * and turn a promise-taking call into a plain value. settle hands the call a promise that
 * completes a future with a value and code pair. waitFor then drives the main looper until that
 * future is done, so work that a module posts to the main thread also runs.
 */
package com.adobe.ims.accountaccess;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Reaches the modules as the app's package registers them, and waits for their promises. */
public final class ModuleCalls {
  private static final long TIMEOUT_MS = 30_000;

  private ModuleCalls() {
  }

  public static MainApplication app() {
    return (MainApplication) RuntimeEnvironment.getApplication();
  }

  public static ReactContext reactContext() {
    ReactInstanceManager reactInstanceManager = app().getReactNativeHost().getReactInstanceManager();
    // module calls this on every lookup, so each lookup first asks the manager to start a context.
    reactInstanceManager.createReactContextInBackground();
    return reactInstanceManager.getCurrentReactContext();
  }

  @SuppressWarnings("unchecked")
  public static <T> T module(String name) {
    return (T) reactContext().getNativeModule(name);
  }

  /** What the call's promise resolved with. */
  public static Object resolved(Consumer<Promise> call) {
    Object[] outcome = settle(call);
    assertNull("rejected with " + outcome[1], outcome[1]);
    return outcome[0];
  }

  /** The code that the call's promise was rejected with. */
  public static String rejected(Consumer<Promise> call) {
    Object[] outcome = settle(call);
    if (outcome[1] == null) {
      fail("resolved with " + outcome[0]);
    }
    return (String) outcome[1];
  }

  private static Object[] settle(Consumer<Promise> call) {
    CompletableFuture<Object[]> outcome = new CompletableFuture<>();
    // Only the first outcome counts, since the future completes once. A rejection keeps just its
    // code, so rejected returns that code and resolved fails when the code is not null.
    call.accept(new Promise() {
      @Override
      public void resolve(Object value) {
        outcome.complete(new Object[] {value, null});
      }

      @Override
      public void reject(String code, Throwable throwable) {
        outcome.complete(new Object[] {null, code});
      }
    });
    waitFor(outcome::isDone);
    return outcome.join();
  }

  /** Runs the main thread's work until the condition holds. */
  public static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + TIMEOUT_MS;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      // Idling runs work posted to the main thread, and Thread.yield lets CodeRunner's pool
      // threads progress between checks, until 30 seconds have passed.
      shadowOf(Looper.getMainLooper()).idle();
      Thread.yield();
    }
  }
}
