/*
 * Carries out the app's key and crypto operations on top of KeyManager and KeyCapabilityChecker:
 * it creates key pairs, does RSA-OAEP decryption and encryption, ECDSA signing, RSA signature
 * checks, a hardware-backing check and an asset digest check. Each public method hands a private
 * worker to LocaleSafeRunner, which wraps any checked failure other than CryptoException as
 * Unexpected. RSA keys sit under a companion alias and EC keys under the plain key id, so one key
 * id can hold both an encryption pair and a signing pair.
 */
package com.adobe.ims.accountaccess.crypto;

import android.content.res.AssetManager;
import android.util.Log;

import androidx.collection.ArrayMap;

import com.adobe.ims.accountaccess.MainApplication;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

public class CryptoAdapter {

  /**
   * The digest the asset must match, compared with the full SHA-512 output in
   * verifyAssetIntegrity.
   */
  private static final byte[] expectedDigest = new byte[0];
  /**
   * Bytes hashed before the asset, each as its signed decimal value and a separator; for example
   * {5, -3} feeds "5," and then "-3\n".
   */
  private static final byte[] digestSalt = new byte[0];

  private final KeyManager keyManager;
  /**
   * Supplies two security levels, queried first through attestation and then through the key API
   * if attestation fails.
   */
  private final KeyCapabilityChecker securityLevelProvider;

  public CryptoAdapter(KeyManager keyManager, KeyCapabilityChecker securityLevelProvider) {
    this.keyManager = keyManager;
    this.securityLevelProvider = securityLevelProvider;
  }

  /**
   * Matches only a SignatureException whose message ends with that text, and signData uses the
   * result only to choose a log line.
   */
  private boolean isUserAuthRequired(Exception e) {
    return e instanceof SignatureException
        && e.getMessage() != null
        && e.getMessage().endsWith("Key user not authenticated");
  }

  /**
   * Creates an RSA pair and an EC pair under the same key id and returns their X.509-encoded
   * public keys under "crypto" and "signing". The two do not collide because KeyManager stores the
   * RSA pair under the companion alias.
   */
  private Map<String, byte[]> buildAppKeys(
    String keyId, boolean preferStrongBox
  ) throws CryptoException {
    Log.d("CryptoAdapter", "Creating app keys with id: " + keyId);
    byte[] cryptoKey = keyManager.createRsaKeyPair(
        keyId, preferStrongBox
    ).getPublic().getEncoded();
    byte[] signingKey = keyManager.createEcKeyPair(keyId, preferStrongBox)
        .getPublic().getEncoded();
    final Map<String, byte[]> resultMap = new ArrayMap<>(2);
    resultMap.put("crypto", cryptoKey);
    resultMap.put("signing", signingKey);
    return resultMap;
  }

  public Map<String, byte[]> createAppKeys(
    String keyId, boolean preferStrongBox
  ) throws CryptoException {
    return LocaleSafeRunner.runWithEnglishLocale(
        () -> buildAppKeys(keyId, preferStrongBox)
    );
  }

  private byte[] buildUserKey(
    String keyId, boolean preferStrongBox
  ) throws CryptoException {
    Log.d("CryptoAdapter", "Creating user key with id: " + keyId);
    return keyManager.createEcKeyPair(keyId, preferStrongBox).getPublic().getEncoded();
  }

  public byte[] createUserKey(
    String keyId, boolean preferStrongBox
  ) throws CryptoException {
    return LocaleSafeRunner.runWithEnglishLocale(
        () -> buildUserKey(keyId, preferStrongBox)
    );
  }

  /**
   * The private key comes from the companion alias. Padding or size errors from a tampered or
   * wrong-length ciphertext surface as MessageError.
   */
  private byte[] rsaDecrypt(String keyId, byte[] cipherText) throws CryptoException {
    final Cipher cipher = rsaCipher(Cipher.DECRYPT_MODE, keyManager.getRsaPrivateKey(keyId));
    try {
      return cipher.doFinal(cipherText);
    } catch (BadPaddingException | IllegalBlockSizeException e) {
      throw new CryptoException(CryptoException.ErrorCode.MessageError, e);
    }
  }

