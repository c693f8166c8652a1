/*
 * Polls a CIBA token endpoint once for a given auth_req_id and turns the HTTP reply into a
 * PollResult. retrieveCibaTokens first looks up the authorisation server and its issuer metadata
 * through participantsEndpoint. It then signs a PS256 client assertion and posts a form to the
 * token endpoint from the mTLS aliases, under a fresh x-fapi-interaction-id. A 503 becomes
 * ServiceUnavailable, a 400 is mapped by its error code, and any other non-2xx status throws. A
 * 2xx body is parsed, its ID token is checked against the issuer's JWKS, and a CibaTokenResponse
 * is built. The caller keeps the polling interval and passes it back on each call, since the
 * endpoint holds only its injected collaborators.
 */
package au.com.quamenex.digitalid.endpoints;

import au.com.quamenex.digitalid.RelyingPartyClientSdkException;
import au.com.quamenex.digitalid.config.SdkConfig;
import au.com.quamenex.digitalid.fapi.FapiInteractionId;
import au.com.quamenex.digitalid.incubating.ciba.CibaAuthenticationException;
import au.com.quamenex.digitalid.incubating.ciba.CibaTokenResponse;
import au.com.quamenex.digitalid.incubating.ciba.PollResult;
import au.com.quamenex.digitalid.model.IssuerMetadata;
import au.com.quamenex.digitalid.model.MtlsEndpointAliases;
import au.com.quamenex.digitalid.model.authorisation.AuthorisationServer;
import au.com.quamenex.digitalid.util.CryptoLoader;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.factories.DefaultJWSVerifierFactory;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.source.ImmutableJWKSet;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.proc.JWSKeySelector;
import com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.nimbusds.jose.proc.JWSVerifierFactory;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jose.proc.SimpleSecurityContext;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.id.ClientID;

import java.io.IOException;
import java.security.Key;
import java.security.interfaces.RSAPrivateKey;
import java.text.ParseException;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.http.Header;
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

/*
 * CIBA Token Endpoint
 * Exchanges auth_req_id for a token response once the user has authenticated
 */
public class CibaRetrieveTokenEndpoint {
	private static final Logger log = LoggerFactory.getLogger(CibaRetrieveTokenEndpoint.class);
    /**
     * The grant type and assertion type are sent as-is in every token request form built by
     * buildTokenRequest.
     */
    private static final String CIBA_GRANT_TYPE = "urn:openid:params:grant-type:ciba";
    private static final String CLIENT_ASSERTION_TYPE = "urn:ietf:params:oauth:client-assertion-type:jwt-bearer";
    /**
     * handleBadRequest compares the OAuth error code from a 400 body against these three values to
     * choose the PollResult.
     */
    public static final String ERROR_ACCESS_DENIED = "access_denied";
    public static final String ERROR_AUTHORIZATION_PENDING = "authorization_pending";
    private static final String ERROR_SLOW_DOWN = "slow_down";

    /**
     * One client serves both the token POST and the JWKS GET; responses are closed here but the
     * client itself is not.
     */
    private final CloseableHttpClient client;
    private final SdkConfig sdkConfig;
    private final Gson gson;
    private final ParticipantsEndpoint participantsEndpoint;

    public CibaRetrieveTokenEndpoint(
            CloseableHttpClient client,
            SdkConfig sdkConfig,
            Gson gson,
            ParticipantsEndpoint participantsEndpoint
    ) {
        this.client = client;
        this.sdkConfig = sdkConfig;
        this.gson = gson;
        this.participantsEndpoint = participantsEndpoint;
    }

    /**
     * Runs before any lookup or network call. An authReqId of only whitespace is rejected, but an
     * accepted value is sent untrimmed.
     */
    private void validateInputs(UUID authorisationServerId, String authReqId) throws RelyingPartyClientSdkException {
        if (authorisationServerId == null) {
            throw new RelyingPartyClientSdkException("Authorisation server ID must not be null");
        }
        if (authReqId == null || authReqId.trim().isEmpty()) {
            throw new RelyingPartyClientSdkException("Auth request ID must not be null or empty");
        }
    }

