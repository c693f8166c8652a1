import au.com.quamenex.digitalid.cache.HttpResponseCache;
import au.com.quamenex.digitalid.config.SdkConfig;
import au.com.quamenex.digitalid.endpoints.CibaBackchannelAuthenticationEndpoint;
import au.com.quamenex.digitalid.endpoints.CibaRetrieveTokenEndpoint;
import au.com.quamenex.digitalid.endpoints.ParticipantsEndpoint;
import au.com.quamenex.digitalid.endpoints.RetrieveTokenEndpoint;
import au.com.quamenex.digitalid.endpoints.UserInfoEndpoint;
import au.com.quamenex.digitalid.incubating.ciba.CibaAuthenticationException;
import au.com.quamenex.digitalid.incubating.ciba.CibaAuthenticationResponse;
import au.com.quamenex.digitalid.incubating.ciba.CibaTokenResponse;
import au.com.quamenex.digitalid.incubating.ciba.PollResult;
import au.com.quamenex.digitalid.logging.InteractionRecorder;
import au.com.quamenex.digitalid.logging.InteractionRequestInterceptor;
import au.com.quamenex.digitalid.logging.InteractionResponseInterceptor;
import au.com.quamenex.digitalid.logging.LoggingRequestInterceptor;
import au.com.quamenex.digitalid.logging.LoggingResponseInterceptor;
import au.com.quamenex.digitalid.model.CallbackBody;
import au.com.quamenex.digitalid.model.IssuerMetadata;
import au.com.quamenex.digitalid.model.TokenSet;
import au.com.quamenex.digitalid.util.ClaimsRequestBuilder;

import com.google.gson.Gson;
import com.nimbusds.oauth2.sdk.pkce.CodeChallenge;
import com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod;
import com.nimbusds.oauth2.sdk.pkce.CodeVerifier;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * What a relying party does with the SDK: verifies a person by CIBA, then by the authorisation
 * code flow. Arguments: registry participants URI, authorisation server id, login hint, purpose.
 */
public class RelyingPartyExample {

  public static void main(String[] args) throws Exception {
    URI participantsUri = URI.create(args[0]);
    UUID serverId = UUID.fromString(args[1]);
    String loginHint = args[2];
    String purpose = args[3];

    var keyGenerator = KeyPairGenerator.getInstance("RSA");
    keyGenerator.initialize(2048);
    String pem = "-----BEGIN PRIVATE KEY-----\n"
        + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
            .encodeToString(keyGenerator.generateKeyPair().getPrivate().getEncoded())
        + "\n-----END PRIVATE KEY-----\n";
    SdkConfig config = new SdkConfig(URI.create("https://relying-party.example/client"),
        URI.create("https://relying-party.example/callback"), pem, "example-key", false, participantsUri);

    // A real deployment builds this client with its mTLS client certificate.
    Gson gson = new Gson();
    try (CloseableHttpClient client = HttpClients.custom()
        .addInterceptorLast(new LoggingRequestInterceptor())
        .addInterceptorLast(new InteractionRequestInterceptor())
        .addInterceptorLast(new LoggingResponseInterceptor())
        .addInterceptorLast(new InteractionResponseInterceptor())
        .build();
        InteractionRecorder recorder = InteractionRecorder.getInstance()) {
      ParticipantsEndpoint participants = new ParticipantsEndpoint(client, config);
      UserInfoEndpoint userInfo = new UserInfoEndpoint(client, participants);
      var ciba = new CibaBackchannelAuthenticationEndpoint(client, config, participants);
      var cibaTokens = new CibaRetrieveTokenEndpoint(client, config, gson, participants);
      var tokens = new RetrieveTokenEndpoint(client, config, gson, participants, userInfo, new HttpResponseCache());
      recorder.enableCurrentThreadRecording();

      Set<String> essential = Set.of("given_name", "family_name", "birthdate");
      Set<String> voluntary = Set.of("email", "over18");

      CibaAuthenticationResponse started;
      try {
        started = ciba.sendCibaAuthenticationRequest(serverId, essential, voluntary, purpose, loginHint, List.of(), 120);
      } catch (CibaAuthenticationException e) {
        System.out.println("CIBA refused (" + e.getError() + "): " + e.getMessage());
        return;
      }
      int interval = started.getInterval();
      PollResult<CibaTokenResponse> result;
      do {
        Thread.sleep(interval * 1000L);
        result = cibaTokens.retrieveCibaTokens(serverId, started.getAuthReqId(), interval);
        if (result instanceof PollResult.SlowDown<CibaTokenResponse> slowDown) {
          interval = slowDown.getNewInterval();
        }
      } while (!(result instanceof PollResult.Success || result instanceof PollResult.Declined));
      System.out.println("CIBA outcome: " + result.getClass().getSimpleName());
      if (result instanceof PollResult.Success<CibaTokenResponse> success) {
        System.out.println("CIBA claims: " + success.getValue().getClaims());
      }

      // The authorisation request that the person's browser would follow.
      IssuerMetadata metadata = participants.getIssuerMetadata(participants.getAuthServerDetails(serverId));
      String state = UUID.randomUUID().toString();
      String nonce = UUID.randomUUID().toString();
      CodeVerifier codeVerifier = new CodeVerifier();
      Map<String, Object> claims = ClaimsRequestBuilder.generateClaimsRequest(
          ClaimsRequestBuilder.ensureMandatoryClaimsPresent(essential, voluntary), voluntary);
      HttpGet authorise = new HttpGet(new URIBuilder(metadata.getAuthorizationEndpoint())
          .addParameter("client_id", config.getClientId().toString())
          .addParameter("redirect_uri", config.getApplicationRedirectUri().toString())
          .addParameter("response_type", "code")
          .addParameter("scope", "openid")
          .addParameter("state", state)
          .addParameter("nonce", nonce)
          .addParameter("code_challenge", CodeChallenge.compute(CodeChallengeMethod.S256, codeVerifier).getValue())
          .addParameter("code_challenge_method", "S256")
          .addParameter("claims", gson.toJson(claims))
          .addParameter("login_hint", loginHint)
          .build());
      authorise.setConfig(RequestConfig.custom().setRedirectsEnabled(false).build());
      Map<String, String> callback;
      try (CloseableHttpResponse response = client.execute(authorise)) {
        callback = URLEncodedUtils.parse(URI.create(response.getFirstHeader("Location").getValue()), StandardCharsets.UTF_8)
            .stream().collect(Collectors.toMap(NameValuePair::getName, NameValuePair::getValue));
      }
      if (callback.containsKey("error")) {
        System.out.println("Authorisation refused: " + callback.get("error"));
      } else {
        TokenSet tokenSet = tokens.retrieveTokens(serverId,
            new CallbackBody(callback.get("code"), callback.get("iss"), callback.get("state")),
            codeVerifier.getValue(), state, nonce);
        System.out.println("Claims: " + tokenSet.getClaims());
        System.out.println("Extended claims: " + tokenSet.getExtendedClaims());
        System.out.println("User info: " + userInfo.callUserInfo(serverId, tokenSet.getTokenInput().getAccessToken()));
      }
      System.out.println("Interactions recorded: " + recorder.getInteractionLog().getInteractions().size());
    }
  }
}
