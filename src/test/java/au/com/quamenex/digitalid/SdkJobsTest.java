package au.com.quamenex.digitalid;

import static au.com.quamenex.digitalid.StandInSdk.CIBA;
import static au.com.quamenex.digitalid.StandInSdk.CIBA_TOKENS;
import static au.com.quamenex.digitalid.StandInSdk.PARTICIPANTS;
import static au.com.quamenex.digitalid.StandInSdk.SERVER_ID;
import static au.com.quamenex.digitalid.StandInSdk.USER_INFO;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.com.quamenex.digitalid.cache.HttpResponseCache;
import au.com.quamenex.digitalid.incubating.ciba.CibaAuthenticationResponse;
import au.com.quamenex.digitalid.incubating.ciba.CibaTokenResponse;
import au.com.quamenex.digitalid.incubating.ciba.PollResult;
import au.com.quamenex.digitalid.logging.Interaction;
import au.com.quamenex.digitalid.logging.InteractionRecorder;
import au.com.quamenex.digitalid.model.CallbackBody;
import au.com.quamenex.digitalid.model.IssuerMetadata;
import au.com.quamenex.digitalid.model.TokenSet;
import au.com.quamenex.digitalid.model.authorisation.AuthorisationServer;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * One test a public job, each through the stand-in registry and provider.
 */
class SdkJobsTest {

  private static final Set<String> ESSENTIAL = Set.of("given_name", "birthdate");
  private static final Set<String> VOLUNTARY = Set.of("email", "over18");

  private static CibaAuthenticationResponse startCiba(String loginHint) {
    return CIBA.sendCibaAuthenticationRequest(SERVER_ID, ESSENTIAL, VOLUNTARY, "Confirm your age", loginHint, List.of(), 60);
  }

  @Test
  void cibaStartReturnsAnAuthRequestIdAndTheInterval() {
    CibaAuthenticationResponse response = startCiba("alice");

    assertNotNull(response.getAuthReqId());
    assertEquals(1, response.getInterval());
    assertEquals(60, response.getExpiresIn());
  }

  @Test
  void cibaPollIsInProgressThenSucceedsWithTheIdTokenClaims() {
    String authReqId = startCiba("alice").getAuthReqId();

    assertInstanceOf(PollResult.InProgress.class, CIBA_TOKENS.retrieveCibaTokens(SERVER_ID, authReqId, 1));
    PollResult<CibaTokenResponse> result = CIBA_TOKENS.retrieveCibaTokens(SERVER_ID, authReqId, 1);

    assertInstanceOf(PollResult.Success.class, result);
    CibaTokenResponse tokens = ((PollResult.Success<CibaTokenResponse>) result).getValue();
    assertEquals("alice@example.com", tokens.getClaims().get("email"));
    assertEquals(Map.of("claims", Map.of("given_name", "Alice", "birthdate", "1990-04-12")), tokens.getClaims().get("verified_claims"));
    assertEquals(tokens.getClaims().get("txn"), tokens.getTransactionId());
    assertNotNull(tokens.getTransactionId());
  }

  @Test
  void cibaPollForThePersonWhoDeclinesEndsDeclined() {
    String authReqId = startCiba("carol").getAuthReqId();

    CIBA_TOKENS.retrieveCibaTokens(SERVER_ID, authReqId, 1);
    assertInstanceOf(PollResult.Declined.class, CIBA_TOKENS.retrieveCibaTokens(SERVER_ID, authReqId, 1));
  }

  @Test
  void authorisationCodeExchangeGivesTheRequestedClaims() throws Exception {
    CallbackBody callback = StandInSdk.authorise("bob", "state-1", "nonce-1", ESSENTIAL, VOLUNTARY);

    TokenSet tokens = StandInSdk.retrieveTokenEndpoint(new HttpResponseCache())
        .retrieveTokens(SERVER_ID, callback, "verifier", "state-1", "nonce-1");

    assertEquals("bob@example.com", tokens.getClaims().get("email"));
    assertEquals(false, tokens.getClaims().get("over18"));
    assertEquals(Map.of("given_name", "Bob", "birthdate", "2010-09-30"), tokens.getExtendedClaims());
    assertEquals("Bob", tokens.getConsolidatedClaims().get("given_name"));
    assertEquals("bob@example.com", tokens.getConsolidatedClaims().get("email"));
  }

