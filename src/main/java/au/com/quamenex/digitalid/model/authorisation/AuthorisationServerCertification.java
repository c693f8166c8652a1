/*
 * Holds one certification record for an authorisation server, bound by Gson to capitalised JSON
 * member names. Every field is final and set once by the constructor, and values are read back
 * through plain getters. The start and expiration dates are LocalDate values and carry no time or
 * zone. The class does not override equals or hashCode, so two records with identical contents are
 * still distinct objects, unlike AuthorisationServer, which compares ids.
 */
package au.com.quamenex.digitalid.model.authorisation;

import com.google.gson.annotations.SerializedName;

import java.time.LocalDate;

public class AuthorisationServerCertification {
    /**
     * A calendar date only, with no time of day or zone.
     */
    @SerializedName("CertificationStartDate")
    private final LocalDate certificationStartDate;

    /**
     * Also a date only; nothing here compares it with the start date or with today.
     */
    @SerializedName("CertificationExpirationDate")
    private final LocalDate certificationExpirationDate;

    @SerializedName("CertificationId")
    private final String certificationId;

    @SerializedName("AuthorisationServerId")
    private final String authorisationServerId;

    @SerializedName("Status")
    private final String status;

    @SerializedName("ProfileVariant")
    private final String profileVariant;

    @SerializedName("ProfileType")
    private final String profileType;

    @SerializedName("ProfileVersion")
    private final String profileVersion;

    @SerializedName("CertificationURI")
    private final String certificationURI;

    /**
     * Assigns all nine fields as given with no checks, so null or out-of-order dates are kept
     * unchanged.
     */
    public AuthorisationServerCertification(
            LocalDate certificationStartDate,
            LocalDate certificationExpirationDate,
            String certificationId,
            String authorisationServerId,
            String status,
            String profileVariant,
            String profileType,
            String profileVersion,
            String certificationURI
    ) {
        this.certificationStartDate = certificationStartDate;
        this.certificationExpirationDate = certificationExpirationDate;
        this.certificationId = certificationId;
        this.authorisationServerId = authorisationServerId;
        this.status = status;
        this.profileVariant = profileVariant;
        this.profileType = profileType;
        this.profileVersion = profileVersion;
        this.certificationURI = certificationURI;
    }

    public LocalDate getCertificationStartDate() {
        return certificationStartDate;
    }

    public LocalDate getCertificationExpirationDate() {
        return certificationExpirationDate;
    }

    public String getCertificationId() {
        return certificationId;
    }

    public String getAuthorisationServerId() {
        return authorisationServerId;
    }

    public String getStatus() {
        return status;
    }

    public String getProfileVariant() {
        return profileVariant;
    }

    public String getProfileType() {
        return profileType;
    }

    public String getProfileVersion() {
        return profileVersion;
    }

    public String getCertificationURI() {
        return certificationURI;
    }
}
