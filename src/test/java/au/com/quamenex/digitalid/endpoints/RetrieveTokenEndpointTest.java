package au.com.quamenex.digitalid.endpoints;

import static au.com.quamenex.digitalid.StandInSdk.PATHS;
import static au.com.quamenex.digitalid.StandInSdk.REPLACED;
import static au.com.quamenex.digitalid.StandInSdk.SERVER_ID;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.com.quamenex.digitalid.RelyingPartyClientSdkException;
import au.com.quamenex.digitalid.StandInSdk;
import au.com.quamenex.digitalid.cache.HttpResponseCache;
import au.com.quamenex.digitalid.model.CallbackBody;

import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RetrieveTokenEndpointTest {

  private final HttpResponseCache cache = new HttpResponseCache();
  private final RetrieveTokenEndpoint endpoint = StandInSdk.retrieveTokenEndpoint(cache);

  @AfterEach
  void restoreStandIn() {
    REPLACED.clear();
  }

  private static CallbackBody authorise() throws Exception {
    return StandInSdk.authorise("alice", "state", "nonce", Set.of("given_name"), Set.of());
  }

  @Test
  void aCallbackFromAnotherIssuerOrWithAnotherStateIsRefusedBeforeTheTokenRequest() throws Exception {
    CallbackBody callback = authorise();
    CallbackBody otherIssuer = new CallbackBody(callback.getCode(), "https://elsewhere.example", callback.getState());
    PATHS.clear();

    assertTrue(assertThrows(RelyingPartyClientSdkException.class,
        () -> endpoint.retrieveTokens(SERVER_ID, otherIssuer, "v", "state", "nonce")).getMessage().startsWith("Issuer returned"));
    assertTrue(assertThrows(RelyingPartyClientSdkException.class,
        () -> endpoint.retrieveTokens(SERVER_ID, callback, "v", "other-state", "nonce")).getMessage().startsWith("Callback response state"));
    assertFalse(PATHS.contains("/token"));
  }

  @Test
  void theJwksIsFetchedOnceAndThenServedFromTheCache() throws Exception {
    PATHS.clear();
    endpoint.retrieveTokens(SERVER_ID, authorise(), "v", "state", "nonce");
    endpoint.retrieveTokens(SERVER_ID, authorise(), "v", "state", "nonce");

    assertEquals(1, PATHS.stream().filter("/jwks"::equals).count());
    assertEquals(2, PATHS.stream().filter("/token"::equals).count());
  }

  @Test
  void aJwksThatIsNotAJsonObjectIsNotCached() throws Exception {
    REPLACED.put("/jwks", "[\"not a key set\"]");
    CallbackBody callback = authorise();
    assertThrows(IllegalStateException.class, () -> endpoint.retrieveTokens(SERVER_ID, callback, "v", "state", "nonce"));
    REPLACED.clear();

    assertEquals("Alice", endpoint.retrieveTokens(SERVER_ID, authorise(), "v", "state", "nonce").getExtendedClaims().get("given_name"));
  }
}
