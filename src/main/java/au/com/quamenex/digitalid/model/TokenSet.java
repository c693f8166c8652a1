/*
 * Validates an ID token from a token response and exposes its claims as plain Java maps. The
 * constructor Base64url-decodes the header and payload segments and runs validateHeader before
 * validatePayload. Either check throws RelyingPartyClientSdkException, in which case no instance
 * is built. Header checking picks one key from the caller's JWKS by kid, alg and use, then
 * verifies the signature with Nimbus. Payload checking compares nonce, issuer, audience and time
 * claims with the caller's values, and only then does convert fill the claims map that the getters
 * read.
 */
package au.com.quamenex.digitalid.model;

import au.com.quamenex.digitalid.RelyingPartyClientSdkException;
import au.com.quamenex.digitalid.model.authorisation.TokenInput;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSVerifier;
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
import com.nimbusds.jwt.SignedJWT;

import java.security.Key;
import java.text.ParseException;
import java.time.Instant;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenSet {
    private static final Logger log = LoggerFactory.getLogger(TokenSet.class);
    private final TokenInput tokenInput;
    private final Map<String, Object> claims;
    /**
     * Stored exactly as passed in and only handed back by its getter; it plays no part in any
     * check.
     */
    private final String xFapiInteractionId;

    public TokenSet(
            TokenInput tokenInput,
            String nonce,
            CallbackBody callbackBody,
            String clientId,
            JsonObject jwks,
            List<String> allowedAlgs,
            String xFapiInteractionId
    ) throws RelyingPartyClientSdkException {
        this.tokenInput = tokenInput;
        this.xFapiInteractionId = xFapiInteractionId;

        // JWT segments use the URL-safe alphabet, hence the URL decoder; the signature segment is
        // not decoded here because SignedJWT.parse reads the whole token later, and a token
        // without a dot makes the [1] access throw ArrayIndexOutOfBoundsException.
        var decoder = Base64.getUrlDecoder();
        var header = new String(decoder.decode(tokenInput.getIdToken().split("\\.")[0]));
        var payload = new String(decoder.decode(tokenInput.getIdToken().split("\\.")[1]));

        var jsonHeader = JsonParser.parseString(header).getAsJsonObject();
        var jsonPayload = JsonParser.parseString(payload).getAsJsonObject();

        // The signature is verified before any payload claim is looked at, and claims is assigned
        // last, so it is only ever set for a token that passed both checks.
        validateHeader(jsonHeader, jwks, allowedAlgs);
        validatePayload(jsonPayload, nonce, callbackBody, clientId);
        this.claims = convert(jsonPayload);
    }

    /**
     * Recursively flattens a Gson object into Java values: booleans stay Boolean, nested objects
     * become nested maps, arrays become lists of JSON text, and null members are dropped.
     */
    static Map<String, Object> convert(JsonObject jsonObject) {
        var map = new HashMap<String, Object>();

        for (var entry : jsonObject.entrySet()) {
            var key = entry.getKey();
            var value = entry.getValue();

            if (value.isJsonPrimitive()) {
                var primitive = value.getAsJsonPrimitive();
                if (primitive.isBoolean()) {
                    map.put(key, primitive.getAsBoolean());
                } else {
                    // Numbers and strings both end up as String, so a numeric "iat": 42 is stored
                    // as "42" and callers must parse it back.
                    map.put(key, value.getAsString());
                }
            } else if (value.isJsonObject()) {
                map.put(key, convert(value.getAsJsonObject()));
            } else if (value.isJsonNull()) {
                // The key is left out of the map entirely, so containsKey on the result returns
                // false for it.
                log.debug("Skipping null value for key: {}", key);
            } else if (value.isJsonArray()) {
                var array = value.getAsJsonArray();
                // Each element is kept as its JSON text, so string elements keep their quotes:
                // ["a", 1] becomes the strings "\"a\"" and "1", and objects inside arrays stay as
                // unparsed JSON.
                map.put(key, array.asList().stream().map(JsonElement::toString).collect(Collectors.toList()));
            } else {
                throw new IllegalArgumentException("Unsupported JSON element type: " + value.getClass());
            }
        }

        return map;
    }

    private void validateHeader(JsonObject jsonHeader, JsonObject jwks, List<String> allowedAlgs) throws RelyingPartyClientSdkException {
        // A missing alg and the exact string "none" are both rejected here with the same message.
        if (!jsonHeader.has("alg") || jsonHeader.get("alg").getAsString().equals("none")) {
            throw new RelyingPartyClientSdkException("no alg value in the token response jwt header");
        }

        if (!jsonHeader.has("kid")) {
            throw new RelyingPartyClientSdkException("no kid value in the token response jwt header");
        }

        String kid = jsonHeader.get("kid").getAsString();
        // The key lookup runs before the alg allow-list check, so an unknown kid is reported even
        // when the alg would also fail.
        JsonObject jwk = findJwk(jsonHeader, jwks, kid);

        // Matching ignores case, so a header alg of "rs256" passes when allowedAlgs holds "RS256".
        var foundAlg = allowedAlgs.stream().anyMatch(alg -> alg.equalsIgnoreCase(jsonHeader.get("alg").getAsString()));
        if (!foundAlg) {
            throw new RelyingPartyClientSdkException("alg value in id token header is not one of the supported algorithms listed on the well-known");
        }

        try {
            //verify the signature against the key matched by kid
            SignedJWT jwt = SignedJWT.parse(tokenInput.getIdToken());
            // The matched JSON key is re-parsed by Nimbus into a one-key JWKSet, so no other key
            // in the JWKS can verify the token; parse failures of the token or the key come out as
            // the same SDK exception.
            validateSignature(jwt, new JWKSet(JWK.parse(jwk.toString())));
        } catch (JOSEException | ParseException e) {
            throw new RelyingPartyClientSdkException("exception while validation jwt signature: " + e.getMessage());
        }
    }

    /**
     * Scans the keys array in order and returns the first entry that passes all three filters. If
     * the JWKS has no keys member, getAsJsonArray returns null and the stream call throws
     * NullPointerException.
     */
    private JsonObject findJwk(JsonObject jsonHeader, JsonObject jwks, String kid) {
        var keys = jwks.getAsJsonArray("keys");

        Optional<JsonObject> jwk = keys.asList().stream()
                .map(JsonElement::getAsJsonObject)
                .filter(keyElement -> matchingKid(kid, keyElement))
                .filter(keyElement -> noneOrMatchingAlg(jsonHeader, keyElement))
                .filter(TokenSet::noneOrSignatureUse)
                .findFirst();

        return jwk.orElseThrow(() -> new RelyingPartyClientSdkException("kid provided (" + kid + ") does not match any key in the jwks for specified filter in token header"));
    }

    private static boolean matchingKid(String kid, JsonElement keyElement) {
        // Exact, case-sensitive comparison; a key with no kid member makes get return null and
        // this line throws NullPointerException.
        return keyElement.getAsJsonObject().get("kid").getAsString().equals(kid);
    }

    private static boolean noneOrSignatureUse(JsonElement keyElement) {
        var use = keyElement.getAsJsonObject().get("use");
        //use is optional
        return use == null || use.getAsString().equals("sig");
    }

    /**
     * Unlike the allow-list check, this comparison is case-sensitive: a key with "alg":"RS256"
     * matches a header alg of RS256 but not rs256.
     */
    private static boolean noneOrMatchingAlg(JsonObject jsonHeader, JsonElement keyElement) {
        var alg = keyElement.getAsJsonObject().get("alg");
        //alg is optional
        return alg == null || alg.getAsString().equals(jsonHeader.get("alg").getAsString());
    }

    /**
     * Checks run in a fixed order: nonce first, then presence of iss, iat, aud and exp, then the
     * two time windows, then issuer and audience; the first failure throws.
     */
    private void validatePayload(JsonObject jsonPayload, String nonce, CallbackBody callbackBody, String clientId) throws RelyingPartyClientSdkException {
        if (!jsonPayload.has("nonce")) {
            throw new RelyingPartyClientSdkException("nonce claim missing from token response");
        }

        // A null nonce argument never equals the claim, so it always fails here; the message
        // prints the claim in JSON form, with quotes.
        if (!jsonPayload.get("nonce").getAsString().equals(nonce)) {
            throw new RelyingPartyClientSdkException("nonce returned in ID token: " + jsonPayload.get("nonce") + " does not match provided nonce: " + nonce);
        }

        // The clock is read once, so both time checks compare against the same instant.
        var currentTimeStamp = getCurrentTimeInSeconds();

        if (!jsonPayload.has("iss")) {
            throw new RelyingPartyClientSdkException("iss claim missing from token response");
        }

        if (!jsonPayload.has("iat")) {
            throw new RelyingPartyClientSdkException("iat claim missing from token response");
        }

        if (!jsonPayload.has("aud")) {
            throw new RelyingPartyClientSdkException("aud claim missing from token response");
        }

        if (!jsonPayload.has("exp")) {
            throw new RelyingPartyClientSdkException("exp claim missing from token response");
        }

        // Only the token's age is checked: with now at 10000, an iat of 9400 passes and 9399 is
        // rejected as more than 600 seconds old.
        if (jsonPayload.get("iat").getAsLong() < currentTimeStamp - 600) {
            throw new RelyingPartyClientSdkException("iat claim in token response is too old");
        }

        // Allows 300 seconds of clock skew: with now at 10000, an exp of 9700 passes and 9699 is
        // rejected.
        if (jsonPayload.get("exp").getAsLong() < currentTimeStamp - 300) {
            throw new RelyingPartyClientSdkException("id token expired more then 5 minutes ago");
        }

        // Exact string match against the issuer carried in the callback body.
        if (!jsonPayload.get("iss").getAsString().equals(callbackBody.getIssuer())) {
            throw new RelyingPartyClientSdkException("iss claim in token response \"" + jsonPayload.get("iss").getAsString() + "\" does not match the expect value of \"" + callbackBody.getIssuer() + "\"");
        }

        // For an array aud, every element must equal clientId: ["client-a", "client-b"] with
        // clientId client-a fails on the second element.
        if (jsonPayload.get("aud").isJsonArray()) {
            var array = jsonPayload.get("aud").getAsJsonArray();
            for (var audElement : array) {
                if (!audElement.getAsString().equals(clientId)) {
                    throw new RelyingPartyClientSdkException("one of the aud claim elements in token response does not match client ID");
                }
            }
        } else if (!jsonPayload.get("aud").getAsString().equals(clientId)) {
            throw new RelyingPartyClientSdkException("aud claim in token response does not match client ID");
        }
    }

    /**
     * @return the current time in seconds
     */
    long getCurrentTimeInSeconds() {
        // Whole seconds since the Unix epoch, the same unit as the integer iat and exp claims.
        return Instant.now().getEpochSecond();
    }

    /**
     * The selector filters the one-key set by the header algorithm, so a key whose type cannot
     * serve that alg yields an empty list and falls through to the invalid-signature exception.
     */
    private void validateSignature(SignedJWT jwt, JWKSet jwkSet) throws JOSEException, RelyingPartyClientSdkException {
        SecurityContext ctx = new SimpleSecurityContext();
        JWKSource<SecurityContext> jwkSource = new ImmutableJWKSet<>(jwkSet);
        //the alg is taken from the token header
        JWSKeySelector<SecurityContext> keySelector = new JWSVerificationKeySelector<>(jwt.getHeader().getAlgorithm(), jwkSource);
        List<? extends Key> keys = keySelector.selectJWSKeys(jwt.getHeader(), ctx);
        // Returns on the first key that verifies; a key that fails lets the loop try the next one.
        for (Key key : keys) {
            JWSVerifierFactory factory = new DefaultJWSVerifierFactory();
            // Throws JOSEException if the key type does not fit the header alg; validateHeader
            // turns that into an SDK exception.
            JWSVerifier verifier = factory.createJWSVerifier(jwt.getHeader(), key);
            var valid = jwt.verify(verifier);
            if (valid) {
                return;
            }
        }

        throw new RelyingPartyClientSdkException("invalid id token signature");
    }

    public TokenInput getTokenInput() {
        return tokenInput;
    }

    /**
     * Returns the internal map itself, so changes made by a caller are seen by the other claim
     * getters.
     */
    public Map<String, Object> getClaims() {
        return claims;
    }

    public Map<String, Object> getExtendedClaims() {
        // A missing verified_claims or inner claims gives an empty map; a verified_claims that was
        // a JSON array is a List after convert, so this cast throws ClassCastException.
        var verifiedClaims = (Map<String, Object>) claims.getOrDefault("verified_claims", Collections.emptyMap());
        return (Map<String, Object>) verifiedClaims.getOrDefault("claims", Collections.emptyMap());
    }

    public Map<String, Object> getConsolidatedClaims() {
        // Extended claims override top-level ones of the same name: top-level name "A" with
        // verified_claims.claims.name "B" yields "B". The verified_claims entry itself stays in
        // the result.
        var result = new HashMap<>(claims);
        result.putAll(getExtendedClaims());

        return result;
    }

    public String getXFapiInteractionId() {
        return xFapiInteractionId;
    }
}
