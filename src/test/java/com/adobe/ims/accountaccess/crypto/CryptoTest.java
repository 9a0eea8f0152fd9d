/*
 * Robolectric tests of the Crypto and Device modules over a keystore provider installed once for
 * the class. They check that the app key encrypts and decrypts under its id, that the user key
 * signs as SHA256withECDSA and that RSA verification works. They also check that deleted keys stop
 * decrypting, that Device probes the key hardware only on request, and how LocaleSafeRunner treats
 * locales and checked exceptions.
 */
package com.adobe.ims.accountaccess.crypto;

import static com.adobe.ims.accountaccess.ModuleCalls.module;
import static com.adobe.ims.accountaccess.ModuleCalls.rejected;
import static com.adobe.ims.accountaccess.ModuleCalls.resolved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.adobe.ims.accountaccess.device.DeviceRNModule;
import com.facebook.react.bridge.ReadableMap;

import keystore.AndroidKeyStoreProvider;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CryptoTest {
  /**
   * The provider must be in place before any module makes keys, so it is installed once ahead of
   * all tests.
   */
  @BeforeClass
  public static void installKeystore() {
    AndroidKeyStoreProvider.install();
  }

  private static String b64(byte[] bytes) {
    return Base64.encodeToString(bytes, Base64.NO_WRAP);
  }

  @Test
  public void encryptsWithTheAppKeyAndDecryptsUnderItsId() {
    CryptoRNModule crypto = module("Crypto");
    // The value under crypto is what encrypt takes, while decrypt needs only the id app.
    Map<String, Object> keys = ((ReadableMap) resolved(p -> crypto.createAppKeys("app", p))).toHashMap();
    String cipherText = (String) resolved(p -> crypto.encrypt((String) keys.get("crypto"), "secret text", p));

    assertEquals("secret text", resolved(p -> crypto.decrypt("app", cipherText, p)));
  }

  @Test
  public void signsWithTheUserKey() throws Exception {
    CryptoRNModule crypto = module("Crypto");
    // The public key comes back as Base64 X.509 bytes, which the check below rebuilds into an EC
    // key.
    String publicKey = (String) resolved(p -> crypto.createUserKeys("user", p));
    String signature = (String) resolved(p -> crypto.sign("user", "message", p));

    Signature verifier = Signature.getInstance("SHA256withECDSA");
    verifier.initVerify(KeyFactory.getInstance("EC")
        .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.NO_WRAP))));
    verifier.update("message".getBytes(StandardCharsets.UTF_8));
    assertTrue(verifier.verify(Base64.decode(signature, Base64.NO_WRAP)));
  }

  @Test
  public void verifiesRsaSignaturesAndRejectsBadBase64() throws Exception {
    CryptoRNModule crypto = module("Crypto");
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair keyPair = generator.generateKeyPair();
    Signature signer = Signature.getInstance("SHA256withRSA");
    signer.initSign(keyPair.getPrivate());
    signer.update("signed".getBytes(StandardCharsets.UTF_8));
    String publicKey = b64(keyPair.getPublic().getEncoded());
    String signature = b64(signer.sign());

    assertEquals(true, resolved(p -> crypto.verify(publicKey, "signed", signature, p)));
    assertEquals(false, resolved(p -> crypto.verify(publicKey, "changed", signature, p)));
    // Text that is not Base64 must reject with MessageError rather than resolve false.
    assertEquals("MessageError", rejected(p -> crypto.verify(publicKey, "signed", "not base64!", p)));
  }

  @Test
  public void deletedKeysNoLongerDecrypt() {
    CryptoRNModule crypto = module("Crypto");
    Map<String, Object> keys = ((ReadableMap) resolved(p -> crypto.createAppKeys("gone", p))).toHashMap();
    String cipherText = (String) resolved(p -> crypto.encrypt((String) keys.get("crypto"), "text", p));

    assertEquals(true, resolved(p -> crypto.deleteKeys("gone", p)));
    // After deleteKeys, the same cipher text rejects with NoPrivateKey, so decrypting depends on
    // the stored key.
    assertEquals("NoPrivateKey", rejected(p -> crypto.decrypt("gone", cipherText, p)));
  }

  @Test
  public void deviceInfoProbesKeysOnlyWhenAsked() {
    DeviceRNModule device = module("Device");
    Map<String, Object> probed = ((ReadableMap) resolved(p -> device.getInfo(true, p))).toHashMap();
    Map<String, Object> plain = ((ReadableMap) resolved(p -> device.getInfo(false, p))).toHashMap();

    // The test keystore reports neither hardware backing nor StrongBox.
    assertEquals(false, probed.get("isHardwareBacked"));
    assertEquals(false, probed.get("hasStrongBox"));
    // When the probe is not asked for, the key is left out rather than set to false.
    assertFalse(plain.containsKey("isHardwareBacked"));
    assertEquals(35, plain.get("apiLevel"));
  }

  @Test
  public void localeSafeRunnerWorksUnderEnglishForRightToLeftLocales() throws Exception {
    Locale arabic = new Locale("ar");
    Locale.setDefault(arabic);
    try {
      // Under Arabic, a right-to-left default, the work sees English, and afterwards the default
      // is Arabic again.
      assertEquals(Locale.ENGLISH, LocaleSafeRunner.runWithEnglishLocale(Locale::getDefault));
      assertEquals(arabic, Locale.getDefault());
      Locale.setDefault(Locale.GERMAN);
      // Under German the work runs with the default unchanged.
      assertEquals(Locale.GERMAN, LocaleSafeRunner.runWithEnglishLocale(Locale::getDefault));
      // A checked exception thrown by the work comes out as a CryptoException whose message is
      // Unexpected.
      assertEquals("Unexpected", assertThrows(CryptoException.class, () ->
          LocaleSafeRunner.runWithEnglishLocale(() -> {
            throw new IOException("checked");
          })).getMessage());
    } finally {
      // Resets the default to US so the changed locale does not leak into other tests.
      Locale.setDefault(Locale.US);
    }
  }
}
