/*
 * A stand-in for the participants registry and the OpenID provider (authorisation server), which
 * cannot be had here. It lets the SDK's calls run over real HTTP on localhost: it is not a
 * provider, and checks neither request signatures, client assertions, PKCE nor consent.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves, on localhost and plain http: the participants list, the discovery document, the JWKS,
 * and the authorisation, backchannel authentication, token and user info endpoints.
 */
public class StandInServer {

  public static final String AUTHORISATION_SERVER_ID = "5f0c7a8e-2b41-4d6a-9c3e-7d1f8a2b6c40";
  public static final int DEFAULT_PORT = 8765;
  /** The login hint of the person who declines every request. */
  public static final String DECLINING_USER = "carol";

  private static final String CIBA_GRANT_TYPE = "urn:openid:params:grant-type:ciba";
  private static final int TOKEN_LIFETIME_SECONDS = 300;

  private static final Map<String, Map<String, Object>> USERS = Map.of(
      "alice", Map.of("given_name", "Alice", "family_name", "Nguyen", "name", "Alice Nguyen",
          "email", "alice@example.com", "birthdate", "1990-04-12", "over18", true),
      "bob", Map.of("given_name", "Bob", "family_name", "Smith", "name", "Bob Smith",
          "email", "bob@example.com", "birthdate", "2010-09-30", "over18", false),
      DECLINING_USER, Map.of("given_name", "Carol", "family_name", "Jones", "name", "Carol Jones",
          "email", "carol@example.com", "birthdate", "1975-01-20", "over18", true));

  private final Gson gson = new Gson();
  private final HttpServer server;
  private final String baseUrl;
  private final RSAKey signingKey;
  private final Map<String, Grant> codes = new ConcurrentHashMap<>();
  private final Map<String, Grant> authRequests = new ConcurrentHashMap<>();
  private final Map<String, Map<String, Object>> accessTokens = new ConcurrentHashMap<>();

  /** What the person was asked for, kept until the tokens are handed out. */
  private static class Grant {
    final String loginHint;
    final String clientId;
    final String nonce;
    final JsonObject claimsRequest;
    int polls;

    Grant(String loginHint, String clientId, String nonce, JsonObject claimsRequest) {
      this.loginHint = loginHint;
      this.clientId = clientId;
      this.nonce = nonce;
      this.claimsRequest = claimsRequest;
    }
  }

  /** A 4xx answer in the OAuth error form. */
  private static class OAuthError extends Exception {
    final int status;
    final String error;

    OAuthError(int status, String error, String description) {
      super(description);
      this.status = status;
      this.error = error;
    }
  }

  private StandInServer(int port) throws IOException, JOSEException {
    signingKey = new RSAKeyGenerator(2048).keyID(UUID.randomUUID().toString())
        .keyUse(KeyUse.SIGNATURE).algorithm(JWSAlgorithm.PS256).generate();
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    baseUrl = "http://localhost:" + server.getAddress().getPort();
    server.createContext("/", this::handle);
  }

  /** Starts on the port given, or on a free one for 0. */
  public static StandInServer start(int port) throws IOException, JOSEException {
    StandInServer standIn = new StandInServer(port);
    standIn.server.start();
    return standIn;
  }

  public static void main(String[] args) throws Exception {
    StandInServer standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
    System.out.println("Stand-in registry and provider at " + standIn.baseUrl);
    System.out.println("Participants: " + standIn.getParticipantsUri());
    System.out.println("Authorisation server id: " + AUTHORISATION_SERVER_ID);
    Thread.currentThread().join();
  }

  public String getParticipantsUri() {
    return baseUrl + "/participants";
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String interactionId = exchange.getRequestHeaders().getFirst("x-fapi-interaction-id");
    if (interactionId != null) {
      exchange.getResponseHeaders().set("x-fapi-interaction-id", interactionId);
    }
    try {
      String path = exchange.getRequestURI().getPath();
      switch (path) {
        case "/participants" -> sendJson(exchange, 200, participants());
        case "/.well-known/openid-configuration" -> sendJson(exchange, 200, discovery());
        case "/jwks" -> sendJson(exchange, 200, new JWKSet(signingKey.toPublicJWK()).toJSONObject());
        case "/authorize" -> authorize(exchange, parseForm(exchange.getRequestURI().getRawQuery()));
        case "/backchannel" -> sendJson(exchange, 200, backchannel(readForm(exchange)));
        case "/token" -> sendJson(exchange, 200, token(readForm(exchange)));
        case "/userinfo" -> sendJson(exchange, 200, userInfo(exchange));
        default -> sendJson(exchange, 404, Map.of("error", "not_found"));
      }
    } catch (OAuthError e) {
      sendJson(exchange, e.status, Map.of("error", e.error, "error_description", e.getMessage()));
    } catch (RuntimeException | ParseException | JOSEException e) {
      sendJson(exchange, 400, Map.of("error", "invalid_request", "error_description", String.valueOf(e.getMessage())));
    }
  }

