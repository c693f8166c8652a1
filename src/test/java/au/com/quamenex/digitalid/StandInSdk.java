package au.com.quamenex.digitalid;

import au.com.quamenex.digitalid.cache.HttpResponseCache;
import au.com.quamenex.digitalid.config.SdkConfig;
import au.com.quamenex.digitalid.endpoints.CibaBackchannelAuthenticationEndpoint;
import au.com.quamenex.digitalid.endpoints.CibaRetrieveTokenEndpoint;
import au.com.quamenex.digitalid.endpoints.ParticipantsEndpoint;
import au.com.quamenex.digitalid.endpoints.RetrieveTokenEndpoint;
import au.com.quamenex.digitalid.endpoints.UserInfoEndpoint;
import au.com.quamenex.digitalid.logging.InteractionRequestInterceptor;
import au.com.quamenex.digitalid.logging.InteractionResponseInterceptor;
import au.com.quamenex.digitalid.logging.LoggingRequestInterceptor;
import au.com.quamenex.digitalid.logging.LoggingResponseInterceptor;
import au.com.quamenex.digitalid.model.CallbackBody;
import au.com.quamenex.digitalid.util.ClaimsRequestBuilder;

import com.google.gson.Gson;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jose.util.Base64URL;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpCoreContext;
import org.apache.http.util.EntityUtils;

import standin.StandInServer;

/**
 * One stand-in registry and provider for the whole run, and the SDK wired to it as the example
 * wires it.
 */
public final class StandInSdk {

  public static final UUID SERVER_ID = UUID.fromString(StandInServer.AUTHORISATION_SERVER_ID);
  public static final String CLIENT_ID = "https://relying-party.example/client";
  /** Bodies by request path that replace the stand-in's answer with a 200, for answers it never gives. */
  public static final Map<String, String> REPLACED = new ConcurrentHashMap<>();
  /** The paths requested, in order. */
  public static final List<String> PATHS = new CopyOnWriteArrayList<>();
  public static final Gson GSON = new Gson();
  /** Signs the ID tokens that tests make; its JWKS entry has a kid and use but no alg. */
  public static final RSAKey TEST_KEY;
  public static final String PEM;
  public static final StandInServer STAND_IN;
  public static final SdkConfig CONFIG;
  public static final CloseableHttpClient CLIENT;
  public static final ParticipantsEndpoint PARTICIPANTS;
  public static final UserInfoEndpoint USER_INFO;
  public static final CibaBackchannelAuthenticationEndpoint CIBA;
  public static final CibaRetrieveTokenEndpoint CIBA_TOKENS;

  static {
    try {
      TEST_KEY = new RSAKeyGenerator(2048).keyID("test-key").keyUse(KeyUse.SIGNATURE).generate();
      PEM = "-----BEGIN PRIVATE KEY-----\n"
          + Base64.getMimeEncoder().encodeToString(TEST_KEY.toPrivateKey().getEncoded())
          + "\n-----END PRIVATE KEY-----\n";
      STAND_IN = StandInServer.start(0);
    } catch (Exception e) {
      throw new ExceptionInInitializerError(e);
    }
    CONFIG = new SdkConfig(URI.create(CLIENT_ID), URI.create("https://relying-party.example/callback"), PEM,
        "test-key", false, URI.create(STAND_IN.getParticipantsUri()));
    HttpResponseInterceptor replacer = (response, context) -> {
      HttpRequest request = (HttpRequest) context.getAttribute(HttpCoreContext.HTTP_REQUEST);
      String path = URI.create(request.getRequestLine().getUri()).getPath();
      PATHS.add(path);
      if (REPLACED.containsKey(path)) {
        EntityUtils.consume(response.getEntity());
        response.setStatusCode(200);
        response.setEntity(new StringEntity(REPLACED.get(path), ContentType.APPLICATION_JSON));
      }
    };
    CLIENT = HttpClients.custom()
        .addInterceptorFirst(replacer)
        .addInterceptorLast(new LoggingRequestInterceptor())
        .addInterceptorLast(new InteractionRequestInterceptor())
        .addInterceptorLast(new LoggingResponseInterceptor())
        .addInterceptorLast(new InteractionResponseInterceptor())
        .build();
    PARTICIPANTS = new ParticipantsEndpoint(CLIENT, CONFIG);
    USER_INFO = new UserInfoEndpoint(CLIENT, PARTICIPANTS);
    CIBA = new CibaBackchannelAuthenticationEndpoint(CLIENT, CONFIG, PARTICIPANTS);
    CIBA_TOKENS = new CibaRetrieveTokenEndpoint(CLIENT, CONFIG, GSON, PARTICIPANTS);
  }

  private StandInSdk() {}

  public static RetrieveTokenEndpoint retrieveTokenEndpoint(HttpResponseCache cache) {
    return new RetrieveTokenEndpoint(CLIENT, CONFIG, GSON, PARTICIPANTS, USER_INFO, cache);
  }

  /** What the person's browser does: the authorisation request, and the callback it is sent back with. */
  public static CallbackBody authorise(String loginHint, String state, String nonce, Set<String> essential,
      Set<String> voluntary) throws Exception {
    String endpoint = PARTICIPANTS.getIssuerMetadata(PARTICIPANTS.getAuthServerDetails(SERVER_ID)).getAuthorizationEndpoint();
    HttpGet get = new HttpGet(new URIBuilder(endpoint)
        .addParameter("client_id", CLIENT_ID)
        .addParameter("redirect_uri", CONFIG.getApplicationRedirectUri().toString())
        .addParameter("state", state)
        .addParameter("nonce", nonce)
        .addParameter("claims", GSON.toJson(ClaimsRequestBuilder.generateClaimsRequest(essential, voluntary)))
        .addParameter("login_hint", loginHint)
        .build());
    get.setConfig(RequestConfig.custom().setRedirectsEnabled(false).build());
    try (CloseableHttpResponse response = CLIENT.execute(get)) {
      Map<String, String> callback = URLEncodedUtils.parse(URI.create(response.getFirstHeader("Location").getValue()),
          StandardCharsets.UTF_8).stream().collect(Collectors.toMap(NameValuePair::getName, NameValuePair::getValue));
      return new CallbackBody(callback.get("code"), callback.get("iss"), callback.get("state"));
    }
  }

  public static String testJwks() {
    return new JWKSet(TEST_KEY.toPublicJWK()).toString();
  }

  /** A compact JWS with the header as given, signed PS256 by the key; the header need not be valid. */
  public static String idToken(Map<String, Object> header, Map<String, Object> payload, RSAKey key) throws Exception {
    String signingInput = Base64URL.encode(GSON.toJson(header)) + "." + Base64URL.encode(GSON.toJson(payload));
    Base64URL signature = new RSASSASigner(key).sign(new JWSHeader(JWSAlgorithm.PS256),
        signingInput.getBytes(StandardCharsets.US_ASCII));
    return signingInput + "." + signature;
  }
}
