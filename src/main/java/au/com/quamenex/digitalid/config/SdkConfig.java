package au.com.quamenex.digitalid.config;

import java.net.URI;

/**
 * Immutable settings of one relying party: its client identity, the key it signs request objects
 * and client assertions with, and where the participants registry lives.
 */
public class SdkConfig {

  private final URI clientId;
  private final URI applicationRedirectUri;
  private final String signingKey;
  private final String signingKid;
  private final boolean enableAutoComplianceVerification;
  private final URI registryParticipantsUri;

  /**
   * @param signingKey PEM text of the RSA private key (PKCS#8), read on every signing call
   * @param signingKid key id that the provider knows the matching public key by
   */
  public SdkConfig(URI clientId, URI applicationRedirectUri, String signingKey, String signingKid,
      boolean enableAutoComplianceVerification, URI registryParticipantsUri) {
    this.clientId = clientId;
    this.applicationRedirectUri = applicationRedirectUri;
    this.signingKey = signingKey;
    this.signingKid = signingKid;
    this.enableAutoComplianceVerification = enableAutoComplianceVerification;
    this.registryParticipantsUri = registryParticipantsUri;
  }

  public URI getClientId() {
    return clientId;
  }

  public URI getApplicationRedirectUri() {
    return applicationRedirectUri;
  }

  public String getSigningKey() {
    return signingKey;
  }

  public String getSigningKid() {
    return signingKid;
  }

  public boolean isEnableAutoComplianceVerification() {
    return enableAutoComplianceVerification;
  }

  public URI getRegistryParticipantsUri() {
    return registryParticipantsUri;
  }
}