    /**
     * Builds a new assertion on each poll, with iss and sub both set to the client ID and aud set
     * to the issuer. The private key is reloaded from configuration every time.
     */
    private SignedJWT buildClientAssertionJwt(IssuerMetadata issuerMetadata) throws JOSEException {
        String clientId = sdkConfig.getClientId().toString();
        ClientID clientID = new ClientID(clientId);
        // Integer division drops the milliseconds, so 5999 ms becomes 5 seconds; exp is derived
        // the same way from a time 300 seconds later.
        long iat = Instant.now().toEpochMilli() / 1000;
        long exp = Instant.now().plusSeconds(300).toEpochMilli() / 1000;
        // A random jti on every call keeps successive polls from reusing the same assertion.
        UUID jti = UUID.randomUUID();
        RSAPrivateKey signingKey = CryptoLoader.loadPrivateKey(sdkConfig.getSigningKey());
        JWTClaimsSet clientAssertionClaimsSet = new JWTClaimsSet.Builder()
                .claim("sub", clientID.getValue())
                .claim("aud", issuerMetadata.getIssuer())
                .claim("iss", clientID.getValue())
                .claim("exp", exp)
                .claim("jti", jti.toString())
                .claim("iat", iat)
                .build();
        // The key ID from configuration goes into the header so the server can select the matching
        // public key to verify the PS256 signature.
        SignedJWT clientAssertionJWT = new SignedJWT(
                new JWSHeader.Builder(JWSAlgorithm.PS256)
                        .keyID(sdkConfig.getSigningKid())
                        .build(),
                clientAssertionClaimsSet);
        clientAssertionJWT.sign(new RSASSASigner(signingKey));
        return clientAssertionJWT;
    }

    /**
     * Sends four form fields, URL-encoded as UTF-8. The client is identified only through the
     * signed assertion, not through a separate client_id field.
     */
    private HttpPost buildTokenRequest(String tokenEndpoint, String authReqId, SignedJWT clientAssertionJWT, String xFapiInteractionId) throws IOException {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("grant_type", CIBA_GRANT_TYPE));
        params.add(new BasicNameValuePair("auth_req_id", authReqId));
        params.add(new BasicNameValuePair("client_assertion", clientAssertionJWT.serialize()));
        params.add(new BasicNameValuePair("client_assertion_type", CLIENT_ASSERTION_TYPE));
        
