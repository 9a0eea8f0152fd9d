/*
 * Bridges the crypto adapter to JavaScript. Each method runs through CodeRunner.runAsync with the
 * caller's promise, and binary data crosses the bridge as single-line Base64. Text is encoded as
 * UTF-8 before signing, encryption and verification, and decrypted bytes are read back as UTF-8,
 * so plaintexts must be valid text.
 */
package com.adobe.ims.accountaccess.crypto;

import android.util.Base64;

import androidx.collection.ArrayMap;

import com.adobe.ims.accountaccess.BaseRNModule;
import com.adobe.ims.accountaccess.CodeRunner;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;

import java.nio.charset.StandardCharsets;
import java.util.Map;

public class CryptoRNModule extends BaseRNModule {

  /**
   * NO_WRAP keeps the encoded output on one line with no line breaks.
   */
  private static final int BASE64_FLAGS = Base64.NO_WRAP;

  private final CryptoAdapter cryptoAdapter;

  public CryptoRNModule(ReactApplicationContext reactContext, CryptoAdapter cryptoAdapter) {
    super(reactContext);
    this.cryptoAdapter = cryptoAdapter;
  }

  /**
   * Malformed Base64 becomes MessageError, so decrypt, encrypt and verify report bad input in the
   * same way as bad ciphertext.
   */
  public static byte[] b64Decode(String b64) throws CryptoException {
    try {
      return Base64.decode(b64, BASE64_FLAGS);
    } catch (IllegalArgumentException e) {
      throw new CryptoException(CryptoException.ErrorCode.MessageError, e);
    }
  }

  @ReactMethod
  public void createAppKeys(String keyId, Promise promise) {
    CodeRunner.runAsync(this, promise, () -> {
      // The StrongBox preference comes from hasStrongBox.
      final Map<String, byte[]> keyMap = cryptoAdapter.createAppKeys(keyId, hasStrongBox());
      final Map<String, String> encodedKeys = new ArrayMap<>(keyMap.size());
      // Encodes each public key under its original map name, "crypto" or "signing".
      for (final String k : keyMap.keySet()) {
        encodedKeys.put(k, Base64.encodeToString(keyMap.get(k), BASE64_FLAGS));
      }
      return Arguments.makeNativeMap(encodedKeys);
    });
  }

  @ReactMethod
  public void createUserKeys(String keyId, Promise promise) {
    CodeRunner.runAsync(this, promise, () -> Base64.encodeToString(
        cryptoAdapter.createUserKey(keyId, hasStrongBox()), BASE64_FLAGS
    ));
  }

  @ReactMethod
  public void decrypt(String keyId, String b64CipherText, Promise promise) {
    CodeRunner.runAsync(this, promise, () -> {
      final byte[] cipherText = b64Decode(b64CipherText);
      final byte[] out = cryptoAdapter.decrypt(keyId, cipherText);
      // Assumes the plaintext is UTF-8 text, which holds for output of encrypt, since it encodes
      // the message that way.
      return new String(out, StandardCharsets.UTF_8);
    });
  }

  @ReactMethod
  public void deleteKeys(String keyId, Promise promise) {
    CodeRunner.runAsync(this, promise, () -> {
      cryptoAdapter.deleteKeys(keyId);
      // Resolves true even when neither alias existed, because KeyManager deletes only entries
      // that are present.
      return true;
    });
  }

  @ReactMethod
  public void encrypt(String b64PublicKey, String message, Promise promise) {
    CodeRunner.runAsync(this, promise, () ->{
      final byte[] publicKey = b64Decode(b64PublicKey);
      // With a 2048-bit key and SHA-1 OAEP, the message can be at most 256 − 2·20 − 2 = 214 bytes
      // after UTF-8 encoding; longer input fails as MessageError.
      final byte[] out = cryptoAdapter.encrypt(
          publicKey,
          message.getBytes(StandardCharsets.UTF_8)
      );
      return Base64.encodeToString(out, BASE64_FLAGS);
    });
  }

  @ReactMethod
  public void sign(String keyId, String text, Promise promise) {
    CodeRunner.runAsync(this, promise, () -> {
      final byte[] data = text.getBytes(StandardCharsets.UTF_8);
      // Signs with the EC key under keyId, so createUserKeys or createAppKeys must have run for
      // that id first.
      final byte[] out = cryptoAdapter.sign(keyId, data);
      return Base64.encodeToString(out, BASE64_FLAGS);
    });
  }

  @ReactMethod
  public void verify(
    String b64PublicKey, String message, String b64Signature,
    Promise promise
  ) {
    CodeRunner.runAsync(this, promise, () -> {
      final byte[] publicKey = b64Decode(b64PublicKey);
      final byte[] data = message.getBytes(StandardCharsets.UTF_8);
      final byte[] signature = b64Decode(b64Signature);
      // Resolves false on a mismatch. The public key must be RSA, not one of the EC signing keys
      // this module creates.
      return cryptoAdapter.verify(publicKey, data, signature);
    });
  }
}
