/*
 * Works out how well this device's Android Keystore protects keys by creating a throwaway RSA or
 * EC key pair under a fixed probe alias through KeyManager, inspecting it, and deleting it.
 * checkKeyApi asks the keystore's KeyInfo whether the private key sits in secure hardware.
 * checkAttestation creates an attested key with a random challenge, decodes the attestation record
 * from the leaf certificate, verifies the challenge and reads the security level from that record.
 * Both public entry points run their probe through LocaleSafeRunner.runWithEnglishLocale, and JCA,
 * certificate and ASN.1 failures are rethrown as CryptoException with an error code.
 */
package com.adobe.ims.accountaccess.crypto;

import keyalias.AliasHelper;

import android.os.Build;
import android.security.keystore.KeyInfo;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.UUID;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;

public class KeyCapabilityChecker {

  /**
   * Creates and deletes the probe key pairs for both probes.
   */
  private final KeyManager keyStoreAccessor;

  private CryptoAdapter.SecurityLevel probeKeyApi(boolean isRSA) throws CryptoException {
    // The suffix gives RSA ("Crypto") and EC ("Sign") probes separate keystore entries.
    String alias = "__testKeyAPI" + (isRSA ? "Crypto" : "Sign");

    KeyPair testKeyPair;
    if (isRSA) {
      testKeyPair = keyStoreAccessor.createRsaKeyPair(alias, false);
    } else {
      testKeyPair = keyStoreAccessor.createEcKeyPair(alias, false);
    }

    try {
      // KeyInfo is only obtainable through a KeyFactory of the AndroidKeyStore provider for the
      // key's algorithm, so RSA keys need "RSA" and EC keys need "EC".
      KeyFactory keyFactory = KeyFactory.getInstance(isRSA ? "RSA" : "EC", "AndroidKeyStore");
      boolean inSecureHardware = keyFactory.getKeySpec(testKeyPair.getPrivate(), KeyInfo.class).isInsideSecureHardware();

      keyStoreAccessor.deleteKeys(alias);

      // Hardware-backed keys are reported as TEE; anything else is reported as SOFTWARE.
      return inSecureHardware ? CryptoAdapter.SecurityLevel.TEE : CryptoAdapter.SecurityLevel.SOFTWARE;

    } catch (NoSuchAlgorithmException e) {
      throw new CryptoException(CryptoException.ErrorCode.NoAlgorithm, e);
    } catch (NoSuchProviderException e) {
      throw new CryptoException(CryptoException.ErrorCode.NoProvider, e);
    } catch (InvalidKeySpecException e) {
      throw new CryptoException(CryptoException.ErrorCode.NoPrivateKey, e);
    }
  }

