/*
 * Shared base for the app's React Native modules. It names each module after its class and gives
 * subclasses the application context and a StrongBox check.
 */
package com.adobe.ims.accountaccess;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/**
 * Base of every module; a module's name is its class name without the "RNModule" ending.
 */
public abstract class BaseRNModule extends ReactContextBaseJavaModule {

  protected BaseRNModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    // CryptoRNModule, for example, is registered as Crypto; the $ makes only a trailing RNModule
    // match.
    return getClass().getSimpleName().replaceFirst("RNModule$", "");
  }

  protected Context getApplicationContext() {
    return getReactApplicationContext().getApplicationContext();
  }

  /**
   * The StrongBox keystore feature exists from API 28; earlier releases report false without
   * asking the package manager.
   */
  protected boolean hasStrongBox() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        && getApplicationContext().getPackageManager()
        .hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE);
  }
}
