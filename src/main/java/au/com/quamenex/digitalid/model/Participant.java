/*
 * Describes one organisation read from PascalCase JSON by Gson, including address and registration
 * text fields. It also carries lists of AuthorisationServer, OrgDomainClaim and
 * OrgDomainRoleClaim. Identity rests only on organisationId: equals and hashCode ignore every
 * other field. The only setter replaces the authorisation server list.
 */
package au.com.quamenex.digitalid.model;

import au.com.quamenex.digitalid.model.authorisation.AuthorisationServer;
import au.com.quamenex.digitalid.model.org.OrgDomainClaim;
import au.com.quamenex.digitalid.model.org.OrgDomainRoleClaim;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Participant {

  @SerializedName("OrganisationId")
  private String organisationId;

  @SerializedName("Status")
  private String status;

  @SerializedName("OrganisationName")
  private String organisationName;

  @SerializedName("CreatedOn")
  private String createdOn;

  @SerializedName("LegalEntityName")
  private String legalEntityName;

  @SerializedName("CountryOfRegistration")
  private String countryOfRegistration;

  @SerializedName("CompanyRegister")
  private String companyRegister;

  @SerializedName("RegistrationNumber")
  private String registrationNumber;

  @SerializedName("RegistrationId")
  private String registrationId;

  @SerializedName("RegisteredName")
  private String registeredName;

  @SerializedName("AddressLine1")
  private String addressLine1;

  @SerializedName("AddressLine2")
  private String addressLine2;

  @SerializedName("City")
  private String city;

  @SerializedName("Postcode")
  private String postcode;

  @SerializedName("Country")
  private String country;

  @SerializedName("ParentOrganisationReference")
  private String parentOrganisationReference;

  /**
   * The list starts empty and mutable, so an object built with the no-argument constructor returns
   * an empty list rather than null.
   */
  @SerializedName("AuthorisationServers")
  private List<AuthorisationServer> authorisationServers = new ArrayList<>();

  /**
   * Starts as an empty ArrayList for the same reason as the authorisation servers.
   */
  @SerializedName("OrgDomainClaims")
  private List<OrgDomainClaim> orgDomainClaims = new ArrayList<>();

  /**
   * Also starts as an empty ArrayList, so an object made with the no-argument constructor never
   * begins with a null list.
   */
  @SerializedName("OrgDomainRoleClaims")
  private List<OrgDomainRoleClaim> orgDomainRoleClaims = new ArrayList<>();

  /**
   * Gson uses this constructor, which keeps the empty list defaults unless the JSON supplies the
   * keys.
   */
  public Participant() {
  }

  /**
   * All args constructor
   */
  public Participant(String organisationId, String status, String organisationName, String createdOn, String legalEntityName, String countryOfRegistration, String companyRegister, String registrationNumber, String registrationId, String registeredName, String addressLine1, String addressLine2, String city, String postcode, String country, String parentOrganisationReference, List<AuthorisationServer> authorisationServers, List<OrgDomainClaim> orgDomainClaims, List<OrgDomainRoleClaim> orgDomainRoleClaims) {
    this.organisationId = organisationId;
    this.status = status;
    this.organisationName = organisationName;
    this.createdOn = createdOn;
    this.legalEntityName = legalEntityName;
    this.countryOfRegistration = countryOfRegistration;
    this.companyRegister = companyRegister;
    this.registrationNumber = registrationNumber;
    this.registrationId = registrationId;
    this.registeredName = registeredName;
    this.addressLine1 = addressLine1;
    this.addressLine2 = addressLine2;
    this.city = city;
    this.postcode = postcode;
    this.country = country;
    this.parentOrganisationReference = parentOrganisationReference;
    // The three lists are stored as the very references passed in; a null argument leaves the
    // field null.
    this.authorisationServers = authorisationServers;
    this.orgDomainClaims = orgDomainClaims;
    this.orgDomainRoleClaims = orgDomainRoleClaims;
  }

  public String getOrganisationId() {
    return organisationId;
  }

  public String getStatus() {
    return status;
  }

  public String getOrganisationName() {
    return organisationName;
  }

  public String getCreatedOn() {
    return createdOn;
  }

  public String getLegalEntityName() {
    return legalEntityName;
  }

  public String getCountryOfRegistration() {
    return countryOfRegistration;
  }

  public String getCompanyRegister() {
    return companyRegister;
  }

  public String getRegistrationNumber() {
    return registrationNumber;
  }

  public String getRegistrationId() {
    return registrationId;
  }

  public String getRegisteredName() {
    return registeredName;
  }

  public String getAddressLine1() {
    return addressLine1;
  }

  public String getAddressLine2() {
    return addressLine2;
  }

  public String getCity() {
    return city;
  }

  public String getPostcode() {
    return postcode;
  }

  public String getCountry() {
    return country;
  }

  public String getParentOrganisationReference() {
    return parentOrganisationReference;
  }

  /**
   * Returns the stored list itself, so changes a caller makes to it show up in this Participant.
   */
  public List<AuthorisationServer> getAuthorisationServers() {
    return authorisationServers;
  }

  public List<OrgDomainClaim> getOrgDomainClaims() {
    return orgDomainClaims;
  }

  public List<OrgDomainRoleClaim> getOrgDomainRoleClaims() {
    return orgDomainRoleClaims;
  }

  /**
   * Replaces the whole list reference rather than merging into it, and accepts null.
   */
  public void setAuthorisationServers(List<AuthorisationServer> authorisationServers) {
    this.authorisationServers = authorisationServers;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing classes exactly means a subclass instance never equals a Participant.
    if ((o == null) || (getClass() != o.getClass())) {
      return false;
    }
    Participant that = (Participant) o;
    // Two objects with ids "A" and "A" are equal even when their names differ. Two objects with
    // null ids are also equal.
    return Objects.equals(this.organisationId, that.organisationId);
  }

  @Override
  public int hashCode() {
    // Hashes only organisationId, matching equals, so hash-based sets keep one Participant per id.
    return Objects.hash(this.organisationId);
  }

  @Override
  public String toString() {
    // Shows only the id and the name; for example Participant{organisationId='1',
    // organisationName='null'} when the name is null.
    return "Participant{" +
        "organisationId='" + organisationId + '\'' +
        ", organisationName='" + organisationName + '\'' +
        '}';
  }
}
