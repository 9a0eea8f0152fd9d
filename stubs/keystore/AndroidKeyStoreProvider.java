// Stand-in for the device's Android keystore (stubs/), which Robolectric lacks: a security provider
// named "AndroidKeyStore" that keeps keys in memory, as a device without secure hardware would.
// The device installs it; here the replay runner and the tests do, never src/main.
package keystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.interfaces.RSAKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreProvider extends Provider {
  private static final String NAME = "AndroidKeyStore";
  private static final String ATTESTATION_OID = "1.3.6.1.4.1.11129.2.1.17";
  private static final int SOFTWARE = 0;

  /** Each alias's key pair and certificate chain, for the life of the process. */
  private static final Map<String, Entry> entries = new ConcurrentHashMap<>();

  public AndroidKeyStoreProvider() {
    super(NAME, "1.0", "In-memory stand-in for the Android keystore");
    put("KeyPairGenerator.RSA", RsaGenerator.class.getName());
    put("KeyPairGenerator.EC", EcGenerator.class.getName());
    put("KeyStore." + NAME, Store.class.getName());
    put("KeyFactory.RSA", Factory.class.getName());
    put("KeyFactory.EC", Factory.class.getName());
  }

  public static void install() {
    if (Security.getProvider(NAME) == null) {
      Security.addProvider(new AndroidKeyStoreProvider());
    }
  }

  private static final class Entry {
    final KeyPair keyPair;
    final Certificate[] chain;
    final KeyGenParameterSpec spec;

    Entry(KeyPair keyPair, Certificate[] chain, KeyGenParameterSpec spec) {
      this.keyPair = keyPair;
      this.chain = chain;
      this.spec = spec;
    }
  }

  /** A self-signed certificate of the key; with a challenge it carries an attestation record. */
  private static Certificate certificate(KeyPair keyPair, byte[] challenge) throws Exception {
    // Subject, serial and validity are fixed here and the spec's certificate settings are ignored,
    // while Android applies them; an attested key gets one self-signed certificate here, not
    // Android's chain up to a root.
    X500Name subject = new X500Name("CN=Android Keystore Key");
    Date now = new Date();
    X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, BigInteger.ONE, now,
        new Date(now.getTime() + 365L * 24 * 3600 * 1000), subject, keyPair.getPublic());
    if (challenge != null) {
      // KeyDescription: versions and security levels, the challenge, a unique id and two
      // authorization lists.
      builder.addExtension(new ASN1ObjectIdentifier(ATTESTATION_OID), false, new DERSequence(new ASN1Encodable[] {
          new ASN1Integer(3), new ASN1Enumerated(SOFTWARE), new ASN1Integer(4), new ASN1Enumerated(SOFTWARE),
          new DEROctetString(challenge), new DEROctetString(new byte[0]), new DERSequence(), new DERSequence()
      }));
    }
    String signature = keyPair.getPrivate() instanceof RSAKey ? "SHA256withRSA" : "SHA256withECDSA";
    return new JcaX509CertificateConverter().getCertificate(
        builder.build(new JcaContentSignerBuilder(signature).build(keyPair.getPrivate())));
  }

  private abstract static class Generator extends KeyPairGeneratorSpi {
    private final String algorithm;
    private KeyGenParameterSpec spec;

    Generator(String algorithm) {
      this.algorithm = algorithm;
    }

    @Override
    public void initialize(int keySize, SecureRandom random) {
      throw new UnsupportedOperationException("Initialize with a KeyGenParameterSpec");
    }

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException {
      if (!(params instanceof KeyGenParameterSpec)) {
        throw new InvalidAlgorithmParameterException("Needs a KeyGenParameterSpec");
      }
      spec = (KeyGenParameterSpec) params;
    }

    @Override
    public KeyPair generateKeyPair() {
      try {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
        if (algorithm.equals("EC")) {
          generator.initialize(spec.getAlgorithmParameterSpec());
        } else {
          // A spec without a key size or EC parameters fails here, whereas Android falls back to
          // 2048-bit RSA and the P-256 curve.
          generator.initialize(spec.getKeySize());
        }
        KeyPair keyPair = generator.generateKeyPair();
        Certificate[] chain = {certificate(keyPair, spec.getAttestationChallenge())};
        entries.put(spec.getKeystoreAlias(), new Entry(keyPair, chain, spec));
        return keyPair;
      } catch (Exception e) {
        throw new IllegalStateException("Key generation failed", e);
      }
    }
  }

  public static final class RsaGenerator extends Generator {
    public RsaGenerator() {
      super("RSA");
    }
  }

  public static final class EcGenerator extends Generator {
    public EcGenerator() {
      super("EC");
    }
  }

  public static final class Store extends KeyStoreSpi {
    @Override
    public Key engineGetKey(String alias, char[] password) {
      Entry entry = entries.get(alias);
      // The private key here is a plain software key whose encoded form can be read, unlike
      // Android's keystore keys, whose getEncoded gives null.
      return entry == null ? null : entry.keyPair.getPrivate();
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
      Entry entry = entries.get(alias);
      return entry == null ? null : entry.chain.clone();
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
      Entry entry = entries.get(alias);
      return entry == null ? null : entry.chain[0];
    }

    @Override
    public Date engineGetCreationDate(String alias) {
      // Always null in this stub, unlike Android, which gives the date the entry was made.
      return null;
    }

    /**
     * Importing keys is refused here, while Android can import them into the keystore.
     */
    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineDeleteEntry(String alias) {
      entries.remove(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
      return Collections.enumeration(entries.keySet());
    }

    @Override
    public boolean engineContainsAlias(String alias) {
      return entries.containsKey(alias);
    }

    @Override
    public int engineSize() {
      return entries.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
      return entries.containsKey(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
      return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
      return null;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
      throw new UnsupportedOperationException();
    }

    /**
     * The stream and password are ignored here, unlike Android, which throws when it is given a
     * stream.
     */
    @Override
    public void engineLoad(InputStream stream, char[] password) {
    }
  }

  /** Tells of a kept private key, which is never inside secure hardware here. */
  public static final class Factory extends KeyFactorySpi {
    @Override
    protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
      for (Map.Entry<String, Entry> kept : entries.entrySet()) {
        KeyGenParameterSpec spec = kept.getValue().spec;
        if (kept.getValue().keyPair.getPrivate() == key && keySpec.isAssignableFrom(KeyInfo.class)) {
          // The spec's user-authentication and validity settings are always reported as absent
          // here, whereas Android's KeyInfo reflects them.
          return keySpec.cast(new KeyInfo(kept.getKey(), false, KeyProperties.ORIGIN_GENERATED,
              spec.getKeySize(), null, null, null, spec.getPurposes(), spec.getEncryptionPaddings(),
              spec.getSignaturePaddings(), spec.getDigests(), spec.getBlockModes(), false, 0, 0,
              false, false, false, false, false, false, KeyProperties.SECURITY_LEVEL_SOFTWARE, -1));
        }
      }
      throw new InvalidKeySpecException("Not a key of this keystore, or not a KeyInfo");
    }

    @Override
    protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
      throw new InvalidKeySpecException("Keys are only generated here");
    }

    @Override
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
      throw new InvalidKeySpecException("Keys are only generated here");
    }

    @Override
    protected Key engineTranslateKey(Key key) {
      throw new UnsupportedOperationException();
    }
  }
}
