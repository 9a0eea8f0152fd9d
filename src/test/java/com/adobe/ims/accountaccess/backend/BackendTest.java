/*
 * Robolectric tests of the Backend module against a local SignInServer listening at the token
 * endpoint named in the app's resources. A fresh server is started before each test and stopped
 * after it. The tests cover the code exchange and its rejection, callApi returning any status as
 * data, and the PKCE pair.
 */
package com.adobe.ims.accountaccess.backend;

import static com.adobe.ims.accountaccess.ModuleCalls.app;
import static com.adobe.ims.accountaccess.ModuleCalls.module;
import static com.adobe.ims.accountaccess.ModuleCalls.rejected;
import static com.adobe.ims.accountaccess.ModuleCalls.resolved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.adobe.ims.accountaccess.R;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.sun.net.httpserver.HttpServer;

import signin.SignInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BackendTest {
  private HttpServer signIn;
  private String endpoint;

  @Before
  public void startSignInServer() throws Exception {
    endpoint = app().getString(R.string.token_endpoint);
    signIn = SignInServer.start(URI.create(endpoint));
  }

  @After
  public void stopSignInServer() {
    signIn.stop(0);
  }

  /**
   * Module results arrive as a ReadableMap; toHashMap turns them into plain maps for the
   * assertions.
   */
  private static Map<String, Object> map(Object resolved) {
    return ((ReadableMap) resolved).toHashMap();
  }

  @Test
  public void exchangesTheCodeForTokensAndRejectsWithoutVerifier() {
    BackendRNModule backend = module("Backend");
    Map<String, Object> tokens = map(resolved(p -> backend.exchangeCode("code", "verifier", "client", "app://done", p)));

    assertEquals("bearer", tokens.get("token_type"));
    assertTrue(tokens.containsKey("access_token"));
    // An empty verifier is expected to make the server answer with an error status, which
    // exchangeCode turns into the ExchangeError code.
    assertEquals("ExchangeError", rejected(p -> backend.exchangeCode("code", "", "client", "app://done", p)));
  }

  @Test
  public void callApiSendsMethodHeadersAndBodyAndReturnsAnyStatus() {
    BackendRNModule backend = module("Backend");
    // The API URL comes from replacing /ims/token in the endpoint with /api. The server answers
    // with an echo of the request line, headers and body, and the assertions read that echo.
    Map<String, Object> answer = map(resolved(p -> backend.callApi(endpoint.replace("/ims/token", "/api"), "PUT",
        new JavaOnlyMap(Map.of("X-Test", "1")), new JavaOnlyMap(Map.of("name", "Ada")), p)));
    // A GET to the token endpoint is expected back as status 400 with an invalid_request body. The
    // call still resolves, because callApi returns any status.
    Map<String, Object> refused = map(resolved(p -> backend.callApi(endpoint, "GET", null, null, p)));

    assertEquals(200, answer.get("status"));
    String echo = (String) answer.get("body");
    // The echo is expected to show the header name as X-test, not in the case it was sent in.
    assertTrue(echo, echo.startsWith("PUT /api") && echo.contains("X-test=[1]") && echo.endsWith("{\"name\":\"Ada\"}"));
    assertEquals(400, refused.get("status"));
    assertTrue(((String) refused.get("body")).contains("invalid_request"));
  }

  @Test
  public void pkceChallengeIsTheS256OfAFreshVerifier() throws Exception {
    BackendRNModule backend = module("Backend");
    Map<String, Object> pair = map(resolved(backend::pkceHash));
    Map<String, Object> other = map(resolved(backend::pkceHash));

    byte[] digest = MessageDigest.getInstance("SHA-256")
        .digest(((String) pair.get("codeVerifier")).getBytes(StandardCharsets.US_ASCII));
    assertEquals(Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP),
        pair.get("codeChallenge"));
    // Two calls must give different verifiers, because each draws fresh random bytes.
    assertNotEquals(pair.get("codeVerifier"), other.get("codeVerifier"));
  }
}
