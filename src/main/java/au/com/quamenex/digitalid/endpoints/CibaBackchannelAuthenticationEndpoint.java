package au.com.quamenex.digitalid.endpoints;

import au.com.quamenex.digitalid.RelyingPartyClientSdkException;
import au.com.quamenex.digitalid.config.SdkConfig;
import au.com.quamenex.digitalid.fapi.FapiInteractionId;
import au.com.quamenex.digitalid.incubating.ciba.AuthorisationDetails;
import au.com.quamenex.digitalid.incubating.ciba.CibaAuthenticationException;
import au.com.quamenex.digitalid.incubating.ciba.CibaAuthenticationResponse;
import au.com.quamenex.digitalid.model.IssuerMetadata;
import au.com.quamenex.digitalid.model.MtlsEndpointAliases;
import au.com.quamenex.digitalid.model.authorisation.AuthorisationServer;
import au.com.quamenex.digitalid.util.ClaimsRequestBuilder;
import au.com.quamenex.digitalid.util.CryptoLoader;
import au.com.quamenex.digitalid.util.PurposeValidator;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.ClientID;

import java.io.IOException;
import java.security.interfaces.RSAPrivateKey;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the CIBA Backchannel Authentication Endpoint for OAuth 2.0 Client Initiated Backchannel Authentication.
 * <p>
 * This endpoint initiates the CIBA authentication flow and receives an auth_req_id
 * to poll for token status.
 */
public class CibaBackchannelAuthenticationEndpoint {

    private static final Logger log = LoggerFactory.getLogger(CibaBackchannelAuthenticationEndpoint.class);
    private final CloseableHttpClient client;
    private final SdkConfig sdkConfig;
    private final ParticipantsEndpoint participantsEndpoint;
    private static final Integer MAX_AGE = 900; // 15 minutes

    /**
     * Default polling interval in seconds if not specified in authentication response
     */
    public static final int DEFAULT_POLLING_INTERVAL_SECONDS = 5;

    /**
     * Constructs a CibaBackchannelAuthenticationEndpoint with the required dependencies.
     *
     * @param client               the HTTP client for making requests
     * @param sdkConfig            the SDK configuration containing client settings
     * @param participantsEndpoint the endpoint for participant operations
     */
    public CibaBackchannelAuthenticationEndpoint(CloseableHttpClient client, SdkConfig sdkConfig, ParticipantsEndpoint participantsEndpoint) {
        this.client = client;
        this.sdkConfig = sdkConfig;
        this.participantsEndpoint = participantsEndpoint;
    }