  private CryptoAdapter.SecurityLevel probeAttestation(boolean isRSA) throws CryptoException {
    String alias = "__testKeyAttestation" + (isRSA ? "Crypto" : "Sign");

    try {
      // Key attestation needs API 24 (N), so on older versions this throws
      // NoSuchAlgorithmException, which the shared catch turns into a NoProvider CryptoException.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
        throw new NoSuchAlgorithmException("Attestation is unsupported");
      }

      // The challenge is the bytes of a random UUID string, so every call expects a fresh value
      // back in the attestation record.
      byte[] challenge = UUID.randomUUID().toString().getBytes();

      if (isRSA) {
        keyStoreAccessor.createAttestedRsaKeyPair(alias, false, challenge);
      } else {
        keyStoreAccessor.createAttestedEcKeyPair(alias, false, challenge);
      }

      KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
      // An AndroidKeyStore instance must be loaded, with a null parameter, before entries can be
      // read.
      keyStore.load(null);

      // RSA chains are read under the alias returned by AliasHelper.companionAlias, while EC
      // chains are read under the probe alias itself.
      Certificate[] chain = keyStore.getCertificateChain(isRSA ? AliasHelper.companionAlias(alias) : alias);

      if (chain == null || chain.length == 0) {
        throw new CertificateException("Can't get certificate chain");
      }

      // Android key attestation extension of the leaf certificate
      byte[] extBytes = ((X509Certificate) chain[0]).getExtensionValue("1.3.6.1.4.1.11129.2.1.17");

      if (extBytes == null || extBytes.length == 0) {
        throw new SignatureException("Can't read attestation extension");
      }

      // The record is decoded once and then read twice: the challenge is element 4 and the
      // security level is element 3.
      ASN1Sequence attestationRecord = parseAttestationRecord(extBytes);
      byte[] attestationChallenge = extractAttestationChallenge(attestationRecord);
      CryptoAdapter.SecurityLevel securityLevel = extractSecurityLevel(attestationRecord);

      // The probe key is deleted before the challenge comparison, so a mismatch still leaves no
      // probe entry behind.
      keyStoreAccessor.deleteKeys(alias);

      if (!Arrays.equals(challenge, attestationChallenge)) {
        throw new SignatureException("Attestation challenge mismatch");
      }

      return securityLevel;
    } catch (CertificateException | IOException | SignatureException | KeyStoreException | NoSuchAlgorithmException e) {
      throw new CryptoException(CryptoException.ErrorCode.NoProvider, e);
    }
  }

  /**
   * The extension value is an OCTET STRING that wraps the DER-encoded attestation record, so
   * decoding takes two passes. The outer pass unwraps the octets and the inner pass parses them as
   * a SEQUENCE. A wrong type at either level, or an IOException, becomes a NoPrivateKey
   * CryptoException.
   */
  private ASN1Sequence parseAttestationRecord(byte[] extensionValue) throws CryptoException {
    try {
      try (ASN1InputStream asn1InputStream = new ASN1InputStream(extensionValue)) {
        ASN1Primitive extension = asn1InputStream.readObject();
        if (!(extension instanceof ASN1OctetString)) {
          throw new CryptoException(CryptoException.ErrorCode.NoPrivateKey);
        }

        ASN1Sequence attr;
        try (ASN1InputStream sequenceInputStream = new ASN1InputStream(((ASN1OctetString) extension).getOctets())) {
          ASN1Primitive attrSeq = sequenceInputStream.readObject();
          if (!(attrSeq instanceof ASN1Sequence)) {
            throw new CryptoException(CryptoException.ErrorCode.NoPrivateKey);
          }
          attr = (ASN1Sequence) attrSeq;
        }
        return attr;
      }
    } catch (IOException e) {
      throw new CryptoException(CryptoException.ErrorCode.NoPrivateKey, e);
    }
  }

  private byte[] extractAttestationChallenge(ASN1Sequence attSeq) throws CryptoException {
    // The attestation challenge is the fifth element of the record
    ASN1Encodable challengeVal = attSeq.getObjectAt(4);

    // Only the DER form is accepted here, not every ASN1OctetString subtype.
    if (!(challengeVal instanceof DEROctetString)) {
      throw new CryptoException(CryptoException.ErrorCode.NoPrivateKey);
    }

    // Extraction is done through ASN1OctetString, so DEROctetString must be usable as
    // ASN1OctetString for this cast to hold.
    return ((ASN1OctetString) challengeVal).getOctets();
  }

  private CryptoAdapter.SecurityLevel extractSecurityLevel(ASN1Sequence attSeq) throws CryptoException {
    // The security level is the fourth element of the record
    ASN1Encodable securityLevelValue = attSeq.getObjectAt(3);

    if (!(securityLevelValue instanceof ASN1Enumerated)) {
      throw new CryptoException(CryptoException.ErrorCode.NoPrivateKey);
    }

    // The enumerated value is used as an index into SecurityLevel.values(); for example, 1 selects
    // the second constant. A value outside that array throws ArrayIndexOutOfBoundsException.
    return CryptoAdapter.SecurityLevel.values()[((ASN1Enumerated) securityLevelValue).getValue().intValue()];
  }


  public CryptoAdapter.SecurityLevel checkKeyApi(boolean isRSA) throws CryptoException {
    return LocaleSafeRunner.runWithEnglishLocale(() -> probeKeyApi(isRSA));
  }

  public CryptoAdapter.SecurityLevel checkAttestation(boolean isRSA) throws CryptoException {
    return LocaleSafeRunner.runWithEnglishLocale(() -> probeAttestation(isRSA));
  }

  /**
   * The given KeyManager is shared by both probes.
   */
  public KeyCapabilityChecker(KeyManager keyStoreAccessor) {
    this.keyStoreAccessor = keyStoreAccessor;
  }
}