  public byte[] decrypt(String keyId, byte[] cipherText) throws CryptoException {
    return LocaleSafeRunner.runWithEnglishLocale(() -> rsaDecrypt(keyId, cipherText));
  }

  /**
   * Returns null only because the Callable passed to LocaleSafeRunner needs a value.
   */
  private Object removeKey(String keyId) throws CryptoException {
    keyManager.deleteKeys(keyId);
    return null;
  }

  public void deleteKeys(String keyId) throws CryptoException {
    LocaleSafeRunner.runWithEnglishLocale(() -> removeKey(keyId));
  }

  /**
   * The caller supplies an X.509 public key, so no keystore entry is involved. An unparseable key
   * gives NoPublicKey, and a key the cipher rejects is mapped inside rsaCipher.
   */
  private byte[] rsaEncrypt(
    byte[] publicKeyBytes, byte[] message
  ) throws CryptoException {
    try {
      final PublicKey publicKey = KeyFactory.getInstance("RSA")
          .generatePublic(new X509EncodedKeySpec(publicKeyBytes));
      final Cipher cipher = rsaCipher(Cipher.ENCRYPT_MODE, publicKey);
      return cipher.doFinal(message);
    } catch (BadPaddingException | IllegalBlockSizeException e) {
      throw new CryptoException(CryptoException.ErrorCode.MessageError, e);
    } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
      throw new CryptoException(CryptoException.ErrorCode.NoPublicKey, e);
    }
  }

  public byte[] encrypt(byte[] publicKeyBytes, byte[] message) throws CryptoException {
    return LocaleSafeRunner.runWithEnglishLocale(
        () -> rsaEncrypt(publicKeyBytes, message)
    );
  }

  /**
   * If either attestation query throws, both levels are queried again through the key API, so the
   * two values always come from the same source.
   */
  private Boolean queryHardwareSecurity() throws CryptoException {
    SecurityLevel[] levels;
    try {
      levels = new SecurityLevel[] {
          securityLevelProvider.checkAttestation(true),
          securityLevelProvider.checkAttestation(false)
      };
      Log.d("CryptoAdapter", "Got security levels via attestation (C/S): " + Arrays.toString(levels));
    } catch (CryptoException e) {
      // Fall back to the key API when attestation is not available.
      levels = new SecurityLevel[] {
          securityLevelProvider.checkKeyApi(true),
          securityLevelProvider.checkKeyApi(false)
      };
      Log.d("CryptoAdapter", "Got security level via API (C/S): " + Arrays.toString(levels));
    }
    // Sorting by enum order puts the weaker level first, so the result is true only if both levels
    // are TEE or STRONGBOX; for example {STRONGBOX, SOFTWARE} sorts to {SOFTWARE, STRONGBOX} and
    // gives false.
    Arrays.sort(levels);
    return SecurityLevel.TEE == levels[0] || SecurityLevel.STRONGBOX == levels[0];
  }

  public boolean isHardwareBacked() throws CryptoException {
    return LocaleSafeRunner.runWithEnglishLocale(
        this::queryHardwareSecurity
    );
  }

  /**
   * Signs with the EC private key stored under the plain key id. Any failure, including a missing
   * alias whose null key makes initSign throw, becomes SignatureError.
   */
  private byte[] signData(String keyId, byte[] message) throws CryptoException {
    try {
      final Signature signature = Signature.getInstance("SHA256withECDSA");
      signature.initSign(keyManager.getPrivateKey(keyId));
      signature.update(message);
      Log.d("CryptoAdapter", "Signed without user presence");
      return signature.sign();
    } catch (Exception e) {
      if (isUserAuthRequired(e)) {
        Log.d("CryptoAdapter", "Signing requires user presence");
      }
      throw new CryptoException(CryptoException.ErrorCode.SignatureError, e);
    }
  }

  public byte[] sign(String keyId, byte[] message) throws CryptoException {
    return LocaleSafeRunner.runWithEnglishLocale(
        () -> signData(keyId, message)
    );
  }

  /**
   * Checks a SHA256withRSA signature against a public key the caller passes in. A mismatch returns
   * false rather than throwing, while a bad key, a missing algorithm or a malformed signature
   * throws.
   */
  private static Boolean verifySignature(
    byte[] publicKeyBytes, byte[] message, byte[] signature
  ) throws CryptoException {
    try {
      final PublicKey publicKey = KeyFactory.getInstance("RSA")
          .generatePublic(new X509EncodedKeySpec(publicKeyBytes));
      final Signature sign = Signature.getInstance("SHA256withRSA");
      sign.initVerify(publicKey);
      sign.update(message);
      return sign.verify(signature);
    } catch (InvalidKeySpecException | InvalidKeyException e) {
      throw new CryptoException(CryptoException.ErrorCode.NoPublicKey, e);
    } catch (NoSuchAlgorithmException e) {
      throw new CryptoException(CryptoException.ErrorCode.NoAlgorithm, e);
    } catch (SignatureException e) {
      throw new CryptoException(CryptoException.ErrorCode.SignatureError, e);
    }
  }

  public boolean verify(byte[] publicKey, byte[] message, byte[] signature)
      throws CryptoException {
    return LocaleSafeRunner.runWithEnglishLocale(
        () -> verifySignature(publicKey, message, signature)
    );
  }

  /**
   * Both sides use OAEP with SHA-1 for the main digest and for MGF1 and the default empty label,
   * so text encrypted by encrypt decrypts with decrypt. KeyManager allows the SHA-1 digest and
   * OAEP padding on its RSA keys for these settings.
   */
  private Cipher rsaCipher(int mode, Key key) throws CryptoException {
    try {
      Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
      final OAEPParameterSpec oaepParameterSpec = new OAEPParameterSpec(
          "SHA-1", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT
      );
      cipher.init(mode, key, oaepParameterSpec);
      return cipher;
    } catch (NoSuchAlgorithmException | NoSuchPaddingException |
             InvalidAlgorithmParameterException e) {
      throw new CryptoException(CryptoException.ErrorCode.NoAlgorithm, e);
    } catch (InvalidKeyException e) {
      // The error code depends on the key type: a public key means encrypt was called, any other
      // key means decrypt.
      throw new CryptoException(
          key instanceof PublicKey ? CryptoException.ErrorCode.NoPublicKey : CryptoException.ErrorCode.NoPrivateKey,
          e
      );
    }
  }

  /**
   * Hashes the salt and then the asset with SHA-512, and throws MainApplication.initError on a
   * mismatch, a read failure or a missing algorithm. A null file name fails in requireNonNull,
   * which the catch does not cover.
   */
  public static void verifyAssetIntegrity(AssetManager assetManager, String fileName) {
    if (expectedDigest.length == 0) {
      return; // No expected digest configured, skip the check
    }
    try (InputStream is = assetManager.open(Objects.requireNonNull(fileName))) {
      final MessageDigest md = MessageDigest.getInstance("SHA-512");
      for (int i = 0; i < digestSalt.length; ++i) { // Hash the salt
        String sep = i == digestSalt.length - 1 ? "\n" : ",";
        md.update(((int) digestSalt[i] + sep).getBytes(StandardCharsets.UTF_8));
      }
      byte[] buffer = new byte[1024], digest; // Hash the asset file
      // Feeds each chunk of l bytes into the digest until read returns no more bytes.
      for (int l; (l = is.read(buffer)) > 0; md.update(buffer, 0, l)) ;
      digest = md.digest();
      if (!Arrays.equals(expectedDigest, digest)) {
        throw MainApplication.initError;
      }
    } catch (IOException | NoSuchAlgorithmException e) {
      throw MainApplication.initError;
    }
  }

  /**
   * queryHardwareSecurity relies on this declaration order, which its sort uses to rank the levels
   * from weakest to strongest.
   */
  enum SecurityLevel {
    SOFTWARE, TEE, STRONGBOX
  }
}
