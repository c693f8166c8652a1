package au.com.quamenex.digitalid.util;

/**
 * The purpose is shown to the person by the provider, so it is kept short and free of markup and
 * quoting characters.
 */
public final class PurposeValidator {

  private static final int MIN_LENGTH = 3;
  private static final int MAX_LENGTH = 300;
  private static final String FORBIDDEN_CHARACTERS = "<>(){}'\"\\";

  private PurposeValidator() {}

  public static boolean isValidPurpose(String purpose) {
    if (purpose == null || purpose.length() < MIN_LENGTH || purpose.length() > MAX_LENGTH) {
      return false;
    }
    return purpose.chars().noneMatch(c -> FORBIDDEN_CHARACTERS.indexOf(c) >= 0);
  }
}