  private List<Object> participants() {
    Map<String, Object> certification = Map.of(
        "CertificationStartDate", "2026-01-01",
        "CertificationExpirationDate", "2027-12-31",
        "CertificationId", "stand-in-certification",
        "AuthorisationServerId", AUTHORISATION_SERVER_ID,
        "Status", "Certified",
        "ProfileVariant", "FAPI2 Adv. OP w/Private Key",
        "ProfileType", "Redirect",
        "ProfileVersion", "1.0",
        "CertificationURI", baseUrl + "/certification");
    Map<String, Object> authorisationServer = Map.of(
        "AuthorisationServerId", AUTHORISATION_SERVER_ID,
        "CustomerFriendlyName", "Stand-in Provider",
        "Issuer", baseUrl,
        "OpenIDDiscoveryDocument", baseUrl + "/.well-known/openid-configuration",
        "AuthorisationServerCertifications", List.of(certification));
    return List.of(Map.of(
        "OrganisationId", "0d7e5b3a-1c2f-4e8b-a6d4-93f1b2c7e815",
        "OrganisationName", "Stand-in Identity Provider",
        "Status", "Active",
        "AuthorisationServers", List.of(authorisationServer)));
  }

  private Map<String, Object> discovery() {
    Map<String, Object> document = new LinkedHashMap<>();
    document.put("issuer", baseUrl);
    document.put("jwks_uri", baseUrl + "/jwks");
    document.put("authorization_endpoint", baseUrl + "/authorize");
    document.put("id_token_signing_alg_values_supported", List.of("PS256"));
    document.put("backchannel_token_delivery_modes_supported", List.of("poll"));
    document.put("backchannel_authentication_request_signing_alg_values_supported", List.of("PS256"));
    document.put("mtls_endpoint_aliases", Map.of(
        "token_endpoint", baseUrl + "/token",
        "userinfo_endpoint", baseUrl + "/userinfo",
        "backchannel_authentication_endpoint", baseUrl + "/backchannel"));
    return document;
  }

