/*
 * Holds issuer metadata read from snake_case JSON by Gson; each SerializedName maps a JSON key to
 * a field. Gson fills the fields directly, and no setters exist. Most getters return null for keys
 * missing from the JSON. The two backchannel list getters and the user-code flag substitute empty
 * or false defaults instead.
 */
package au.com.quamenex.digitalid.model;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public class IssuerMetadata {
    @SerializedName("issuer")
    private String issuer;
    @SerializedName("jwks_uri")
    private String jwksUri;
    @SerializedName("id_token_signing_alg_values_supported")
    private List<String> idTokenSigningAlgValuesSupported;
    /**
     * The nested object maps to MtlsEndpointAliases and stays null when the key is absent.
     */
    @SerializedName("mtls_endpoint_aliases")
    private MtlsEndpointAliases mtlsEndpointAliases;
    @SerializedName("authorization_endpoint")
    private String authorizationEndpoint;
    @SerializedName("backchannel_token_delivery_modes_supported")
    private List<String> backchannelTokenDeliveryModesSupported;
    @SerializedName("backchannel_authentication_request_signing_alg_values_supported")
    private List<String> backchannelAuthenticationRequestSigningAlgValuesSupported;
    @SerializedName("backchannel_user_code_parameter_supported")
    private Boolean backchannelUserCodeParameterSupported;

    /**
     * Gson builds the object through this no-argument constructor and then sets the fields from
     * the JSON.
     */
    public IssuerMetadata() {
    }

    public String getIssuer() {
        return issuer;
    }

    public String getJwksUri() {
        return jwksUri;
    }

    public List<String> getIdTokenSigningAlgValuesSupported() {
        return idTokenSigningAlgValuesSupported;
    }

    public MtlsEndpointAliases getMtlsEndpointAliases() {
        return mtlsEndpointAliases;
    }

    public String getAuthorizationEndpoint() {
        return authorizationEndpoint;
    }

    public List<String> getBackchannelTokenDeliveryModesSupported() {
        // A missing key gives Collections.emptyList(), which is immutable. Callers can iterate it
        // without a null check but cannot add to it.
        return backchannelTokenDeliveryModesSupported != null ? backchannelTokenDeliveryModesSupported : Collections.emptyList();
    }

    public List<String> getBackchannelAuthenticationRequestSigningAlgValuesSupported() {
        // Same rule as the delivery modes: null becomes an immutable empty list.
        return backchannelAuthenticationRequestSigningAlgValuesSupported != null ? backchannelAuthenticationRequestSigningAlgValuesSupported : Collections.emptyList();
    }

    public Boolean isBackchannelUserCodeParameterSupported() {
        // A missing key reads as false, so callers can unbox the result without a null check.
        return backchannelUserCodeParameterSupported != null ? backchannelUserCodeParameterSupported : false;
    }
}
