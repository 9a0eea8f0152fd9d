/*
 * Exposes haptic feedback to React Native JavaScript by delegating to the Haptics adapter passed
 * to the constructor.
 */
package com.adobe.ims.accountaccess.haptics.device;

import app.haptics.Haptics;

import com.adobe.ims.accountaccess.BaseRNModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;

public class HapticsRNModule extends BaseRNModule {
    private final Haptics hapticsAdapter;

    public HapticsRNModule(ReactApplicationContext reactApplicationContext, Haptics hapticsAdapter) {
        super(reactApplicationContext);
        this.hapticsAdapter = hapticsAdapter;
    }

    @ReactMethod
    public void generateHapticFeedback(final Promise promise) {
        // Feedback is posted to the UI thread, so the promise below resolves true right away,
        // without waiting for or checking the result.
        UiThreadUtil.runOnUiThread(() -> hapticsAdapter.performFeedback(getReactApplicationContext()));
        promise.resolve(true);
    }
}
