package au.com.quamenex.digitalid.incubating.ciba;

import java.util.List;
import java.util.Map;

/**
 * The tokens of a completed CIBA authentication, with the claims of its checked ID token.
 */
public class CibaTokenResponse {

  private final String idToken;
  private final String accessToken;
  private final List<Map<String, Object>> authorisationDetails;
  private final String xFapiInteractionId;
  private final String transactionId;
  private final Map<String, Object> claims;
  private final Long expiresIn;
  private final String tokenType;
  private final String scope;

  public CibaTokenResponse(String idToken, String accessToken, List<Map<String, Object>> authorisationDetails,
      String xFapiInteractionId, String transactionId, Map<String, Object> claims, Long expiresIn,
      String tokenType, String scope) {
    this.idToken = idToken;
    this.accessToken = accessToken;
    this.authorisationDetails = authorisationDetails;
    this.xFapiInteractionId = xFapiInteractionId;
    this.transactionId = transactionId;
    this.claims = claims;
    this.expiresIn = expiresIn;
    this.tokenType = tokenType;
    this.scope = scope;
  }

  public String getIdToken() {
    return idToken;
  }

  public String getAccessToken() {
    return accessToken;
  }

  public List<Map<String, Object>> getAuthorisationDetails() {
    return authorisationDetails;
  }

  public String getXFapiInteractionId() {
    return xFapiInteractionId;
  }

  public String getTransactionId() {
    return transactionId;
  }

  public Map<String, Object> getClaims() {
    return claims;
  }

  public Long getExpiresIn() {
    return expiresIn;
  }

  public String getTokenType() {
    return tokenType;
  }

  public String getScope() {
    return scope;
  }
}
