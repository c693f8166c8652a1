package au.com.quamenex.digitalid;

/**
 * Raised by every SDK call that cannot complete. Unchecked, so that lambdas such as the key
 * lookups in the ID token checks can throw it directly.
 */
public class RelyingPartyClientSdkException extends RuntimeException {

  public RelyingPartyClientSdkException(String message) {
    super(message);
  }

  public RelyingPartyClientSdkException(String message, Throwable cause) {
    super(message, cause);
  }
}
