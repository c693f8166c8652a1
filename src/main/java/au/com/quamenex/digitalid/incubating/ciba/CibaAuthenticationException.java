package au.com.quamenex.digitalid.incubating.ciba;

import au.com.quamenex.digitalid.RelyingPartyClientSdkException;

/**
 * An OAuth error answered by a CIBA endpoint, kept apart so a caller can tell, say, an unknown
 * user from a declined request.
 */
public class CibaAuthenticationException extends RelyingPartyClientSdkException {

  private final String error;
  private final String errorDescription;
  private final int statusCode;

  public CibaAuthenticationException(String message, String error, String errorDescription, int statusCode) {
    super(message);
    this.error = error;
    this.errorDescription = errorDescription;
    this.statusCode = statusCode;
  }

  public String getError() {
    return error;
  }

  public String getErrorDescription() {
    return errorDescription;
  }

  public int getStatusCode() {
    return statusCode;
  }
}