        HttpPost httpPost = new HttpPost(tokenEndpoint);
        httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        httpPost.setHeader("accept", "application/json");
        // The same interaction ID is later passed with the response to
        // logXFapiInteractionIdMatches, and it appears in every log line and exception for this
        // poll.
        httpPost.setHeader("x-fapi-interaction-id", xFapiInteractionId);
        return httpPost;
    }

    /**
     * Retry-After may be delta seconds or an HTTP date. "120" yields 120 seconds and a null date,
     * while a date string fails parseInt and is handed to parseRfc1123Date. With no header, both
     * values stay null.
     */
    private PollResult.ServiceUnavailable<CibaTokenResponse> handleServiceUnavailable(HttpResponse response, String xFapiInteractionId) {
        Integer retryAfterSeconds = null;
        Instant retryAfterDate = null;
        Header retryAfterHeader = response.getFirstHeader("Retry-After");
        
        if (retryAfterHeader != null) {
            String retryAfterValue = retryAfterHeader.getValue();
            try {
                retryAfterSeconds = Integer.parseInt(retryAfterValue);
            } catch (NumberFormatException e) {
                retryAfterDate = parseRfc1123Date(retryAfterValue);
            }
        }
        return new PollResult.ServiceUnavailable<>(retryAfterSeconds, retryAfterDate, xFapiInteractionId);
    }

    /**
     * Returns an instant parsed from an RFC 1123 date. A value that cannot be parsed falls back to
     * five seconds from now, so the caller still gets a retry time instead of null.
     */
    private Instant parseRfc1123Date(String rfc1123Date) {
        try {
            return ZonedDateTime.parse(rfc1123Date, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant();
        } catch (DateTimeParseException e) {
            return Instant.now().plusSeconds(5);
        }
    }

    /**
     * Maps a 400 body to slow_down, access_denied or authorization_pending. Any other code,
     * including a body without an error field (read as "unknown_error"), throws
     * CibaAuthenticationException with the status code.
     */
    PollResult<CibaTokenResponse> handleBadRequest(String responseText, int currentInterval, String xFapiInteractionId, int statusCode) throws RelyingPartyClientSdkException {
        try {
            // A JSON body that is not an object, such as [], makes getAsJsonObject throw
            // IllegalStateException, which the catch below reports with the body text.
            JsonObject errorJson = JsonParser.parseString(responseText).getAsJsonObject();
            String error = errorJson.has("error") ? errorJson.get("error").getAsString() : "unknown_error";
            String errorDescription = errorJson.has("error_description") ? errorJson.get("error_description").getAsString() : null;
            
            if (ERROR_SLOW_DOWN.equals(error)) {
                // The back-off is additive: an interval of 5 becomes 10, then 15 if the caller
                // passes 10 back on the next poll.
                int newInterval = currentInterval + 5;
                log.info("Received slow_down error, increasing polling interval from {} to {} seconds, x-fapi-interaction-id: {}", 
                        currentInterval, newInterval, xFapiInteractionId);
                return new PollResult.SlowDown<>(newInterval);
            }
            if (ERROR_ACCESS_DENIED.equals(error)) {
                return new PollResult.Declined<>();
            }
            if (!ERROR_AUTHORIZATION_PENDING.equals(error)) {
                throw new CibaAuthenticationException(
                        "Failed to handle error: " + error + ", description: " + errorDescription + ", x-fapi-interaction-id: " + xFapiInteractionId,
                        error,
                        errorDescription,
                        statusCode
                );
            }
            // The server's error_description, when present, replaces the default pending message.
            String message = errorDescription != null ? errorDescription : "Authorization pending - user has not yet completed authentication";
            return new PollResult.InProgress<>(message);
        } catch (JsonSyntaxException | IllegalStateException e) {
            // A non-JSON body, an empty one included, is reported with its full text and the
            // interaction ID so the failure can be traced.
            throw new RelyingPartyClientSdkException("Failed to parse error response from CIBA token endpoint: " + responseText + ", x-fapi-interaction-id: " + xFapiInteractionId, e);
        }
    }

    /**
     * Retrieves CIBA tokens by exchanging auth_req_id for a token response using JWT client assertion authentication
     * 
     * @param authorisationServerId The authorisation server ID
     * @param authRequestId The auth_req_id received from the backchannel authentication request
     * @param currentInterval The most recent polling interval in seconds
     * @return PollResult<CibaTokenResponse> indicating the state of the authentication process
     * @throws RelyingPartyClientSdkException if the retrieval fails
     */
    public PollResult<CibaTokenResponse> retrieveCibaTokens(
            UUID authorisationServerId,
            String authRequestId,
            int currentInterval
    ) throws RelyingPartyClientSdkException {
        validateInputs(authorisationServerId, authRequestId);
        // Both lookups sit outside the try, so their failures propagate without the wrapping
        // applied below.
        AuthorisationServer authServer = participantsEndpoint.getAuthServerDetails(authorisationServerId);
        IssuerMetadata issuerMetadata = participantsEndpoint.getIssuerMetadata(authServer);
        // One interaction ID per poll links the request header, the logs and any exception
        // message.
        String xFapiInteractionId = FapiInteractionId.generateXFapiInteractionId();
        
        log.info("Retrieving CIBA token response from authorisation server: {} - {}, current interval: {}s, x-fapi-interaction-id: {}", 
                authorisationServerId, authServer.getCustomerFriendlyName(), currentInterval, xFapiInteractionId);

        try {
            MtlsEndpointAliases mtlsEndpointAliases = issuerMetadata.getMtlsEndpointAliases();
            // The token endpoint comes from the mTLS endpoint aliases in the issuer metadata, not
            // from a top-level metadata entry.
            String tokenEndpoint = mtlsEndpointAliases.getTokenEndpoint();
            SignedJWT clientAssertionJWT = buildClientAssertionJwt(issuerMetadata);
            HttpPost httpPost = buildTokenRequest(tokenEndpoint, authRequestId, clientAssertionJWT, xFapiInteractionId);

            try (CloseableHttpResponse response = client.execute(httpPost)) {
                FapiInteractionId.logXFapiInteractionIdMatches(authorisationServerId, "retrieveCibaTokens", xFapiInteractionId, response);
                HttpEntity entity = response.getEntity();
                // The body is read before the status is checked, so both the 400 handler and the
                // failure messages can include it.
                String responseText = EntityUtils.toString(entity, "UTF-8");
                int statusCode = response.getStatusLine().getStatusCode();
                // Status codes are checked in order: 503, then 400, then any other non-2xx, which
                // throws. A 401, for example, raises an exception that carries the body.
                if (statusCode == 503) {
                    return handleServiceUnavailable(response, xFapiInteractionId);
                }
                if (statusCode == 400) {
                    return handleBadRequest(responseText, currentInterval, xFapiInteractionId, statusCode);
                }
                if (!isSuccess(response)) {
                    throw new RelyingPartyClientSdkException(
                            "Response code for token endpoint to " + tokenEndpoint + " not successful, was: " + statusCode
                                    + ", x-fapi-interaction-id: " + xFapiInteractionId + ", response body: " + responseText
                    );
                }
                // Success is returned only after the ID token's signature and claims have passed;
                // any failure there throws instead.
                CibaTokenResponse tokenResponse = buildTokenResponse(
                        responseText,
                        issuerMetadata,
                        xFapiInteractionId
                );
                return new PollResult.Success<>(tokenResponse);
            }
        } catch (IOException ioException) {
            throw new RelyingPartyClientSdkException(
                    "Failed to retrieve response body for token request to authServer " + authorisationServerId + 
                    ", x-fapi-interaction-id: " + xFapiInteractionId, 
                    ioException);
        } catch (JOSEException joseException) {
            throw new RelyingPartyClientSdkException(
                    "Failed to sign client assertion for CIBA token request to authServer: " + authorisationServerId, 
                    joseException);
        }
    }

    /**
     * Elements that are not objects are skipped, so [{"type":"x"}, "s"] yields one map. Gson's
     * untyped mapping turns numbers inside each map into Double.
     */
    private List<Map<String, Object>> parseAuthorisationDetails(JsonArray authDetailsArray) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (JsonElement element : authDetailsArray) {
            if (element.isJsonObject()) {
                @SuppressWarnings("unchecked")
                Map<String, Object> map = gson.fromJson(element, Map.class);
                result.add(map);
            }
        }
        return result;
    }

    /**
     * Decodes the header and payload from their Base64URL form into JSON. The header, including
     * the signature, is checked before the payload, and the payload's claims are returned as a
     * map.
     */
    private Map<String, Object> validateAndExtractClaims(
            String idToken,
            IssuerMetadata issuerMetadata,
            JsonObject jwks,
            List<String> allowedAlgs,
            String xFapiInteractionId
    ) throws RelyingPartyClientSdkException {
        Base64.Decoder decoder = Base64.getUrlDecoder();
        String[] parts = idToken.split("\\.");
        // A compact JWS has exactly three dot-separated parts: header, payload and signature.
        if (parts.length != 3) {
            throw new RelyingPartyClientSdkException("Invalid ID token format, x-fapi-interaction-id: " + xFapiInteractionId);
        }
        String header = new String(decoder.decode(parts[0]));
        String payload = new String(decoder.decode(parts[1]));
        JsonObject jsonHeader = JsonParser.parseString(header).getAsJsonObject();
        JsonObject jsonPayload = JsonParser.parseString(payload).getAsJsonObject();
        validateHeader(jsonHeader, jwks, allowedAlgs, idToken, xFapiInteractionId);
        validatePayload(jsonPayload, issuerMetadata, xFapiInteractionId);
        return convertJsonToMap(jsonPayload);
    }

    /**
     * A missing alg and an alg of "none" both lead to the "No alg value" exception. Checks run in
     * order: kid present, matching JWK found, alg in the allowed list, then the signature.
     */
    private void validateHeader(JsonObject jsonHeader, JsonObject jwks, List<String> allowedAlgs, String idToken, String xFapiInteractionId) throws RelyingPartyClientSdkException {
        if (jsonHeader.has("alg") && !"none".equals(jsonHeader.get("alg").getAsString())) {
            if (!jsonHeader.has("kid")) {
                throw new RelyingPartyClientSdkException("No kid value in the ID token JWT header, x-fapi-interaction-id: " + xFapiInteractionId);
            }
            String kid = jsonHeader.get("kid").getAsString();
            // The JWK lookup comes before the alg check, so a token with an unknown kid reports a
            // kid mismatch even when its alg is also disallowed.
            JsonObject jwk = findJwk(jsonHeader, jwks, kid, xFapiInteractionId);
            // The allowed-algorithms check ignores case, unlike the exact alg comparison used when
            // choosing the JWK.
            boolean foundAlg = allowedAlgs.stream().anyMatch(alg -> alg.equalsIgnoreCase(jsonHeader.get("alg").getAsString()));
            if (!foundAlg) {
                throw new RelyingPartyClientSdkException("alg value in ID token header is not one of the supported algorithms listed on the well-known, x-fapi-interaction-id: " + xFapiInteractionId);
            }
            try {
                SignedJWT jwt = SignedJWT.parse(idToken);
                // Only the single matched JWK is wrapped into a JWKSet, so the signature is
                // verified against that key alone.
                validateSignature(jwt, new JWKSet(JWK.parse(jwk.toString())), xFapiInteractionId);
            } catch (JOSEException | ParseException e) {
                // Parse errors from the token or the JWK, and JOSE errors from verification, are
                // reported by message only; the cause is not attached.
                throw new RelyingPartyClientSdkException("Exception while validating JWT signature: " + e.getMessage() + ", x-fapi-interaction-id: " + xFapiInteractionId);
            }
        } else {
            throw new RelyingPartyClientSdkException("No alg value in the ID token JWT header, x-fapi-interaction-id: " + xFapiInteractionId);
        }
    }

    /**
     * Returns the first key whose kid matches, whose alg is absent or equal to the header alg, and
     * whose use is absent or "sig". With two k1 keys, one marked "enc" and one with no use, the
     * second is chosen.
     */
    private JsonObject findJwk(JsonObject jsonHeader, JsonObject jwks, String kid, String xFapiInteractionId) {
        JsonArray keys = jwks.getAsJsonArray("keys");
        Optional<JsonObject> jwk = keys.asList().stream()
                .map(JsonElement::getAsJsonObject)
                .filter(keyElement -> matchingKid(kid, keyElement))
                .filter(keyElement -> noneOrMatchingAlg(jsonHeader, keyElement))
                .filter(CibaRetrieveTokenEndpoint::noneOrSignatureUse)
                .findFirst();
        return jwk.orElseThrow(() -> new RelyingPartyClientSdkException("kid provided (" + kid + ") does not match any key in the jwks, x-fapi-interaction-id: " + xFapiInteractionId));
    }

    /**
     * Compares kids exactly, including case.
     */
    private static boolean matchingKid(String kid, JsonElement keyElement) {
        return keyElement.getAsJsonObject().get("kid").getAsString().equals(kid);
    }

    /**
     * A key that declares no use is accepted as a signing key.
     */
    private static boolean noneOrSignatureUse(JsonElement keyElement) {
        JsonElement use = keyElement.getAsJsonObject().get("use");
        return use == null || use.getAsString().equals("sig");
    }

    /**
     * A key without an alg is accepted for any header alg; otherwise the two values must match
     * exactly.
     */
    private static boolean noneOrMatchingAlg(JsonObject jsonHeader, JsonElement keyElement) {
        JsonElement alg = keyElement.getAsJsonObject().get("alg");
        return alg == null || alg.getAsString().equals(jsonHeader.get("alg").getAsString());
    }

    /**
     * The selector keeps only keys from the set that fit the header's algorithm. Each is tried in
     * turn and the first successful verify returns. If none verifies, or none is selected, the
     * method throws.
     */
    private void validateSignature(SignedJWT jwt, JWKSet jwkSet, String xFapiInteractionId) throws JOSEException, RelyingPartyClientSdkException {
        SecurityContext context = new SimpleSecurityContext();
        JWKSource<SecurityContext> jwkSource = new ImmutableJWKSet<>(jwkSet);
        JWSKeySelector<SecurityContext> selector = new JWSVerificationKeySelector<>(jwt.getHeader().getAlgorithm(), jwkSource);
        List<? extends Key> keys = selector.selectJWSKeys(jwt.getHeader(), context);
        for (Key key : keys) {
            JWSVerifierFactory factory = new DefaultJWSVerifierFactory();
            JWSVerifier verifier = factory.createJWSVerifier(jwt.getHeader(), key);
            if (jwt.verify(verifier)) return;
        }
        throw new RelyingPartyClientSdkException("Invalid ID token signature, x-fapi-interaction-id: " + xFapiInteractionId);
    }

    /**
     * All four claims must be present before any value is compared. iss must equal the metadata
     * issuer exactly, iat may be at most 600 seconds old, and exp allows 300 seconds of grace.
     */
    private void validatePayload(JsonObject jsonPayload, IssuerMetadata issuerMetadata, String xFapiInteractionId) throws RelyingPartyClientSdkException {
        String clientId = sdkConfig.getClientId().toString();
        long currentTimeStamp = Instant.now().getEpochSecond();
        
        if (!jsonPayload.has("iss")) throw new RelyingPartyClientSdkException("iss claim missing from ID token, x-fapi-interaction-id: " + xFapiInteractionId);
        if (!jsonPayload.has("iat")) throw new RelyingPartyClientSdkException("iat claim missing from ID token, x-fapi-interaction-id: " + xFapiInteractionId);
        if (!jsonPayload.has("aud")) throw new RelyingPartyClientSdkException("aud claim missing from ID token, x-fapi-interaction-id: " + xFapiInteractionId);
        if (!jsonPayload.has("exp")) throw new RelyingPartyClientSdkException("exp claim missing from ID token, x-fapi-interaction-id: " + xFapiInteractionId);
        
        if (!jsonPayload.get("iss").getAsString().equals(issuerMetadata.getIssuer())) {
            throw new RelyingPartyClientSdkException("iss claim in ID token \"" + jsonPayload.get("iss").getAsString() + "\" does not match expected issuer \"" + issuerMetadata.getIssuer() + "\", x-fapi-interaction-id: " + xFapiInteractionId);
        }
        // With the current time at 10000, an iat of 9400 passes and 9399 fails.
        if (jsonPayload.get("iat").getAsLong() < currentTimeStamp - 600) {
            throw new RelyingPartyClientSdkException("iat claim in ID token is too old, x-fapi-interaction-id: " + xFapiInteractionId);
        }
        // With the current time at 10000, an exp of 9700 still passes and 9699 fails.
        if (jsonPayload.get("exp").getAsLong() < currentTimeStamp - 300) {
            throw new RelyingPartyClientSdkException("ID token expired more than 5 minutes ago, x-fapi-interaction-id: " + xFapiInteractionId);
        }
        
        validateAudience(jsonPayload, clientId, xFapiInteractionId);
    }

    /**
     * An array aud passes if any element equals the client ID, so ["other", clientId] is accepted;
     * a string aud must equal the client ID exactly.
     */
    private void validateAudience(JsonObject jsonPayload, String clientId, String xFapiInteractionId) throws RelyingPartyClientSdkException {
        if (jsonPayload.get("aud").isJsonArray()) {
            boolean found = false;
            for (JsonElement audElement : jsonPayload.get("aud").getAsJsonArray()) {
                if (audElement.getAsString().equals(clientId)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                throw new RelyingPartyClientSdkException("aud claim in ID token does not contain client ID, x-fapi-interaction-id: " + xFapiInteractionId);
            }
        } else {
            if (!jsonPayload.get("aud").getAsString().equals(clientId)) {
                throw new RelyingPartyClientSdkException("aud claim in ID token does not match client ID, x-fapi-interaction-id: " + xFapiInteractionId);
            }
        }
    }

    /**
     * Booleans stay Boolean, numbers and strings become String, objects are converted recursively,
     * JSON nulls are dropped, and arrays become lists of each element's JSON text.
     */
    private Map<String, Object> convertJsonToMap(JsonObject jsonObject) {
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
            String key = entry.getKey();
            JsonElement value = entry.getValue();
            if (value.isJsonPrimitive()) {
                if (value.getAsJsonPrimitive().isBoolean()) {
                    map.put(key, value.getAsBoolean());
                } else if (value.getAsJsonPrimitive().isNumber()) {
                    // Numbers are stored as their text, so an exp of 1300 appears in the claims as
                    // "1300".
                    map.put(key, value.getAsString());
                } else {
                    map.put(key, value.getAsString());
                }
            } else if (value.isJsonObject()) {
                map.put(key, convertJsonToMap(value.getAsJsonObject()));
            } else if (value.isJsonNull()) {
                log.debug("Skipping null value for key: {}", key);
            } else if (value.isJsonArray()) {
                // toString gives JSON serialization, so a string element keeps its quotes: ["x"]
                // becomes a list holding "\"x\"".
                map.put(key, value.getAsJsonArray().asList().stream().map(JsonElement::toString).collect(Collectors.toList()));
            }
        }
        return map;
    }

    /**
     * Optional fields are null when absent, and authorization_details is read only when it is an
     * array. The id_token is required and is verified before the response object is built.
     */
    private CibaTokenResponse buildTokenResponse(
            String responseText,
            IssuerMetadata issuerMetadata,
            String xFapiInteractionId
    ) throws RelyingPartyClientSdkException, IOException {
        
        JsonObject responseJson = JsonParser.parseString(responseText).getAsJsonObject();
        String accessToken = responseJson.has("access_token") ? responseJson.get("access_token").getAsString() : null;
        String idToken = responseJson.has("id_token") ? responseJson.get("id_token").getAsString() : null;
        Long expiresIn = responseJson.has("expires_in") ? responseJson.get("expires_in").getAsLong() : null;
        String tokenType = responseJson.has("token_type") ? responseJson.get("token_type").getAsString() : null;
        String scope = responseJson.has("scope") ? responseJson.get("scope").getAsString() : null;
        
        List<Map<String, Object>> authorisationDetails = null;
        if (responseJson.has("authorization_details") && responseJson.get("authorization_details").isJsonArray()) {
            authorisationDetails = parseAuthorisationDetails(responseJson.getAsJsonArray("authorization_details"));
        }
        
        // The id_token check runs before the JWKS is fetched, so a response without an ID token
        // causes no extra network call.
        if (idToken == null) {
            throw new RelyingPartyClientSdkException("id_token missing from CIBA token response, x-fapi-interaction-id: " + xFapiInteractionId);
        }
        
        // The JWKS is fetched on every successful poll; nothing here caches it.
        JsonObject jwksResponseBody = getJwksJson(issuerMetadata, xFapiInteractionId);
        List<String> allowedAlgs = issuerMetadata.getIdTokenSigningAlgValuesSupported();
        Map<String, Object> claims = validateAndExtractClaims(idToken, issuerMetadata, jwksResponseBody, allowedAlgs, xFapiInteractionId);
        // txn is usually a String from convertJsonToMap; a nested object or array would arrive
        // here as the toString of its map or list.
        String transactionId = claims.containsKey("txn") ? claims.get("txn").toString() : null;
        
        log.info("CIBA tokens successfully retrieved, x-fapi-interaction-id: {}, txn: {}", xFapiInteractionId, transactionId);
        
        return new CibaTokenResponse(
                idToken,
                accessToken,
                authorisationDetails,
                xFapiInteractionId,
                transactionId,
                claims,
                expiresIn,
                tokenType,
                scope
        );
    }

    /**
     * Fetches jwks_uri with a plain GET that has no interaction-ID header. A non-2xx status throws
     * with the body included, and a 2xx body must be a JSON object.
     */
    private JsonObject getJwksJson(IssuerMetadata issuerMetadata, String xFapiInteractionId) throws IOException {
        HttpGet httpGet = new HttpGet(issuerMetadata.getJwksUri());
        httpGet.setHeader("accept", "application/json");
        try (CloseableHttpResponse jwksResponse = client.execute(httpGet)) {
            HttpEntity jwksEntity = jwksResponse.getEntity();
            String jwksText = EntityUtils.toString(jwksEntity, "UTF-8");
            if (!isSuccess(jwksResponse)) {
                throw new RelyingPartyClientSdkException(
                        "Response code for JWKS to " + issuerMetadata.getJwksUri() + " not successful, was: " + jwksResponse.getStatusLine().getStatusCode()
                                + ", x-fapi-interaction-id: " + xFapiInteractionId + ", response body: " + jwksText
                );
            }
            return JsonParser.parseString(jwksText).getAsJsonObject();
        }
    }

    /**
     * Accepts status codes from 200 to 299 inclusive, so 200 and 299 pass and 300 fails.
     */
    private boolean isSuccess(HttpResponse response) {
        StatusLine statusLine = response.getStatusLine();
        return statusLine.getStatusCode() >= 200 && statusLine.getStatusCode() < 300;
    }
}
