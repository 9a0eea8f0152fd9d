/*
 * React Native module with one method, getInfo, which builds a device-information map through
 * DeviceAdapter and resolves the JS promise with it as a native map. It passes along the caller's
 * checkKeyAPI flag, the result of hasStrongBox() and the application context, and runs through
 * CodeRunner.runAsync with the promise.
 */
package com.adobe.ims.accountaccess.device;

import deviceinfo.DeviceAdapter;

import com.adobe.ims.accountaccess.BaseRNModule;
import com.adobe.ims.accountaccess.CodeRunner;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;

public class DeviceRNModule extends BaseRNModule {

  private final DeviceAdapter deviceAdapter;

  @ReactMethod
  public void getInfo(boolean checkKeyAPI, Promise promise) {
    CodeRunner.runAsync(this, promise, () ->
        Arguments.makeNativeMap(deviceAdapter.collectInfo(checkKeyAPI, hasStrongBox(), getApplicationContext()))
    );
  }

  public DeviceRNModule(ReactApplicationContext reactContext, DeviceAdapter deviceAdapter) {
    super(reactContext);
    this.deviceAdapter = deviceAdapter;
  }
}