    /**
     * Sends a CIBA backchannel authentication request to initiate the OAuth 2.0 Client Initiated Backchannel Authentication flow.
     * <p>
     * This method constructs and sends a signed JWT request object to the authorization server's backchannel authentication
     * endpoint. The authorization server responds with an auth_req_id immediately while asynchronously initiating
     * authentication with the user identified by the login_hint parameter.
     *
     * @param authorisationServerId  The ID of the authorisation server to send the request to
     * @param essentialClaims        Set of claims that must be successfully verified (results in verified_claims)
     * @param voluntaryClaims        Set of claims that should be released if available
     * @param purpose                The business purpose for the request (validated against whitelist)
     * @param loginHint              Identifies the end-user
     * @param authorisationDetails   List of authorization details objects for rich authorization requests (RAR), must not be null (use empty list if none)
     * @param requestedExpiry        Requested expiry (must be positive)
     * @return CibaAuthenticationResponse containing the auth_req_id, interval, and request tracking ID
     * @throws RelyingPartyClientSdkException if the request initiation fails (network, signature, HTTP error)
     */
    public CibaAuthenticationResponse sendCibaAuthenticationRequest(UUID authorisationServerId, Set<String> essentialClaims, Set<String> voluntaryClaims,
                                                                    String purpose, String loginHint, List<AuthorisationDetails> authorisationDetails,
                                                                    Integer requestedExpiry) throws RelyingPartyClientSdkException {
        // Validation runs before any network call, so a bad purpose, a non-positive expiry, a
        // blank login hint or a null details list fails fast without contacting the participants
        // directory. requestedExpiry is unboxed when passed to the int parameter, so a null value
        // throws NullPointerException here rather than a RelyingPartyClientSdkException.
        validateInputs(loginHint, purpose, authorisationDetails, requestedExpiry);
        // The returned set replaces the caller's essentialClaims, and that replaced set is what
        // both the claims request and the log line below use.
        essentialClaims = ClaimsRequestBuilder.ensureMandatoryClaimsPresent(essentialClaims, voluntaryClaims);
        Map<String, Object> claimRequest = ClaimsRequestBuilder.generateClaimsRequest(essentialClaims, voluntaryClaims);

        AuthorisationServer authServer = participantsEndpoint.getAuthServerDetails(authorisationServerId);
        IssuerMetadata issuerMetadata = participantsEndpoint.getIssuerMetadata(authServer);
        String authServerUrl = issuerMetadata.getIssuer();
        String xFapiInteractionId = FapiInteractionId.generateXFapiInteractionId();

        MtlsEndpointAliases mtlsEndpointAliases = issuerMetadata.getMtlsEndpointAliases();
        String backchannelEndpoint = mtlsEndpointAliases.getBackchannelAuthenticationEndpoint();

        // The backchannel endpoint is taken only from the mTLS endpoint aliases, never from a
        // top-level metadata field. A missing or blank alias is treated as the server not
        // supporting CIBA.
        if (backchannelEndpoint == null || backchannelEndpoint.trim().isEmpty()) {
            throw new RelyingPartyClientSdkException("Authorisation server " + authorisationServerId + " does not support CIBA - backchannel_authentication_endpoint not found in issuer metadata");
        }

        // Validate CIBA-specific metadata
        validateCibaSupport(issuerMetadata, authorisationServerId);

        log.info("Sending PAR to auth server: {} - {}, essential claims requested: {}, voluntary claims requested: {}, x-fapi-interaction-id: {}, purpose: {}",
                 authorisationServerId, authServer.getCustomerFriendlyName(), essentialClaims, voluntaryClaims, xFapiInteractionId, purpose);

        try {
            // Generate request object
            String clientId = sdkConfig.getClientId().toString();
            // Both times are whole epoch seconds, truncated from milliseconds. Instant.now() is
            // read separately for iat and exp, so exp can land 300 or 301 seconds after iat if a
            // second boundary passes between the calls.
            long iat = Instant.now().toEpochMilli() / 1000;
            // The same exp is reused in the client assertion, so both JWTs expire together five
            // minutes after creation.
            long exp = Instant.now().plusSeconds(300).toEpochMilli() / 1000;
            Scope scope = new Scope("openid");
            // A single jti is shared by the request object and the client assertion. Each call
            // draws a fresh random UUID, so repeated calls never reuse it.
            UUID jti = UUID.randomUUID();
            ClientID clientID = new ClientID(clientId);

            // Build request claims set with CIBA-specific parameters
            var requestClaimsBuilder = new JWTClaimsSet.Builder()
                    .claim("iss", clientID.getValue())
                    .claim("aud", authServerUrl)
                    .claim("exp", exp)
                    .claim("jti", jti.toString())
                    .claim("iat", iat)
                    .claim("max_age", MAX_AGE)
                    .claim("nbf", iat)
                    .claim("client_id", clientID.getValue())
                    .claim("scope", scope.toString())
                    .claim("claims", claimRequest)
                    .claim("purpose", purpose)
                    .claim("login_hint", loginHint)
                    .claim("requested_expiry", requestedExpiry);

            // Only include authorization_details if list is not empty
            if (authorisationDetails != null && !authorisationDetails.isEmpty()) {
                // A non-empty list is turned into a JSON array of maps. An empty list omits the
                // claim entirely instead of sending an empty array. The null check is redundant
                // after validateInputs, which has already rejected null.
                List<Map<String, Object>> authDetailsArray = authorisationDetails.stream()
                        .map(AuthorisationDetails::toMap)
                        .collect(Collectors.toList());
                requestClaimsBuilder.claim("authorization_details", authDetailsArray);
            }

            JWTClaimsSet requestJwtClaimsSet = requestClaimsBuilder.build();

            // The key is loaded on every call, and the same key and key ID sign both JWTs. PS256
            // here must match what validateCibaSupport accepted from the server's advertised
            // algorithms.
            RSAPrivateKey signingKey = CryptoLoader.loadPrivateKey(sdkConfig.getSigningKey());
            SignedJWT requestJWT = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.PS256).keyID(sdkConfig.getSigningKid()).build(), requestJwtClaimsSet);
            requestJWT.sign(new RSASSASigner(signingKey));

