/*
 * Exchanges the authorisation code from a callback for tokens at an authorisation server's token
 * endpoint. retrieveTokens looks up the server and its issuer metadata through
 * ParticipantsEndpoint, checks the callback's issuer and state, signs a PS256 client assertion
 * with the configured key, and posts the code and PKCE verifier as a form. A successful JSON reply
 * is combined with the issuer's JWKS into a TokenSet. getJwksJson fetches that JWKS and keeps its
 * raw text in the shared HttpResponseCache, keyed by jwks_uri. When auto compliance verification
 * is on, the new access token is also sent to UserInfoEndpoint before the token set is returned.
 */
package au.com.quamenex.digitalid.endpoints;

import au.com.quamenex.digitalid.RelyingPartyClientSdkException;
import au.com.quamenex.digitalid.cache.HttpResponseCache;
import au.com.quamenex.digitalid.config.SdkConfig;
import au.com.quamenex.digitalid.fapi.FapiInteractionId;
import au.com.quamenex.digitalid.model.CallbackBody;
import au.com.quamenex.digitalid.model.IssuerMetadata;
import au.com.quamenex.digitalid.model.MtlsEndpointAliases;
import au.com.quamenex.digitalid.model.TokenSet;
import au.com.quamenex.digitalid.model.authorisation.AuthorisationServer;
import au.com.quamenex.digitalid.model.authorisation.TokenInput;
import au.com.quamenex.digitalid.util.CryptoLoader;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.id.ClientID;

