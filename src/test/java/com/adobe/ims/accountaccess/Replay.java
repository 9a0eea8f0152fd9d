package com.adobe.ims.accountaccess;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReplayBridge;
import com.sun.net.httpserver.HttpServer;

import keystore.AndroidKeyStoreProvider;
import signin.SignInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the app under Robolectric with the React Native stand-in and replays the calls of the file
 * named by -Dcalls (README); the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Replay {
  @Test
  public void replay() throws Exception {
    // The keystore provider must be in place before any module makes keys.
    AndroidKeyStoreProvider.install();
    MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    // Serves the token endpoint that the app's settings name, so exchangeCode reaches this test
    // server.
    HttpServer signIn = SignInServer.start(URI.create(app.getString(R.string.token_endpoint)));
    ReactInstanceManager reactInstanceManager = app.getReactNativeHost().getReactInstanceManager();
    reactInstanceManager.createReactContextInBackground();
    // Without -Dcalls, the null path makes Paths.get throw NullPointerException.
    try (BufferedReader calls = Files.newBufferedReader(Paths.get(System.getProperty("calls")))) {
      new ReplayBridge(reactInstanceManager.getCurrentReactContext(),
          () -> shadowOf(Looper.getMainLooper()).idle()).replay(calls);
    } finally {
      // Stops the server even when the replay fails; 0 means no waiting for open exchanges.
      signIn.stop(0);
    }
  }
}
