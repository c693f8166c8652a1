package au.com.quamenex.digitalid.model;

import static au.com.quamenex.digitalid.StandInSdk.GSON;
import static au.com.quamenex.digitalid.StandInSdk.TEST_KEY;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.com.quamenex.digitalid.RelyingPartyClientSdkException;
import au.com.quamenex.digitalid.StandInSdk;
import au.com.quamenex.digitalid.model.authorisation.TokenInput;

import com.google.gson.JsonParser;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TokenSetTest {

  private static final long NOW = 1_800_000_000L;
  private static final String ISSUER = "https://provider.example";
  private static final Map<String, Object> HEADER = Map.of("alg", "PS256", "kid", "test-key");

  /** A token set whose clock stands at NOW. */
  private static class AtNow extends TokenSet {
    AtNow(String idToken) {
      super(GSON.fromJson(GSON.toJson(Map.of("id_token", idToken)), TokenInput.class), "nonce-1",
          new CallbackBody("code", ISSUER, "state"), "client-1",
          JsonParser.parseString(StandInSdk.testJwks()).getAsJsonObject(), List.of("PS256"), "id-1");
    }

    @Override
    long getCurrentTimeInSeconds() {
      return NOW;
    }
  }

  private static Map<String, Object> payload() {
    return new HashMap<>(Map.of("iss", ISSUER, "aud", "client-1", "nonce", "nonce-1", "iat", NOW, "exp", NOW + 60));
  }

  private static String refusal(Map<String, Object> header, Map<String, Object> payload, RSAKey key) {
    return assertThrows(RelyingPartyClientSdkException.class,
        () -> new AtNow(StandInSdk.idToken(header, payload, key))).getMessage();
  }

  private static String refusal(Map<String, Object> payload) {
    return refusal(HEADER, payload, TEST_KEY);
  }

  private static void accepted(Map<String, Object> payload) {
    assertDoesNotThrow(() -> new AtNow(StandInSdk.idToken(HEADER, payload, TEST_KEY)));
  }

  @Test
  void headerChecks() throws Exception {
    assertTrue(refusal(Map.of("alg", "none", "kid", "test-key"), payload(), TEST_KEY).startsWith("no alg value"));
    assertTrue(refusal(Map.of("kid", "test-key"), payload(), TEST_KEY).startsWith("no alg value"));
    assertTrue(refusal(Map.of("alg", "PS256"), payload(), TEST_KEY).startsWith("no kid value"));
    assertTrue(refusal(Map.of("alg", "PS256", "kid", "other"), payload(), TEST_KEY).startsWith("kid provided (other)"));
    assertTrue(refusal(Map.of("alg", "RS256", "kid", "test-key"), payload(), TEST_KEY).startsWith("alg value in id token header"));
    RSAKey otherKey = new RSAKeyGenerator(2048).keyID("test-key").generate();
    assertTrue(refusal(HEADER, payload(), otherKey).startsWith("invalid id token signature"));
  }

  @Test
  void nonceIssuerAndAudienceChecks() {
    Map<String, Object> payload = payload();
    payload.remove("nonce");
    assertTrue(refusal(payload).startsWith("nonce claim missing"));
    payload.put("nonce", "nonce-2");
    assertTrue(refusal(payload).startsWith("nonce returned in ID token"));

    payload = payload();
    payload.put("iss", "https://elsewhere.example");
    assertTrue(refusal(payload).startsWith("iss claim in token response"));

    payload = payload();
    payload.put("aud", "client-2");
    assertTrue(refusal(payload).startsWith("aud claim in token response does not match"));
    payload.put("aud", List.of("client-1", "client-2"));
    assertTrue(refusal(payload).startsWith("one of the aud claim elements"));
    payload.put("aud", List.of("client-1"));
    accepted(payload);
  }

  @Test
  void issuedAtAndExpiryAtTheirBounds() {
    Map<String, Object> payload = payload();
    payload.put("iat", NOW - 601);
    assertTrue(refusal(payload).startsWith("iat claim in token response is too old"));
    payload.put("iat", NOW - 600);
    payload.put("exp", NOW - 301);
    assertTrue(refusal(payload).startsWith("id token expired"));
    payload.put("exp", NOW - 300);
    accepted(payload);
  }
}
