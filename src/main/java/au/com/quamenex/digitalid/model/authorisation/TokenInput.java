package au.com.quamenex.digitalid.model.authorisation;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped token endpoint response; only the tokens that the SDK reads are mapped.
 */
public class TokenInput {
    @SerializedName("id_token")
    private String idToken;

    @SerializedName("access_token")
    private String accessToken;

    public TokenInput() {
    }

    public String getIdToken() {
        return idToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
