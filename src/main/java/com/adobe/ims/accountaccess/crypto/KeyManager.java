/*
 * Creates, loads and deletes key pairs in the Android keystore, with RSA-2048 decryption keys
 * under a companion alias from AliasHelper and P-256 signing keys under the plain id. Each
 * creation path builds a KeyGenParameterSpec with optional attestation challenge and StrongBox
 * preference, then runs the generator through LocaleSafeRunner. Loading and deletion open the
 * keystore fresh on each call and map keystore failures to CryptoException codes.
 */
package com.adobe.ims.accountaccess.crypto;

import keyalias.AliasHelper;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;

public class KeyManager {

  /**
   * Called from inside CryptoAdapter's own LocaleSafeRunner wrapper, so the locale is usually
   * already English here and this nested call changes nothing.
   */
  private KeyPair generateKeyPair(
    String keyId, boolean preferStrongBox, byte[] challenge,
    String algorithm, int nBits, boolean isRsa
  ) throws CryptoException {
    return LocaleSafeRunner.runWithEnglishLocale(
        () -> buildKeyPair(keyId, isRsa, challenge, nBits, preferStrongBox, algorithm)
    );
  }

  /**
   * KeyStore.getKey returns null for an unknown alias, so callers can receive null instead of an
   * exception.
   */
  private PrivateKey loadPrivateKey(String keyId) throws CryptoException {
    try {
      KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
      keyStore.load(null);
      return (PrivateKey) keyStore.getKey(keyId, null);
    } catch (KeyStoreException e) {
      throw new CryptoException(CryptoException.ErrorCode.NoKeystore, e);
    } catch (NoSuchAlgorithmException e) {
      throw new CryptoException(CryptoException.ErrorCode.NoAlgorithm, e);
    } catch (CertificateException | IOException | UnrecoverableKeyException e) {
      throw new CryptoException(CryptoException.ErrorCode.NoPrivateKey, e);
    }
  }

  /**
   * RSA keys may only decrypt and are stored under the companion alias, while EC keys may only
   * sign on the secp256r1 curve under the plain alias. A challenge is set only on API 24 and above
   * and only if it is non-null; otherwise the key is created without attestation.
   */
  private KeyGenParameterSpec.Builder createKeyGenBuilder(
    String alias, boolean isRsa, byte[] challenge
  ) {
    KeyGenParameterSpec.Builder paramsBuilder;
    if (isRsa) {
      paramsBuilder = new KeyGenParameterSpec.Builder(
          AliasHelper.companionAlias(alias), KeyProperties.PURPOSE_DECRYPT
      );
    } else {
      paramsBuilder = new KeyGenParameterSpec.Builder(
          alias, KeyProperties.PURPOSE_SIGN
      ).setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"));
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && challenge != null) {
      paramsBuilder.setAttestationChallenge(challenge);
    }
    return paramsBuilder;
  }

  private KeyPair buildKeyPair(
    String key, boolean isRsa, byte[] challenge,
    int nBits, boolean preferStrongBox, String algorithm
  ) throws CryptoException {
    final KeyGenParameterSpec.Builder paramsBuilder = createKeyGenBuilder(
        key, isRsa, challenge
    );
    // SHA-1 is allowed for the OAEP decryption in CryptoAdapter.rsaCipher, and SHA-256 for
    // SHA256withECDSA signing.
    paramsBuilder.setKeySize(nBits).setDigests(
        KeyProperties.DIGEST_SHA1, KeyProperties.DIGEST_SHA256
    );

    if (isRsa) {
      // OAEP padding and ECB mode match the "RSA/ECB/OAEPPadding" transformation the adapter uses.
      paramsBuilder.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
          .setBlockModes(KeyProperties.BLOCK_MODE_ECB);
    }
    // Below API 28 the StrongBox preference is ignored.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && preferStrongBox) {
      paramsBuilder.setIsStrongBoxBacked(true);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      // Keeps keys valid after new biometrics are enrolled, on API 24 and above.
      paramsBuilder.setInvalidatedByBiometricEnrollment(false);
    }

    try {
      final KeyPairGenerator generator = KeyPairGenerator.getInstance(
          algorithm, "AndroidKeyStore"
      );
      generator.initialize(paramsBuilder.build());
      return generator.generateKeyPair();
    } catch (NoSuchProviderException e) {
      throw new CryptoException(CryptoException.ErrorCode.NoProvider, e);
    } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
      throw new CryptoException(CryptoException.ErrorCode.NoAlgorithm, e);
    }
  }

  /**
   * Removes the plain alias and the companion alias, each only if present, so a key id with only
   * one pair or none at all is handled without error.
   */
  public void deleteKeys(String key) throws CryptoException {
    try {
      KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
      keyStore.load(null);
      if (keyStore.containsAlias(key)) {
        keyStore.deleteEntry(key);
      }
      String companion = AliasHelper.companionAlias(key);
      if (keyStore.containsAlias(companion)) {
        keyStore.deleteEntry(companion);
      }
    } catch (KeyStoreException e) {
      throw new CryptoException(CryptoException.ErrorCode.NoKeystore, e);
    } catch (NoSuchAlgorithmException e) {
      throw new CryptoException(CryptoException.ErrorCode.NoAlgorithm, e);
    } catch (CertificateException | IOException e) {
      throw new CryptoException(CryptoException.ErrorCode.NoPrivateKey, e);
    }
  }

  /**
   * The attested variants below differ only in passing a challenge; RSA pairs are always 2048 bits
   * and EC pairs 256 bits.
   */
  public KeyPair createRsaKeyPair(
    String keyId, boolean preferStrongBox
  ) throws CryptoException {
    return generateKeyPair(
        keyId, preferStrongBox,
        null, "RSA", 2048, true
    );
  }

  public KeyPair createAttestedRsaKeyPair(
    String keyId, boolean preferStrongBox, byte[] attestationChallenge
  ) throws CryptoException {
    return generateKeyPair(
        keyId, preferStrongBox,
        attestationChallenge, "RSA", 2048, true
    );
  }

  public KeyPair createEcKeyPair(
    String keyId, boolean preferStrongBox
  ) throws CryptoException {
    return generateKeyPair(
        keyId, preferStrongBox,
        null, "EC", 256, false
    );
  }

  public KeyPair createAttestedEcKeyPair(
    String keyId, boolean preferStrongBox, byte[] attestationChallenge
  ) throws CryptoException {
    return generateKeyPair(
        keyId, preferStrongBox,
        attestationChallenge, "EC", 256, false
    );
  }

  /**
   * Reads from the companion alias because that is where createKeyGenBuilder stores the RSA pair.
   */
  public PrivateKey getRsaPrivateKey(String keyId) throws CryptoException {
    return loadPrivateKey(AliasHelper.companionAlias(keyId));
  }

  public PrivateKey getPrivateKey(String keyId) throws CryptoException {
    return loadPrivateKey(keyId);
  }
}
