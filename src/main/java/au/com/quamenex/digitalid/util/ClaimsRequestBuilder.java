package au.com.quamenex.digitalid.util;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Builds the OpenID Connect claims request object for the ID token.
 */
public final class ClaimsRequestBuilder {

  /**
   * The transaction id, which the token endpoints read back from the ID token.
   */
  private static final String TXN = "txn";

  private ClaimsRequestBuilder() {}

  /**
   * Returns a new set of the essential claims plus txn, unless txn was already asked for in
   * either set; the caller's sets are not changed.
   */
  public static Set<String> ensureMandatoryClaimsPresent(Set<String> essentialClaims, Set<String> voluntaryClaims) {
    Set<String> result = essentialClaims == null ? new HashSet<>() : new HashSet<>(essentialClaims);
    if (!result.contains(TXN) && (voluntaryClaims == null || !voluntaryClaims.contains(TXN))) {
      result.add(TXN);
    }
    return result;
  }

  /**
   * {"id_token": {"claim": {"essential": true|false}, ...}}; a claim in both sets is essential.
   */
  public static Map<String, Object> generateClaimsRequest(Set<String> essentialClaims, Set<String> voluntaryClaims) {
    Map<String, Object> idToken = new LinkedHashMap<>();
    if (voluntaryClaims != null) {
      voluntaryClaims.forEach(claim -> idToken.put(claim, Map.of("essential", false)));
    }
    if (essentialClaims != null) {
      essentialClaims.forEach(claim -> idToken.put(claim, Map.of("essential", true)));
    }
    Map<String, Object> claims = new LinkedHashMap<>();
    claims.put("id_token", idToken);
    return claims;
  }
}
