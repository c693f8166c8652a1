/*
 * Holds one authorisation server record, bound by Gson to capitalised JSON member names. The
 * constructor sets every field, and setAuthorisationServerCertifications is the only method that
 * changes one afterwards. Equality and hashing use only authorisationServerId. Two records with
 * the same id but different names or lists are therefore equal, and they collapse to one entry in
 * a HashSet or among HashMap keys.
 */
package au.com.quamenex.digitalid.model.authorisation;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Objects;

public class AuthorisationServer {
    /**
     * The only field that equals, hashCode and identity in collections depend on.
     */
    @SerializedName("AuthorisationServerId")
    private String authorisationServerId;

    @SerializedName("ApiResources")
    private List<ApiResource> apiResources;

    /**
     * The only field with a setter, so it can be replaced after construction.
     */
    @SerializedName("AuthorisationServerCertifications")
    private List<AuthorisationServerCertification> authorisationServerCertifications;

    @SerializedName("CustomerFriendlyDescription")
    private String customerFriendlyDescription;

    @SerializedName("CustomerFriendlyLogoUri")
    private String customerFriendlyLogoUri;

    @SerializedName("CustomerFriendlyName")
    private String customerFriendlyName;

    @SerializedName("DeveloperPortalUri")
    private String developerPortalUri;

    @SerializedName("TermsOfServiceUri")
    private String termsOfServiceUri;

    @SerializedName("OpenIDDiscoveryDocument")
    private String openIDDiscoveryDocument;

    @SerializedName("Issuer")
    private String issuer;

    @SerializedName("PayloadSigningCertLocationUri")
    private String payloadSigningCertLocationUri;

    @SerializedName("ParentAuthorisationServerId")
    private String parentAuthorisationServerId;

    /**
     * Lists are stored as passed, without copying, so later changes to a caller's list show
     * through the getters.
     */
    public AuthorisationServer(
            String authorisationServerId,
            List<ApiResource> apiResources,
            List<AuthorisationServerCertification> authorisationServerCertifications,
            String customerFriendlyDescription,
            String customerFriendlyLogoUri,
            String customerFriendlyName,
            String developerPortalUri,
            String termsOfServiceUri,
            String openIDDiscoveryDocument,
            String issuer,
            String payloadSigningCertLocationUri,
            String parentAuthorisationServerId
    ) {
        this.authorisationServerId = authorisationServerId;
        this.apiResources = apiResources;
        this.authorisationServerCertifications = authorisationServerCertifications;
        this.customerFriendlyDescription = customerFriendlyDescription;
        this.customerFriendlyLogoUri = customerFriendlyLogoUri;
        this.customerFriendlyName = customerFriendlyName;
        this.developerPortalUri = developerPortalUri;
        this.termsOfServiceUri = termsOfServiceUri;
        this.openIDDiscoveryDocument = openIDDiscoveryDocument;
        this.issuer = issuer;
        this.payloadSigningCertLocationUri = payloadSigningCertLocationUri;
        this.parentAuthorisationServerId = parentAuthorisationServerId;
    }

    public String getAuthorisationServerId() {
        return authorisationServerId;
    }

    public List<ApiResource> getApiResources() {
        return apiResources;
    }

    public List<AuthorisationServerCertification> getAuthorisationServerCertifications() {
        return authorisationServerCertifications;
    }

    public String getCustomerFriendlyDescription() {
        return customerFriendlyDescription;
    }

    public String getCustomerFriendlyLogoUri() {
        return customerFriendlyLogoUri;
    }

    public String getCustomerFriendlyName() {
        return customerFriendlyName;
    }

    public String getDeveloperPortalUri() {
        return developerPortalUri;
    }

    public String getTermsOfServiceUri() {
        return termsOfServiceUri;
    }

    public String getOpenIDDiscoveryDocument() {
        return openIDDiscoveryDocument;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getPayloadSigningCertLocationUri() {
        return payloadSigningCertLocationUri;
    }

    public String getParentAuthorisationServerId() {
        return parentAuthorisationServerId;
    }

    /**
     * Replaces the whole list reference. Because equals and hashCode ignore this field, an
     * instance already used as a hash key can still be found after the call.
     */
    public void setAuthorisationServerCertifications(List<AuthorisationServerCertification> authorisationServerCertifications) {
        this.authorisationServerCertifications = authorisationServerCertifications;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means an instance of a subclass never equals a base instance, even
        // with the same id.
        if (o == null || getClass() != o.getClass()) return false;
        AuthorisationServer that = (AuthorisationServer) o;
        // Objects.equals makes two records with null ids equal to each other.
        return Objects.equals(authorisationServerId, that.authorisationServerId);
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, keeping the two consistent, including
        // for a null id.
        return Objects.hash(authorisationServerId);
    }

    @Override
    public String toString() {
        // Only the id and customer-friendly name are printed; lists, URIs and the issuer are left
        // out.
        return "AuthorisationServer{" +
                "authorisationServerId='" + authorisationServerId + '\'' +
                ", customerFriendlyName='" + customerFriendlyName + '\'' +
                '}';
    }
}
