package au.com.quamenex.digitalid.model;

/**
 * Immutable bundle of an authorisation URL with its code verifier, state, nonce and
 * xFapiInteractionId. A caller holds these values together between building the URL and handling
 * the callback.
 */
public class PARResponse {
  private final String authUrl;
  private final String codeVerifier;
  private final String state;
  private final String nonce;
  private final String xFapiInteractionId;

  public PARResponse(String authUrl, String codeVerifier, String state, String nonce, String xFapiInteractionId) {
    this.authUrl = authUrl;
    this.codeVerifier = codeVerifier;
    this.state = state;
    this.nonce = nonce;
    this.xFapiInteractionId = xFapiInteractionId;
  }

  /**
   * Each getter returns the constructor argument as given; nothing is checked for null.
   */
  public String getAuthUrl() {
    return authUrl;
  }

  public String getCodeVerifier() {
    return codeVerifier;
  }

  public String getState() {
    return state;
  }

  public String getNonce() {
    return nonce;
  }

  public String getXFapiInteractionId() {
    return xFapiInteractionId;
  }
}
