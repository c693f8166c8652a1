package au.com.quamenex.digitalid.incubating.ciba;

/**
 * The answer to a backchannel authentication request: what to poll with, and how often.
 */
public class CibaAuthenticationResponse {

  private final int expiresIn;
  private final String authReqId;
  private final int interval;
  private final String xFapiInteractionId;

  public CibaAuthenticationResponse(int expiresIn, String authReqId, int interval, String xFapiInteractionId) {
    this.expiresIn = expiresIn;
    this.authReqId = authReqId;
    this.interval = interval;
    this.xFapiInteractionId = xFapiInteractionId;
  }

  public int getExpiresIn() {
    return expiresIn;
  }

  public String getAuthReqId() {
    return authReqId;
  }

  public int getInterval() {
    return interval;
  }

  public String getXFapiInteractionId() {
    return xFapiInteractionId;
  }
}
