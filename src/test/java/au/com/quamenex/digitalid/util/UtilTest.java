package au.com.quamenex.digitalid.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.com.quamenex.digitalid.RelyingPartyClientSdkException;
import au.com.quamenex.digitalid.StandInSdk;

import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class UtilTest {

  @Test
  void txnIsAddedToTheEssentialClaimsUnlessAlreadyAskedFor() {
    Set<String> essential = Set.of("email");

    assertEquals(Set.of("email", "txn"), ClaimsRequestBuilder.ensureMandatoryClaimsPresent(essential, null));
    assertEquals(Set.of("email"), essential);
    assertEquals(Set.of("txn"), ClaimsRequestBuilder.ensureMandatoryClaimsPresent(null, Set.of()));
    assertEquals(Set.of("email"), ClaimsRequestBuilder.ensureMandatoryClaimsPresent(essential, Set.of("txn")));
  }

  @Test
  void claimsRequestMarksEssentialClaimsAndPrefersEssentialForClaimsInBoth() {
    assertEquals(Map.of("id_token", Map.of(
            "email", Map.of("essential", true),
            "over18", Map.of("essential", false),
            "name", Map.of("essential", true))),
        ClaimsRequestBuilder.generateClaimsRequest(Set.of("email", "name"), Set.of("over18", "name")));
  }

  @Test
  void purposeIsThreeToThreeHundredCharactersWithoutMarkupOrQuotes() {
    assertFalse(PurposeValidator.isValidPurpose(null));
    assertFalse(PurposeValidator.isValidPurpose("ab"));
    assertTrue(PurposeValidator.isValidPurpose("abc"));
    assertTrue(PurposeValidator.isValidPurpose("a".repeat(300)));
    assertFalse(PurposeValidator.isValidPurpose("a".repeat(301)));
    for (char forbidden : "<>(){}'\"\\".toCharArray()) {
      assertFalse(PurposeValidator.isValidPurpose("Confirm " + forbidden + " age"), String.valueOf(forbidden));
    }
  }

  @Test
  void onlyAnRsaPkcs8PemLoads() throws Exception {
    assertEquals(StandInSdk.TEST_KEY.toRSAPrivateKey(), CryptoLoader.loadPrivateKey(StandInSdk.PEM));

    var ec = KeyPairGenerator.getInstance("EC");
    String ecPem = "-----BEGIN PRIVATE KEY-----\n" + Base64.getEncoder().encodeToString(ec.generateKeyPair().getPrivate().getEncoded())
        + "\n-----END PRIVATE KEY-----";
    for (String notAnRsaKey : new String[] {"not a key", "-----BEGIN PRIVATE KEY-----\n@@@\n-----END PRIVATE KEY-----", ecPem}) {
      assertThrows(RelyingPartyClientSdkException.class, () -> CryptoLoader.loadPrivateKey(notAnRsaKey), notAnRsaKey);
    }
  }
}
