/*
 * The Android application that hosts React Native and wires the native modules to their helpers.
 * The host's single package builds all five modules for a React context. The Crypto and Device
 * modules share one CryptoAdapter built on one KeyManager. onCreate checks the bundled JavaScript
 * asset through CryptoAdapter. getReactContext and isMainProcess let other code find the running
 * React context and tell the main process from others.
 */
package com.adobe.ims.accountaccess;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;

import app.haptics.Haptics;
import backend.AnswerStore;
import deviceinfo.DeviceAdapter;
import storage.LocalStorage;

import com.adobe.ims.accountaccess.backend.BackendRNModule;
import com.adobe.ims.accountaccess.crypto.CryptoAdapter;
import com.adobe.ims.accountaccess.crypto.CryptoRNModule;
import com.adobe.ims.accountaccess.crypto.KeyCapabilityChecker;
import com.adobe.ims.accountaccess.crypto.KeyManager;
import com.adobe.ims.accountaccess.device.DeviceRNModule;
import com.adobe.ims.accountaccess.haptics.HapticsRNModule;
import com.adobe.ims.accountaccess.notifications.NotificationsRNModule;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

  /** Stops the app when its JavaScript bundle fails the integrity check. */
  public static final Error initError = new Error("The application bundle failed its integrity check");

  private static final String BUNDLE_ASSET = "index.android.bundle";

  private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
    @Override
    protected List<ReactPackage> getPackages() {
      return Collections.singletonList(reactContext -> {
        KeyManager keyManager = new KeyManager();
        // This one CryptoAdapter goes to both the Crypto and the Device module, so Device's
        // hardware probe works with the same key setup.
        CryptoAdapter cryptoAdapter = new CryptoAdapter(keyManager, new KeyCapabilityChecker(keyManager));
        return Arrays.asList(
            new HapticsRNModule(reactContext, new Haptics()),
            new CryptoRNModule(reactContext, cryptoAdapter),
            new DeviceRNModule(reactContext, new DeviceAdapter(cryptoAdapter)),
            new BackendRNModule(reactContext, new AnswerStore()),
            new NotificationsRNModule(reactContext, new LocalStorage())
        );
      });
    }
  };

  @Override
  public void onCreate() {
    super.onCreate();
    // The check runs after super.onCreate, so the application's assets are available when the
    // bundle is read.
    CryptoAdapter.verifyAssetIntegrity(getAssets(), BUNDLE_ASSET);
  }

  @Override
  public ReactNativeHost getReactNativeHost() {
    return reactNativeHost;
  }

  /** The running React context, or null before React Native has started. */
  public ReactContext getReactContext() {
    return reactNativeHost.getReactInstanceManager().getCurrentReactContext();
  }

  /**
   * Finds this process among the running ones by pid and compares its name with the package name.
   * A process whose name adds a suffix after the package name gives false, and so does a pid that
   * is not in the list.
   */
  public static boolean isMainProcess(Context context) {
    ActivityManager activityManager = context.getSystemService(ActivityManager.class);
    for (ActivityManager.RunningAppProcessInfo process : activityManager.getRunningAppProcesses()) {
      if (process.pid == Process.myPid()) {
        return context.getPackageName().equals(process.processName);
      }
    }
    return false;
  }
}
