package keyalias;

/**
 * Names the keystore entries of a key id: the EC key is kept under the id itself and the RSA key
 * under its companion alias.
 */
public final class AliasHelper {

  private static final String COMPANION_SUFFIX = ".crypto";

  private AliasHelper() {
  }

  /**
   * For example, key id "app" keeps its RSA key under "app.crypto".
   */
  public static String companionAlias(String keyId) {
    return keyId + COMPANION_SUFFIX;
  }
}