  @Test
  void userInfoReturnsThePersonsClaimsAndFailsWithTheStatusOfAnError() throws Exception {
    CallbackBody callback = StandInSdk.authorise("alice", "s", "n", ESSENTIAL, VOLUNTARY);
    TokenSet tokens = StandInSdk.retrieveTokenEndpoint(new HttpResponseCache()).retrieveTokens(SERVER_ID, callback, "v", "s", "n");

    JsonObject userInfo = USER_INFO.callUserInfo(SERVER_ID, tokens.getTokenInput().getAccessToken());

    assertEquals("Alice", userInfo.get("given_name").getAsString());
    assertEquals(tokens.getClaims().get("sub"), userInfo.get("sub").getAsString());
    RelyingPartyClientSdkException e = assertThrows(RelyingPartyClientSdkException.class,
        () -> USER_INFO.callUserInfo(SERVER_ID, "unknown-token"));
    assertTrue(e.getMessage().endsWith("code: 401"), e.getMessage());
  }

  @Test
  void participantsFindTheServerAndItsMetadataAndRefuseAnUnknownId() {
    AuthorisationServer server = PARTICIPANTS.getAuthServerDetails(UUID.fromString(SERVER_ID.toString().toUpperCase()));
    IssuerMetadata metadata = PARTICIPANTS.getIssuerMetadata(server);

    assertEquals("Stand-in Provider", server.getCustomerFriendlyName());
    assertEquals(2027, server.getAuthorisationServerCertifications().get(0).getCertificationExpirationDate().getYear());
    assertEquals(server.getIssuer(), metadata.getIssuer());
    assertTrue(metadata.getMtlsEndpointAliases().getTokenEndpoint().startsWith(metadata.getIssuer()));
    UUID unknown = UUID.randomUUID();
    RelyingPartyClientSdkException e = assertThrows(RelyingPartyClientSdkException.class,
        () -> PARTICIPANTS.getAuthServerDetails(unknown));
    assertTrue(e.getMessage().contains(unknown.toString()));
  }

  @Test
  void recordingKeepsTheRequestsAndResponsesOfItsThreadOnlyWhileOn() {
    InteractionRecorder recorder = InteractionRecorder.getInstance();
    PARTICIPANTS.getAuthServerDetails(SERVER_ID);
    assertTrue(recorder.getInteractionLog().getInteractions().isEmpty());

    recorder.enableCurrentThreadRecording();
    startCiba("alice");
    List<Interaction> interactions = recorder.getInteractionLog().getInteractions();
    recorder.close();

    assertEquals(List.of("Req", "Resp", "Req", "Resp", "Req", "Resp"),
        interactions.stream().map(Interaction::getReqRespType).toList());
    Interaction backchannelRequest = interactions.get(4);
    assertTrue(backchannelRequest.getHttpLog().startsWith("POST " + StandInSdk.CONFIG.getRegistryParticipantsUri().resolve("/backchannel")),
        backchannelRequest.getHttpLog());
    assertTrue(backchannelRequest.getHttpLog().contains("request=ey"));
    assertTrue(recorder.getInteractionLog().getInteractions().isEmpty());
  }

  @Test
  void aRecordedResponseKeepsItsBodyForTheEndpoint() {
    InteractionRecorder recorder = InteractionRecorder.getInstance();
    recorder.enableCurrentThreadRecording();
    try {
      IssuerMetadata metadata = PARTICIPANTS.getIssuerMetadata(PARTICIPANTS.getAuthServerDetails(SERVER_ID));

      assertNotNull(metadata.getJwksUri());
      String response = recorder.getInteractionLog().getInteractions().get(3).getHttpLog();
      assertTrue(response.startsWith("HTTP/1.1 200 OK\n"), response);
      assertTrue(response.contains("\"jwks_uri\":\"" + metadata.getJwksUri() + "\""), response);
    } finally {
      recorder.close();
    }
  }
}
