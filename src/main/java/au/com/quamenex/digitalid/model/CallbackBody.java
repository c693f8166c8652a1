/*
 * Immutable holder for the code, issuer and state values of a callback. Its getters return them
 * exactly as they were given.
 */
package au.com.quamenex.digitalid.model;

public class CallbackBody {

  private final String code;
  private final String issuer;
  private final String state;

  public CallbackBody(String code, String issuer, String state) {
    this.code = code;
    this.issuer = issuer;
    this.state = state;
  }

  public String getCode() {
    return code;
  }

  public String getIssuer() {
    return issuer;
  }

  public String getState() {
    return state;
  }
}
