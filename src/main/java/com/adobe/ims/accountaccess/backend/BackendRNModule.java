/*
 * Exposes three promise-based React Native methods that pass their arguments to the injected
 * AnswerStore and run the work through CodeRunner.runAsync with the caller's promise. Readable
 * maps from JavaScript are turned into hash maps on the way in, and the maps the adapter returns
 * are turned back into native bridge maps on the way out.
 */
package com.adobe.ims.accountaccess.backend;

import backend.AnswerStore;

import com.adobe.ims.accountaccess.BaseRNModule;
import com.adobe.ims.accountaccess.CodeRunner;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

public class BackendRNModule extends BaseRNModule {

  private final AnswerStore backendAdapter;

  public BackendRNModule(ReactApplicationContext reactAppContext, AnswerStore backendAdapter) {
    super(reactAppContext);
    this.backendAdapter = backendAdapter;
  }

  @ReactMethod
  public void callApi(
    String url, String httpMethod,
    ReadableMap httpHeaders, ReadableMap httpData,
    Promise promise
  ) {
    // Null header or body maps reach the adapter as null rather than as empty maps.
    CodeRunner.runAsync(
      this, promise,
      () -> Arguments.makeNativeMap(
        backendAdapter.callApi(
          url, httpMethod,
          httpHeaders != null ? httpHeaders.toHashMap() : null,
          httpData != null ? httpData.toHashMap() : null
        )
      )
    );
  }

  @ReactMethod
  public void exchangeCode(
    String code, String codeVerifier,
    String clientId, String redirectUri,
    Promise promise
  ) {
    CodeRunner.runAsync(
      this, promise,
      () -> Arguments.makeNativeMap(
        backendAdapter.exchangeCode(
          code, codeVerifier, clientId, redirectUri, getApplicationContext()
        )
      )
    );
  }

  @ReactMethod
  public void pkceHash(Promise promise) {
    // The hash result goes back unconverted, unlike the two map-returning calls.
    CodeRunner.runAsync(this, promise, () -> backendAdapter.computePkceHash(getApplicationContext()));
  }
}
