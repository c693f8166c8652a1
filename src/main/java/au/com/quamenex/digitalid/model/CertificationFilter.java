package au.com.quamenex.digitalid.model;

/**
 * Immutable pair of a profile variant and a profile type; toString shows both values in quotes.
 */
public class CertificationFilter {

  private final String profileVariant;
  private final String profileType;

  public CertificationFilter(String profileVariant, String profileType) {
    this.profileVariant = profileVariant;
    this.profileType = profileType;
  }

  public String getProfileVariant() {
    return profileVariant;
  }

  public String getProfileType() {
    return profileType;
  }

  @Override
  public String toString() {
    // Example: new CertificationFilter("a", null) prints CertificationFilter{profileVariant='a',
    // profileType='null'}.
    return "CertificationFilter{" +
        "profileVariant='" + profileVariant + '\'' +
        ", profileType='" + profileType + '\'' +
        '}';
  }

}
