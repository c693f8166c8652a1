package au.com.quamenex.digitalid.endpoints;

import static au.com.quamenex.digitalid.StandInSdk.CIBA_TOKENS;
import static au.com.quamenex.digitalid.StandInSdk.CLIENT_ID;
import static au.com.quamenex.digitalid.StandInSdk.GSON;
import static au.com.quamenex.digitalid.StandInSdk.REPLACED;
import static au.com.quamenex.digitalid.StandInSdk.SERVER_ID;
import static au.com.quamenex.digitalid.StandInSdk.TEST_KEY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.com.quamenex.digitalid.RelyingPartyClientSdkException;
import au.com.quamenex.digitalid.StandInSdk;
import au.com.quamenex.digitalid.incubating.ciba.CibaAuthenticationException;
import au.com.quamenex.digitalid.incubating.ciba.CibaTokenResponse;
import au.com.quamenex.digitalid.incubating.ciba.PollResult;

import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CibaRetrieveTokenEndpointTest {

  private static final Map<String, Object> HEADER = Map.of("alg", "PS256", "kid", "test-key");

  @AfterEach
  void restoreStandIn() {
    REPLACED.clear();
  }

  @Test
  void badRequestAnswersTakeTheirBranch() {
    PollResult<CibaTokenResponse> slowDown = CIBA_TOKENS.handleBadRequest("{\"error\":\"slow_down\"}", 5, "id-1", 400);
    assertEquals(10, assertInstanceOf(PollResult.SlowDown.class, slowDown).getNewInterval());
    assertInstanceOf(PollResult.Declined.class, CIBA_TOKENS.handleBadRequest("{\"error\":\"access_denied\"}", 5, "id-1", 400));
    PollResult<CibaTokenResponse> pending = CIBA_TOKENS.handleBadRequest(
        "{\"error\":\"authorization_pending\",\"error_description\":\"still waiting\"}", 5, "id-1", 400);
    assertEquals("still waiting", assertInstanceOf(PollResult.InProgress.class, pending).getMessage());

    CibaAuthenticationException expired = assertThrows(CibaAuthenticationException.class,
        () -> CIBA_TOKENS.handleBadRequest("{\"error\":\"expired_token\",\"error_description\":\"too late\"}", 5, "id-1", 400));
    assertEquals("expired_token", expired.getError());
    assertEquals("too late", expired.getErrorDescription());
    assertEquals(400, expired.getStatusCode());
    RelyingPartyClientSdkException notJson = assertThrows(RelyingPartyClientSdkException.class,
        () -> CIBA_TOKENS.handleBadRequest("{not json", 5, "id-1", 400));
    assertTrue(notJson.getMessage().contains("{not json"));
    assertThrows(RelyingPartyClientSdkException.class, () -> CIBA_TOKENS.handleBadRequest("", 5, "id-1", 400));
  }

  private static Map<String, Object> payload() {
    long now = Instant.now().getEpochSecond();
    String issuer = StandInSdk.PARTICIPANTS.getAuthServerDetails(SERVER_ID).getIssuer();
    return new HashMap<>(Map.of("iss", issuer, "aud", CLIENT_ID, "iat", now, "exp", now + 60, "txn", "txn-1"));
  }

  /** Polls with the stand-in's token answer and JWKS replaced by the test's. */
  private static PollResult<CibaTokenResponse> poll(Map<String, Object> header, Map<String, Object> payload, RSAKey key)
      throws Exception {
    REPLACED.put("/jwks", StandInSdk.testJwks());
    REPLACED.put("/token", GSON.toJson(Map.of("id_token", StandInSdk.idToken(header, payload, key), "access_token", "a")));
    return CIBA_TOKENS.retrieveCibaTokens(SERVER_ID, "any", 1);
  }

  private static PollResult<CibaTokenResponse> poll(Map<String, Object> header, Map<String, Object> payload) throws Exception {
    return poll(header, payload, TEST_KEY);
  }

  private static String refusal(Map<String, Object> header, Map<String, Object> payload, RSAKey key) {
    return assertThrows(RelyingPartyClientSdkException.class, () -> poll(header, payload, key)).getMessage();
  }

  private static String refusal(Map<String, Object> header, Map<String, Object> payload) {
    return refusal(header, payload, TEST_KEY);
  }

  @Test
  void idTokenHeaderChecks() throws Exception {
    assertTrue(refusal(Map.of("alg", "none", "kid", "test-key"), payload()).startsWith("No alg value"));
    assertTrue(refusal(Map.of("kid", "test-key"), payload()).startsWith("No alg value"));
    assertTrue(refusal(Map.of("alg", "PS256"), payload()).startsWith("No kid value"));
    assertTrue(refusal(Map.of("alg", "PS256", "kid", "other"), payload()).startsWith("kid provided (other) does not match"));
    assertTrue(refusal(Map.of("alg", "RS256", "kid", "test-key"), payload()).startsWith("alg value in ID token header is not one of"));
    RSAKey otherKey = new RSAKeyGenerator(2048).keyID("test-key").generate();
    assertTrue(refusal(HEADER, payload(), otherKey).startsWith("Invalid ID token signature"));
  }

  @Test
  void idTokenPayloadChecks() throws Exception {
    Map<String, Object> payload = payload();
    payload.put("iss", "https://elsewhere.example");
    assertTrue(refusal(HEADER, payload).startsWith("iss claim in ID token \"https://elsewhere.example\" does not match"));

    payload = payload();
    payload.put("aud", "someone-else");
    assertTrue(refusal(HEADER, payload).startsWith("aud claim in ID token does not match client ID"));
    payload.put("aud", List.of("someone-else"));
    assertTrue(refusal(HEADER, payload).startsWith("aud claim in ID token does not contain client ID"));
    payload.put("aud", List.of("someone-else", CLIENT_ID));
    PollResult<CibaTokenResponse> result = poll(HEADER, payload);
    assertEquals("txn-1", ((PollResult.Success<CibaTokenResponse>) assertInstanceOf(PollResult.Success.class, result))
        .getValue().getTransactionId());

    long now = Instant.now().getEpochSecond();
    payload = payload();
    payload.put("iat", now - 610);
    assertTrue(refusal(HEADER, payload).startsWith("iat claim in ID token is too old"));
    payload.put("iat", now - 590);
    payload.put("exp", now - 310);
    assertTrue(refusal(HEADER, payload).startsWith("ID token expired more than 5 minutes ago"));
    payload.put("exp", now - 290);
    assertInstanceOf(PollResult.Success.class, poll(HEADER, payload));
  }
}
