package au.com.quamenex.digitalid.endpoints;

import static au.com.quamenex.digitalid.StandInSdk.CIBA;
import static au.com.quamenex.digitalid.StandInSdk.GSON;
import static au.com.quamenex.digitalid.StandInSdk.SERVER_ID;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.com.quamenex.digitalid.RelyingPartyClientSdkException;
import au.com.quamenex.digitalid.incubating.ciba.AuthorisationDetails;
import au.com.quamenex.digitalid.incubating.ciba.CibaAuthenticationException;
import au.com.quamenex.digitalid.model.IssuerMetadata;

import java.util.List;
import java.util.Set;

import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;
import org.junit.jupiter.api.Test;

class CibaBackchannelAuthenticationEndpointTest {

  /** No client and no registry: a check that let the request through would fail on a null. */
  private final CibaBackchannelAuthenticationEndpoint offline = new CibaBackchannelAuthenticationEndpoint(null, null, null);

  private String firstInputError(String loginHint, String purpose, List<AuthorisationDetails> details, int expiry) {
    return assertThrows(RelyingPartyClientSdkException.class, () -> offline.sendCibaAuthenticationRequest(
        SERVER_ID, Set.of(), Set.of(), purpose, loginHint, details, expiry)).getMessage();
  }

  @Test
  void inputsAreCheckedBeforeAnyCallInOrder() {
    assertTrue(firstInputError(" ", "<b>", null, 0).startsWith("Invalid purpose"));
    assertTrue(firstInputError(" ", "Confirm your age", null, 0).startsWith("Requested expiry"));
    assertTrue(firstInputError(" ", "Confirm your age", null, 1).startsWith("Login hint"));
    assertTrue(firstInputError("alice", "Confirm your age", null, 1).startsWith("Authorisation details"));
  }

  @Test
  void cibaSupportRefusesAServerWithoutPollOrPs256AndAcceptsEmptyLists() {
    IssuerMetadata pushOnly = GSON.fromJson("{\"backchannel_token_delivery_modes_supported\":[\"ping\",\"push\"]}", IssuerMetadata.class);
    IssuerMetadata es256Only = GSON.fromJson("{\"backchannel_authentication_request_signing_alg_values_supported\":[\"ES256\"]}", IssuerMetadata.class);

    assertTrue(assertThrows(RelyingPartyClientSdkException.class, () -> offline.validateCibaSupport(pushOnly, SERVER_ID))
        .getMessage().contains("poll mode"));
    assertTrue(assertThrows(RelyingPartyClientSdkException.class, () -> offline.validateCibaSupport(es256Only, SERVER_ID))
        .getMessage().contains("PS256"));
    assertDoesNotThrow(() -> offline.validateCibaSupport(new IssuerMetadata(), SERVER_ID));
  }

  @Test
  void anErrorAnswerEndsInAnExceptionThatKeepsItsParts() {
    CibaAuthenticationException unknownUser = assertThrows(CibaAuthenticationException.class,
        () -> CIBA.sendCibaAuthenticationRequest(SERVER_ID, Set.of(), Set.of(), "Confirm your age", "nobody", List.of(), 60));
    assertEquals("unknown_user_id", unknownUser.getError());
    assertEquals("No person is known by the login hint nobody", unknownUser.getErrorDescription());
    assertEquals(400, unknownUser.getStatusCode());
    assertTrue(unknownUser.getMessage().contains("Unknown user - the user identified by login_hint could not be found - No person"));

    BasicHttpResponse badGateway = new BasicHttpResponse(HttpVersion.HTTP_1_1, 502, "Bad Gateway");
    RelyingPartyClientSdkException notJson = assertThrows(RelyingPartyClientSdkException.class,
        () -> offline.handleAuthenticationError(badGateway, "<html>down</html>", SERVER_ID, "id-1"));
    assertEquals(RelyingPartyClientSdkException.class, notJson.getClass());
    assertTrue(notJson.getMessage().contains("status 502") && notJson.getMessage().endsWith("response: <html>down</html>"));
    assertTrue(assertThrows(RelyingPartyClientSdkException.class,
        () -> offline.handleAuthenticationError(badGateway, "", SERVER_ID, "id-1")).getMessage().contains("status 502"));
  }

  @Test
  void errorMessagesExplainKnownCodesAndEchoOthers() {
    assertEquals("CIBA authentication request failed: Invalid client - client authentication failed (HTTP 401), "
            + "authorization server: " + SERVER_ID + ", x-fapi-interaction-id: id-1",
        offline.buildErrorMessage("invalid_client", "", SERVER_ID, "id-1", 401));
    assertTrue(offline.buildErrorMessage("odd_error", "why", SERVER_ID, "id-1", 400)
        .startsWith("CIBA authentication request failed: Error code: odd_error - why (HTTP 400)"));
  }
}
