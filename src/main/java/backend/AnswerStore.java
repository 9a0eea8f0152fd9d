/*
 * Talks to the sign-in backend over HttpURLConnection and prepares PKCE values. callApi and
 * exchangeCode both go through send, which writes an optional body, reads the status and the body
 * text and returns them as a two-entry map. For a status of 400 or above, send reads the body from
 * the error stream. exchangeCode turns such a status into a CodeException and otherwise parses the
 * body as a JSON object. computePkceHash makes the verifier and challenge that a sign-in starts
 * with.
 */
package backend;

import android.content.Context;
import android.util.Base64;

import androidx.collection.ArrayMap;

import com.adobe.ims.accountaccess.CodeException;
import com.adobe.ims.accountaccess.R;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;

/**
 * The sign-in backend: plain API calls, the OAuth authorization-code exchange with PKCE, and the
 * PKCE pair that starts a sign-in.
 */
public class AnswerStore {

  /**
   * Uses the URL-safe alphabet with no padding or line breaks; 32 random bytes encode to a
   * 43-character verifier.
   */
  private static final int BASE64_URL_FLAGS = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
  private static final int VERIFIER_BYTES = 32;

  /**
   * A single SecureRandom per instance, reused for every verifier.
   */
  private final SecureRandom random = new SecureRandom();

  /** Sends the request; returns the response's status code and body text. */
  public Map<String, Object> callApi(
    String url, String httpMethod,
    Map<String, Object> headers, Map<String, Object> data
  ) throws IOException {
    // A null data map sends neither a body nor a Content-Type; otherwise the map is serialized
    // with JSONObject.
    return send(url, httpMethod, headers, "application/json",
        data != null ? new JSONObject(data).toString() : null);
  }

  /**
   * Exchanges an authorization code for tokens at the token endpoint that the app's settings name;
   * returns the fields of the token response.
   */
  public Map<String, Object> exchangeCode(
    String code, String codeVerifier, String clientId, String redirectUri, Context context
  ) throws IOException, JSONException, CodeException {
    // Each value is form-encoded in UTF-8, so an & or = inside the code or the redirect URI cannot
    // split the form.
    final String form = "grant_type=authorization_code"
        + "&code=" + URLEncoder.encode(code, "UTF-8")
        + "&code_verifier=" + URLEncoder.encode(codeVerifier, "UTF-8")
        + "&client_id=" + URLEncoder.encode(clientId, "UTF-8")
        + "&redirect_uri=" + URLEncoder.encode(redirectUri, "UTF-8");
    final Map<String, Object> response = send(context.getString(R.string.token_endpoint), "POST",
        null, "application/x-www-form-urlencoded", form);
    // For a status of 400 or above, the error body goes into the cause's message, and
    // ExchangeError is the code that JavaScript receives.
    if ((int) response.get("status") >= 400) {
      throw new CodeException("ExchangeError",
          new IOException("Token endpoint answered " + response.get("status") + ": " + response.get("body")));
    }
    // A body that is not a JSON object throws JSONException here. Top-level fields are copied as
    // they are, so nested objects stay JSONObject values.
    final JSONObject tokens = new JSONObject((String) response.get("body"));
    final Map<String, Object> result = new ArrayMap<>(tokens.length());
    for (Iterator<String> keys = tokens.keys(); keys.hasNext(); ) {
      final String key = keys.next();
      result.put(key, tokens.get(key));
    }
    return result;
  }

  /** A fresh PKCE pair (RFC 7636): a random code verifier and its S256 code challenge. */
  public WritableMap computePkceHash(Context context) throws NoSuchAlgorithmException {
    final byte[] verifierBytes = new byte[VERIFIER_BYTES];
    random.nextBytes(verifierBytes);
    final String verifier = Base64.encodeToString(verifierBytes, BASE64_URL_FLAGS);
    // The challenge is the SHA-256 of the verifier's ASCII text, not of the random bytes, and it
    // is encoded with the same flags.
    final byte[] digest = MessageDigest.getInstance("SHA-256")
        .digest(verifier.getBytes(StandardCharsets.US_ASCII));
    final WritableMap pair = Arguments.createMap();
    pair.putString("codeVerifier", verifier);
    pair.putString("codeChallenge", Base64.encodeToString(digest, BASE64_URL_FLAGS));
    pair.putString("codeChallengeMethod", "S256");
    return pair;
  }

  private static Map<String, Object> send(
    String url, String method, Map<String, Object> headers, String contentType, String body
  ) throws IOException {
    final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    try {
      connection.setRequestMethod(method);
      if (headers != null) {
        for (Map.Entry<String, Object> header : headers.entrySet()) {
          connection.setRequestProperty(header.getKey(), String.valueOf(header.getValue()));
        }
      }
      if (body != null) {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        try (OutputStream out = connection.getOutputStream()) {
          out.write(body.getBytes(StandardCharsets.UTF_8));
        }
      }
      final int status = connection.getResponseCode();
      // getErrorStream can return null when there is no error body; that case becomes an empty
      // body string.
      final InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
      final Map<String, Object> response = new ArrayMap<>(2);
      response.put("status", status);
      response.put("body", in == null ? "" : readText(in));
      return response;
    } finally {
      // disconnect runs whether the request succeeded or threw, and only after the body has been
      // read.
      connection.disconnect();
    }
  }

  private static String readText(InputStream in) throws IOException {
    try (InputStream stream = in) {
      final ByteArrayOutputStream text = new ByteArrayOutputStream();
      final byte[] buffer = new byte[4096];
      // Reads 4 KB at a time until end of stream. The bytes are decoded as UTF-8 only once all are
      // collected, so a multi-byte character split across reads stays whole.
      for (int n; (n = stream.read(buffer)) > 0; ) {
        text.write(buffer, 0, n);
      }
      return text.toString("UTF-8");
    }
  }
}
