/*
 * React Native module that triggers haptic feedback through the injected Haptics adapter on the UI
 * thread.
 */
package com.adobe.ims.accountaccess.haptics;

import app.haptics.Haptics;

import com.adobe.ims.accountaccess.BaseRNModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;

public class HapticsRNModule extends BaseRNModule {

  private final Haptics hapticsAdapter;

  @ReactMethod
  public void generateHapticFeedback(Promise promise) {
    UiThreadUtil.runOnUiThread(() -> hapticsAdapter.performFeedback(getReactApplicationContext()));
    // The promise resolves with true as soon as the feedback is posted, without waiting for it to
    // run or finish.
    promise.resolve(true);
  }

  public HapticsRNModule(ReactApplicationContext reactContext, Haptics hapticsAdapter) {
    super(reactContext);
    this.hapticsAdapter = hapticsAdapter;
  }
}
