package au.com.quamenex.digitalid.util;

import au.com.quamenex.digitalid.RelyingPartyClientSdkException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

/**
 * Reads the relying party's signing key from the PEM text held in the SDK configuration.
 */
public final class CryptoLoader {

  private static final String BEGIN = "-----BEGIN PRIVATE KEY-----";
  private static final String END = "-----END PRIVATE KEY-----";

  private CryptoLoader() {}

  /**
   * @param pem an RSA private key in PKCS#8 PEM form
   * @throws RelyingPartyClientSdkException when the text is not such a key
   */
  public static RSAPrivateKey loadPrivateKey(String pem) {
    if (pem == null || !pem.contains(BEGIN) || !pem.contains(END)) {
      throw new RelyingPartyClientSdkException("Signing key is not a PKCS#8 PEM private key");
    }
    String base64 = pem.substring(pem.indexOf(BEGIN) + BEGIN.length(), pem.indexOf(END)).replaceAll("\\s", "");
    try {
      byte[] der = Base64.getDecoder().decode(base64);
      return (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
    } catch (IllegalArgumentException | GeneralSecurityException e) {
      throw new RelyingPartyClientSdkException("Failed to load RSA signing key: " + e.getMessage(), e);
    }
  }
}
