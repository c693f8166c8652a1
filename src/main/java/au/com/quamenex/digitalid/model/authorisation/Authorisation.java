/*
 * A Gson-bound pair of a status and a member state, read from the JSON members Status and
 * MemberState; both fields are final and read only through getters.
 */
package au.com.quamenex.digitalid.model.authorisation;

import com.google.gson.annotations.SerializedName;

public class Authorisation {
    @SerializedName("Status")
    private final String status;

    @SerializedName("MemberState")
    private final String memberState;

    public Authorisation(
            String status,
            String memberState
    ) {
        this.status = status;
        this.memberState = memberState;
    }

    public String getStatus() {
        return status;
    }

    public String getMemberState() {
        return memberState;
    }
}