  /** What the person's browser reaches: redirects back with a single-use code, or a refusal. */
  private void authorize(HttpExchange exchange, Map<String, String> query) throws IOException, OAuthError {
    String redirectUri = required(query, "redirect_uri");
    String loginHint = query.get("login_hint");
    Map<String, String> answer = new LinkedHashMap<>();
    if (!USERS.containsKey(loginHint) || DECLINING_USER.equals(loginHint)) {
      answer.put("error", "access_denied");
    } else {
      String code = UUID.randomUUID().toString();
      codes.put(code, new Grant(loginHint, required(query, "client_id"), query.get("nonce"),
          claimsRequest(query.get("claims"))));
      answer.put("code", code);
    }
    answer.put("state", query.get("state"));
    answer.put("iss", baseUrl);
    StringBuilder location = new StringBuilder(redirectUri).append(redirectUri.contains("?") ? '&' : '?');
    answer.forEach((name, value) -> location.append(name).append('=')
        .append(URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8)).append('&'));
    location.setLength(location.length() - 1);
    exchange.getResponseHeaders().set("Location", location.toString());
    exchange.sendResponseHeaders(302, -1);
    exchange.close();
  }

  private Map<String, Object> backchannel(Map<String, String> form) throws OAuthError, ParseException {
    JWTClaimsSet request = SignedJWT.parse(required(form, "request")).getJWTClaimsSet();
    String loginHint = request.getStringClaim("login_hint");
    if (!USERS.containsKey(loginHint)) {
      throw new OAuthError(400, "unknown_user_id", "No person is known by the login hint " + loginHint);
    }
    Object claims = request.getClaim("claims");
    Long requestedExpiry = request.getLongClaim("requested_expiry");
    String authReqId = UUID.randomUUID().toString();
    authRequests.put(authReqId, new Grant(loginHint, request.getStringClaim("client_id"), null,
        claims == null ? null : gson.toJsonTree(claims).getAsJsonObject()));
    return Map.of("auth_req_id", authReqId, "expires_in", requestedExpiry == null ? 120 : requestedExpiry,
        "interval", 1);
  }

  private Map<String, Object> token(Map<String, String> form) throws OAuthError, JOSEException {
    String grantType = required(form, "grant_type");
    Grant grant;
    if ("authorization_code".equals(grantType)) {
      grant = codes.remove(required(form, "code"));
      if (grant == null) {
        throw new OAuthError(400, "invalid_grant", "Unknown or used authorisation code");
      }
    } else if (CIBA_GRANT_TYPE.equals(grantType)) {
      String authReqId = required(form, "auth_req_id");
      grant = authRequests.get(authReqId);
      if (grant == null) {
        throw new OAuthError(400, "invalid_grant", "Unknown or finished auth_req_id");
      }
      synchronized (grant) {
        if (grant.polls++ == 0) {
          throw new OAuthError(400, "authorization_pending", "The person has not answered yet");
        }
      }
      authRequests.remove(authReqId);
      if (DECLINING_USER.equals(grant.loginHint)) {
        throw new OAuthError(400, "access_denied", "The person declined the request");
      }
    } else {
      throw new OAuthError(400, "unsupported_grant_type", "Unsupported grant type " + grantType);
    }
    return issueTokens(grant);
  }

  /** Essential claims go under verified_claims.claims, voluntary ones at the top. */
  private Map<String, Object> issueTokens(Grant grant) throws JOSEException {
    Map<String, Object> person = USERS.get(grant.loginHint);
    Map<String, Object> verified = new HashMap<>();
    Map<String, Object> released = new HashMap<>();
    JsonObject requested = grant.claimsRequest == null ? null : grant.claimsRequest.getAsJsonObject("id_token");
    if (requested != null) {
      for (Map.Entry<String, JsonElement> claim : requested.entrySet()) {
        Object value = person.get(claim.getKey());
        if (value != null) {
          JsonElement essential = claim.getValue().isJsonObject() ? claim.getValue().getAsJsonObject().get("essential") : null;
          (essential != null && essential.getAsBoolean() ? verified : released).put(claim.getKey(), value);
        }
      }
    }
    String subject = UUID.nameUUIDFromBytes(grant.loginHint.getBytes(StandardCharsets.UTF_8)).toString();
    long now = Instant.now().getEpochSecond();
    JWTClaimsSet.Builder idToken = new JWTClaimsSet.Builder()
        .claim("iss", baseUrl)
        .claim("sub", subject)
        .claim("aud", grant.clientId)
        .claim("iat", now)
        .claim("exp", now + TOKEN_LIFETIME_SECONDS)
        .claim("txn", UUID.randomUUID().toString());
    if (grant.nonce != null) {
      idToken.claim("nonce", grant.nonce);
    }
    released.forEach(idToken::claim);
    if (!verified.isEmpty()) {
      idToken.claim("verified_claims", Map.of("claims", verified));
    }
    SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.PS256).keyID(signingKey.getKeyID()).build(),
        idToken.build());
    jwt.sign(new RSASSASigner(signingKey));

    String accessToken = UUID.randomUUID().toString();
    Map<String, Object> userInfo = new HashMap<>(released);
    userInfo.putAll(verified);
    userInfo.put("sub", subject);
    accessTokens.put(accessToken, userInfo);
    return Map.of("id_token", jwt.serialize(), "access_token", accessToken, "token_type", "Bearer",
        "expires_in", TOKEN_LIFETIME_SECONDS);
  }

  private Map<String, Object> userInfo(HttpExchange exchange) throws OAuthError {
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    Map<String, Object> claims = authorization == null || !authorization.startsWith("Bearer ")
        ? null : accessTokens.get(authorization.substring("Bearer ".length()));
    if (claims == null) {
      throw new OAuthError(401, "invalid_token", "Unknown access token");
    }
    return claims;
  }

  private static JsonObject claimsRequest(String json) {
    return json == null ? null : JsonParser.parseString(json).getAsJsonObject();
  }

  private static String required(Map<String, String> parameters, String name) throws OAuthError {
    String value = parameters.get(name);
    if (value == null || value.isEmpty()) {
      throw new OAuthError(400, "invalid_request", "Missing parameter " + name);
    }
    return value;
  }

  private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
    return parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
  }

  private static Map<String, String> parseForm(String encoded) {
    Map<String, String> parameters = new HashMap<>();
    if (encoded != null && !encoded.isEmpty()) {
      for (String pair : encoded.split("&")) {
        int equals = pair.indexOf('=');
        String name = equals < 0 ? pair : pair.substring(0, equals);
        String value = equals < 0 ? "" : pair.substring(equals + 1);
        parameters.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
      }
    }
    return parameters;
  }

  private void sendJson(HttpExchange exchange, int status, Object body) throws IOException {
    byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