import java.io.IOException;
import java.security.interfaces.RSAPrivateKey;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetrieveTokenEndpoint {

  private static final Logger log = LoggerFactory.getLogger(RetrieveTokenEndpoint.class);

  private final CloseableHttpClient client;
  private final SdkConfig sdkConfig;
  private final Gson gson;
  private final ParticipantsEndpoint participantsEndpoint;
  private final UserInfoEndpoint userInfoEndpoint;
  /**
   * Shared store of raw JWKS text keyed by jwks_uri; in this class only getJwksJson reads or
   * writes it.
   */
  private final HttpResponseCache cache;

  public RetrieveTokenEndpoint(final CloseableHttpClient client,
      final SdkConfig sdkConfig,
      final Gson gson,
      final ParticipantsEndpoint participantsEndpoint,
      final UserInfoEndpoint userInfoEndpoint,
      final HttpResponseCache cache) {
    this.client = client;
    this.sdkConfig = sdkConfig;
    this.gson = gson;
    this.participantsEndpoint = participantsEndpoint;
    this.userInfoEndpoint = userInfoEndpoint;
    this.cache = cache;
  }

  /**
   * The server and its metadata are looked up again on every call. The state, nonce and code
   * verifier must be the ones created when the authorisation request for this callback was built.
   */
  public TokenSet retrieveTokens(final UUID authorisationServerId,
      final CallbackBody callbackQueries,
      final String codeVerifier,
      final String state,
      final String nonce) throws RelyingPartyClientSdkException {

    final AuthorisationServer authServer = participantsEndpoint.getAuthServerDetails(authorisationServerId);
    final IssuerMetadata issuerMetadata = participantsEndpoint.getIssuerMetadata(authServer);

    // Exact string comparison, so issuers that differ only by a trailing slash are rejected. This
    // check runs before an interaction id exists, so its message carries none.
    if (!issuerMetadata.getIssuer().equals(callbackQueries.getIssuer())) {
      throw new RelyingPartyClientSdkException("Issuer returned from authorization endpoint (" +
          callbackQueries.getIssuer() + " does not match issuer defined in authorization server well-known (" +
          issuerMetadata.getIssuer() + ")");
    }

    // One id is used for the whole exchange: it is sent as a header on the token request and
    // appears in logs and error messages, but it is not sent on the JWKS request.
    final String xFapiInteractionId = FapiInteractionId.generateXFapiInteractionId();
    log.info("Retrieving token response from authorisation server: {} - {}, x-fapi-interaction-id: {}",
        authorisationServerId, authServer.getCustomerFriendlyName(), xFapiInteractionId);

    try {

      final MtlsEndpointAliases mtlsEndpointAliases = issuerMetadata.getMtlsEndpointAliases();
      final String tokenEndpoint = mtlsEndpointAliases.getTokenEndpoint();

      // validate state
      if (!state.equals(callbackQueries.getState())) {
        throw new RelyingPartyClientSdkException("Callback response state value does not match state, " +
            "callback state: " + callbackQueries.getState() + ", state " + state + ", x-fapi-interaction-id: " +
            xFapiInteractionId);
      }

      final String clientId = sdkConfig.getClientId().toString();
      final ClientID clientID = new ClientID(clientId);

      // seconds since 1 January 1970
      final long iat = Instant.now().toEpochMilli() / 1000;

      // expire in 5 minutes
      final long exp = Instant.now().plusSeconds(5 * 60).toEpochMilli() / 1000;
      // The iat and exp values above come from two separate Instant.now() calls cut to whole
      // seconds. Their gap is therefore 300, or 301 when a second boundary falls between the
      // calls: 999.9999s and 1000.0001s give iat 999 and exp 1300.
      final UUID jti = UUID.randomUUID();

      // The key is parsed from configuration on every call, not kept between calls.
      final RSAPrivateKey signingKey = CryptoLoader.loadPrivateKey(sdkConfig.getSigningKey());

      // sub and iss are both the client id, and aud is the issuer identifier from the metadata
      // rather than the token endpoint URL, so the assertion fails if the metadata issuer is not
      // the value the server expects.
      final JWTClaimsSet clientAssertionClaimsSet = new JWTClaimsSet.Builder()
          .claim("sub", clientID.getValue())
          .claim("aud", issuerMetadata.getIssuer())
          .claim("iss", clientID.getValue())
          .claim("exp", exp)
          .claim("jti", jti.toString())
          .claim("iat", iat)
          .build();

      // The kid header names which of the client's registered keys verifies the PS256 signature,
      // so it must match the configured signing key.
      final SignedJWT clientAssertionJWT = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.PS256)
          .keyID(sdkConfig.getSigningKid())
          .build(),
          clientAssertionClaimsSet);

      // A signing failure throws JOSEException, which the second catch below wraps.
      clientAssertionJWT.sign(new RSASSASigner(signingKey));

      final List<NameValuePair> params = new ArrayList<>();
      params.add(new BasicNameValuePair("grant_type", "authorization_code"));
      params.add(new BasicNameValuePair("code", callbackQueries.getCode()));
      params.add(new BasicNameValuePair("redirect_uri", sdkConfig.getApplicationRedirectUri().toString()));
      // The signed assertion authenticates the client in place of a client secret. The
      // code_verifier lets the server check it against the PKCE challenge sent earlier.
      params.add(new BasicNameValuePair("client_assertion", clientAssertionJWT.serialize()));
      params.add(new BasicNameValuePair("client_assertion_type",
          "urn:ietf:params:oauth:client-assertion-type:jwt-bearer"));
      params.add(new BasicNameValuePair("code_verifier", codeVerifier));

      final HttpPost httpPost = new HttpPost(tokenEndpoint);
      httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

      httpPost.setHeader("accept", "application/json");
      httpPost.setHeader("x-fapi-interaction-id", xFapiInteractionId);

      try (final CloseableHttpResponse response = client.execute(httpPost)) {

        FapiInteractionId.logXFapiInteractionIdMatches(authorisationServerId, "retrieveTokenClaims",
            xFapiInteractionId, response);

        // get the response body
        final HttpEntity entity = response.getEntity();
        // The body is read before the status check so that a failed response's body can go into
        // the error message.
        final String responseText = EntityUtils.toString(entity, "UTF-8");

        // check response was successful
        if (!isSuccess(response)) {
          throw new RelyingPartyClientSdkException("Response code for token endpoint to " + tokenEndpoint +
              " not successful, was: " + response.getStatusLine().getStatusCode() + ", x-fapi-interaction-id: " +
              xFapiInteractionId + ", " +
              "response body: " + responseText);
        }

        // If the body is not valid JSON, Gson throws its unchecked JsonSyntaxException, which is
        // not one of the two exceptions caught below.
        final TokenInput tokenInput = gson.fromJson(responseText, TokenInput.class);

        // fetch jwks contents
        final JsonObject jwksResponseBody = getJwksJson(issuerMetadata, xFapiInteractionId);
        // The TokenSet receives the server's advertised ID token algorithms together with the
        // JWKS, the nonce and the callback, so it can check the ID token against them.
        final List<String> allowedAlgs = issuerMetadata.getIdTokenSigningAlgValuesSupported();

        // build the token set from the token response and the jwks
        final TokenSet tokenSet = new TokenSet(tokenInput, nonce, callbackQueries, clientID.getValue(),
            jwksResponseBody, allowedAlgs, xFapiInteractionId);
        // All claims are joined into a single debug line, for example {sub: abc, txn: 42}, so
        // claim values reach the log whenever debug logging is enabled.
        log.debug("Tokens returned: {}", tokenSet
            .getClaims()
            .keySet()
            .stream()
            .map(key -> key + ": " + tokenSet.getClaims().get(key))
            .collect(Collectors.joining(", ", "{", "}")));

        // The userinfo response is discarded. If that call throws, its exception passes out and no
        // token set is returned.
        if (sdkConfig.isEnableAutoComplianceVerification()) {

          log.warn("Compliance verification is enabled!");
          log.warn("This should only be enabled while performing OIDF conformance testing. " +
              "Must not be enabled in production!!");

          userInfoEndpoint.callUserInfo(authorisationServerId, tokenSet.getTokenInput().getAccessToken());
        }

        log.info("Token response successfully retrieved from authorisation server {}, x-fapi-interaction-id: {}, " +
                "txn: {}",
            authorisationServerId, xFapiInteractionId, tokenSet.getClaims().get("txn"));
        return tokenSet;
      }

    } catch (final IOException ioException) {
      // Network or body-read failures of the token request land here. getJwksJson declares
      // IOException, so its failures also surface here.
      throw new RelyingPartyClientSdkException("Failed to retrieve response body for token request to authServer " +
          authorisationServerId + ", x-fapi-interaction-id: " + xFapiInteractionId, ioException);

    } catch (final JOSEException joseException) {
      // Failures from signing the client assertion land here. The message carries no interaction
      // id.
      throw new RelyingPartyClientSdkException("Failed to sign request object for token request to authServer: "
          + authorisationServerId, joseException);
    }
  }

  /**
   * Returns the JWKS document for the issuer, served from the cache when one is held for the
   * jwks_uri. Only successful responses that parse as a JSON object are cached, so a bad body
   * throws on this call but does not stop a later one from fetching again.
   */
  private JsonObject getJwksJson(final IssuerMetadata issuerMetadata,
      final String xFapiInteractionId) throws IOException {

    final String jwksUri = issuerMetadata.getJwksUri();

    // if jwks already cached, use that
    final Optional<String> cachedJson = cache.get(jwksUri);
    if (cachedJson.isPresent()) {
      log.debug("Using cached JWKS for {}", jwksUri);
      // The cached text is parsed again on each hit, so every caller gets a fresh JsonObject.
      return JsonParser.parseString(cachedJson.get()).getAsJsonObject();
    }

    final HttpGet httpGet = new HttpGet(jwksUri);
    httpGet.setHeader("accept", "application/json");

    try (final CloseableHttpResponse jwksResponse = client.execute(httpGet)) {
      final HttpEntity jwksEntity = jwksResponse.getEntity();
      final String jwksText = EntityUtils.toString(jwksEntity, "UTF-8");

      if (!isSuccess(jwksResponse)) {
        throw new RelyingPartyClientSdkException("Response code for JWKS to " + jwksUri +
            " not successful, was: " + jwksResponse.getStatusLine().getStatusCode() + ", " +
            "x-fapi-interaction-id: " + xFapiInteractionId + ", response body: " + jwksText);
      }

      final JsonObject jwks = JsonParser.parseString(jwksText).getAsJsonObject();
      cache.put(jwksUri, jwksText);
      return jwks;
    }
  }

  /**
   * Only 2xx counts as success: 204 passes, while 300 and above fail, so a redirect is treated as
   * an error.
   */
  private boolean isSuccess(final HttpResponse response) {
    final StatusLine statusLine = response.getStatusLine();
    return (statusLine.getStatusCode() >= 200 && statusLine.getStatusCode() < 300);
  }
}
