package au.com.quamenex.digitalid.fapi;

import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The x-fapi-interaction-id sent with each request, and the check that the server echoed it back.
 */
public final class FapiInteractionId {

  private static final Logger log = LoggerFactory.getLogger(FapiInteractionId.class);
  private static final String HEADER = "x-fapi-interaction-id";

  private FapiInteractionId() {}

  public static String generateXFapiInteractionId() {
    return UUID.randomUUID().toString();
  }

  /**
   * Only logs: a missing or different echo is worth a warning for tracing, but never fails the
   * call.
   */
  public static void logXFapiInteractionIdMatches(UUID authorisationServerId, String operation,
      String xFapiInteractionId, HttpResponse response) {
    Header header = response.getFirstHeader(HEADER);
    String received = header == null ? null : header.getValue();
    if (xFapiInteractionId != null && xFapiInteractionId.equals(received)) {
      log.debug("{} matches for {} to auth server {}: {}", HEADER, operation, authorisationServerId, received);
    } else {
      log.warn("{} returned for {} to auth server {} does not match the one sent, sent: {}, received: {}",
          HEADER, operation, authorisationServerId, xFapiInteractionId, received);
    }
  }
}