            // Generate client assertion for private_key_jwt authentication
            JWTClaimsSet clientAssertionClaimsSet = new JWTClaimsSet.Builder()
                    .claim("sub", clientID.getValue())
                    .claim("aud", authServerUrl)
                    .claim("iss", clientID.getValue())
                    .claim("exp", exp)
                    .claim("jti", jti.toString())
                    .claim("iat", iat)
                    .build();
            SignedJWT clientAssertionJWT = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.PS256).keyID(sdkConfig.getSigningKid()).build(), clientAssertionClaimsSet);
            clientAssertionJWT.sign(new RSASSASigner(signingKey));

            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("request", requestJWT.serialize()));
            params.add(new BasicNameValuePair("client_assertion", clientAssertionJWT.serialize()));
            // client_assertion_type is the JWT-bearer URN, which tells the server to authenticate
            // the client with the signed client_assertion (private_key_jwt).
            params.add(new BasicNameValuePair("client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer"));

            HttpPost httpPost = new HttpPost(backchannelEndpoint);
            httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            httpPost.setHeader("accept", "application/json");
            // The same interaction ID goes on the request header, into the log lines and into any
            // error text, so one request can be traced across client and server.
            httpPost.setHeader("x-fapi-interaction-id", xFapiInteractionId);

            // try-with-resources closes the response on every path, including the exception thrown
            // by handleAuthenticationError.
            try (CloseableHttpResponse response = client.execute(httpPost)) {
                // The operation label passed here is the PAR name, so these log lines read as
                // sendPushedAuthorisationRequest even for CIBA.
                FapiInteractionId.logXFapiInteractionIdMatches(authorisationServerId, "sendPushedAuthorisationRequest", xFapiInteractionId, response);

                HttpEntity entity = response.getEntity();
                // The body is read before the status check so the error handler can parse it. An
                // IOException from this read is wrapped by the outer catch.
                String responseBody = EntityUtils.toString(entity, "UTF-8");

                if (!isSuccess(response)) {
                    // This call always throws, so the parsing below only runs for 2xx responses.
                    handleAuthenticationError(response, responseBody, authorisationServerId, xFapiInteractionId);
                }

                // Parse authentication response
                JsonObject responseJson = JsonParser.parseString(responseBody).getAsJsonObject();

                // interval is optional, use default if not present
                int interval = responseJson.has("interval") ?
                        responseJson.get("interval").getAsInt() : DEFAULT_POLLING_INTERVAL_SECONDS;

                // expires_in and auth_req_id are required here. If either is missing, get returns
                // null and the chained call throws a NullPointerException, not an SDK exception. A
                // non-JSON success body throws an unchecked JsonSyntaxException that the catches
                // below do not handle.
                return new CibaAuthenticationResponse(
                        responseJson.get("expires_in").getAsInt(),
                        responseJson.get("auth_req_id").getAsString(),
                        interval,
                        xFapiInteractionId
                );
            }
        } catch (IOException ioException) {
            // Only IOException and JOSEException are wrapped. Runtime failures from parsing or
            // missing fields pass through unchanged.
            throw new RelyingPartyClientSdkException("Failed to retrieve response body for PAR to authServer: " + authorisationServerId + ", x-fapi-interaction-id: " + xFapiInteractionId, ioException);
        } catch (JOSEException joseException) {
            throw new RelyingPartyClientSdkException("Failed to sign request object for PAR to authServer: " + authorisationServerId, joseException);
        }
    }

    /**
     * Checks if the HTTP response indicates a successful request (2xx status code).
     *
     * @param response The HTTP response to check
     * @return true if the status code is in the 2xx range, false otherwise
     */
    private boolean isSuccess(HttpResponse response) {
        StatusLine statusLine = response.getStatusLine();
        // Covers 200 to 299 inclusive, since SC_MULTIPLE_CHOICES is 300. For example, 201 counts
        // as success and 302 goes to error handling.
        return statusLine.getStatusCode() >= HttpStatus.SC_OK && statusLine.getStatusCode() < HttpStatus.SC_MULTIPLE_CHOICES;
    }

    /**
     * Validates the input parameters for the CIBA backchannel authentication request.
     *
     * @param loginHint            the end-user identifier
     * @param purpose              the business purpose
     * @param authorisationDetails the authorization details (must not be null, may be empty)
     * @param requestedExpiry      the requested expiry
     * @throws RelyingPartyClientSdkException if any validation fails
     */
    void validateInputs(String loginHint, String purpose, List<AuthorisationDetails> authorisationDetails, int requestedExpiry) throws RelyingPartyClientSdkException {
        // Checks run in a fixed order: purpose, then expiry, then login hint, then details. Only
        // the first failure is reported.
        if (!PurposeValidator.isValidPurpose(purpose)) {
            throw new RelyingPartyClientSdkException("Invalid purpose supplied for transaction: " + purpose);
        }
        if (requestedExpiry <= 0) {
            throw new RelyingPartyClientSdkException("Requested expiry must be a positive value, was: " + requestedExpiry);
        }
        if (loginHint == null || loginHint.trim().isEmpty()) {
            throw new RelyingPartyClientSdkException("Login hint must not be null or empty");
        }
        if (authorisationDetails == null) {
            throw new RelyingPartyClientSdkException("Authorisation details must not be null (use empty list if none required)");
        }
    }

    /**
     * Validates that the authorization server supports CIBA with the required parameters.
     *
     * @param issuerMetadata       the authorization server metadata
     * @param authorisationServerId the authorization server ID for error messages
     * @throws RelyingPartyClientSdkException if required CIBA features are not supported
     */
    void validateCibaSupport(IssuerMetadata issuerMetadata, UUID authorisationServerId) throws RelyingPartyClientSdkException {
        // Check required delivery mode: SDK only supports "poll" mode
        List<String> supportedModes = issuerMetadata.getBackchannelTokenDeliveryModesSupported();
        // An empty list of delivery modes is allowed through and poll is assumed. A non-empty list
        // must contain "poll", because the response is consumed by polling with the returned
        // interval.
        if (!supportedModes.isEmpty() && !supportedModes.contains("poll")) {
            throw new RelyingPartyClientSdkException("Authorization server " + authorisationServerId +
                " does not support CIBA poll mode. Supported modes: " + supportedModes +
                ". This SDK only supports poll mode.");
        }
        if (supportedModes.isEmpty()) {
            log.info("Authorization server {} does not specify backchannel_token_delivery_modes_supported in metadata. " +
                     "Assuming poll mode is supported.", authorisationServerId);
        }

        // Check required signing algorithm: PS256
        List<String> supportedAlgs = issuerMetadata.getBackchannelAuthenticationRequestSigningAlgValuesSupported();
        // The same rule applies to signing algorithms: an empty list is accepted, and a non-empty
        // list must include PS256, the only algorithm this class signs with. A null list from the
        // metadata would throw NullPointerException at the isEmpty calls.
        if (!supportedAlgs.isEmpty() && !supportedAlgs.contains("PS256")) {
            throw new RelyingPartyClientSdkException("Authorization server " + authorisationServerId +
                " does not support PS256 signing algorithm. Supported algorithms: " + supportedAlgs +
                ". This SDK requires PS256.");
        }
        if (supportedAlgs.isEmpty()) {
            log.info("Authorization server {} does not specify backchannel_authentication_request_signing_alg_values_supported in metadata. " +
                     "Assuming PS256 is supported.", authorisationServerId);
        }

        // Log optional parameter support for debugging
        if (issuerMetadata.isBackchannelUserCodeParameterSupported()) {
            // user_code support is only logged. The request never sends a user_code.
            log.debug("Authorization server {} supports user_code parameter", authorisationServerId);
        }
    }

    /**
     * Handles authentication errors from the CIBA backchannel endpoint.
     * Parses the error response and throws an appropriate exception with detailed information.
     *
     * @param response The HTTP response containing the error
     * @param responseBody The response body string
     * @param authorisationServerId The authorisation server ID
     * @param xFapiInteractionId The FAPI interaction ID for tracking
     * @throws CibaAuthenticationException with parsed error details when the response is JSON
     */
    void handleAuthenticationError(HttpResponse response, String responseBody,
                                    UUID authorisationServerId, String xFapiInteractionId)
                                    throws CibaAuthenticationException {
        // The status code is read up front so that both the JSON and non-JSON branches can report
        // it.
        int statusCode = response.getStatusLine().getStatusCode();

        try {
            // An empty body, or JSON that is not an object such as an array, makes getAsJsonObject
            // throw IllegalStateException, which the catch below reports as a non-JSON body.
            JsonObject errorJson = JsonParser.parseString(responseBody).getAsJsonObject();
            // A missing error field falls back to "unknown_error", which buildErrorMessage reports
            // through its default branch.
            String error = errorJson.has("error")
                    ? errorJson.get("error").getAsString()
                    : "unknown_error";
            String errorDescription = errorJson.has("error_description")
                    ? errorJson.get("error_description").getAsString()
                    : null;

            // Build detailed error message
            String errorMessage = buildErrorMessage(error, errorDescription, authorisationServerId, xFapiInteractionId, statusCode);

            // Log error for debugging
            log.error("CIBA authentication request failed: error={}, description={}, statusCode={}, authServerId={}, x-fapi-interaction-id={}",
                    error, errorDescription, statusCode, authorisationServerId, xFapiInteractionId);

            // Throw specific exception with error details
            throw new CibaAuthenticationException(errorMessage, error, errorDescription, statusCode);

        } catch (JsonSyntaxException | IllegalStateException e) {
            // If response is not JSON, throw with raw response
            throw new RelyingPartyClientSdkException(
                    "CIBA authentication request failed with status " + statusCode +
                    " for authorization server " + authorisationServerId +
                    ", x-fapi-interaction-id: " + xFapiInteractionId +
                    ", response: " + responseBody);
        }
    }

    /**
     * Builds a human-readable error message from CIBA error response components.
     *
     * @param error The error code from the authorization server
     * @param errorDescription The optional error description
     * @param authorisationServerId The authorisation server ID
     * @param xFapiInteractionId The FAPI interaction ID
     * @param statusCode The HTTP status code
     * @return Formatted error message
     */
    String buildErrorMessage(String error, String errorDescription, UUID authorisationServerId,
                                      String xFapiInteractionId, int statusCode) {
        StringBuilder message = new StringBuilder();

        message.append("CIBA authentication request failed: ");

        // Add human-friendly error explanation based on error code
        switch (error) {
            case "invalid_request":
                message.append("Invalid request - the request is malformed or missing required parameters");
                break;
            // The codes below are the standard CIBA authentication error codes. Any other code is
            // echoed verbatim by the default branch.
            case "invalid_client":
                message.append("Invalid client - client authentication failed");
                break;
            case "invalid_scope":
                message.append("Invalid scope - one or more requested scopes are invalid or not available");
                break;
            case "unauthorized_client":
                message.append("Unauthorized client - the client is not authorized to use CIBA");
                break;
            case "access_denied":
                message.append("Access denied - the authorization server or user denied the request");
                break;
            case "expired_login_hint_token":
                message.append("Expired login hint token - the login_hint_token has expired");
                break;
            case "unknown_user_id":
                message.append("Unknown user - the user identified by login_hint could not be found");
                break;
            case "missing_user_code":
                message.append("Missing user code - server requires user_code but it was not provided");
                break;
            case "invalid_user_code":
                message.append("Invalid user code - the provided user_code is invalid");
                break;
            case "invalid_binding_message":
                message.append("Invalid binding message - the binding_message is invalid or too long");
                break;
            default:
                message.append("Error code: ").append(error);
                break;
        }

        // An empty description is skipped, just like a null one, so no trailing " - " is appended.
        if (errorDescription != null && !errorDescription.isEmpty()) {
            message.append(" - ").append(errorDescription);
        }

        // Example result: "CIBA authentication request failed: Unknown user - the user identified
        // by login_hint could not be found - no match (HTTP 400), authorization server: <id>,
        // x-fapi-interaction-id: <id>".
        message.append(" (HTTP ").append(statusCode).append(")");
        message.append(", authorization server: ").append(authorisationServerId);
        message.append(", x-fapi-interaction-id: ").append(xFapiInteractionId);

        return message.toString();
    }
}
