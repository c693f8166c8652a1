/*
 * Holds endpoint URLs read from a nested JSON object by Gson, keyed by snake_case names. Each
 * getter returns its field unchanged, or null when the key was absent.
 */
package au.com.quamenex.digitalid.model;

import com.google.gson.annotations.SerializedName;

public class MtlsEndpointAliases {
    @SerializedName("token_endpoint")
    private String tokenEndpoint;
    @SerializedName("pushed_authorization_request_endpoint")
    private String pushedAuthorizationRequestEndpoint;
    @SerializedName("userinfo_endpoint")
    private String userinfoEndpoint;
    @SerializedName("backchannel_authentication_endpoint")
    private String backchannelAuthenticationEndpoint;

    /**
     * Gson creates instances through this constructor and then fills the fields directly.
     */
    public MtlsEndpointAliases() {
    }

    public String getTokenEndpoint() {
        return tokenEndpoint;
    }

    public String getPushedAuthorizationRequestEndpoint() {
        return pushedAuthorizationRequestEndpoint;
    }

    public String getUserinfoEndpoint() {
        return userinfoEndpoint;
    }

    public String getBackchannelAuthenticationEndpoint() {
        return backchannelAuthenticationEndpoint;
    }

}
