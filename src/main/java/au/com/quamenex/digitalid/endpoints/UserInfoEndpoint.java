/*
 * Calls an authorisation server's userinfo endpoint with a bearer access token and returns the
 * response body as a JSON object. The endpoint URL is resolved on each call from the mTLS aliases
 * in the issuer metadata, which ParticipantsEndpoint supplies. Each call creates its own
 * interaction id.
 */
package au.com.quamenex.digitalid.endpoints;

import au.com.quamenex.digitalid.RelyingPartyClientSdkException;
import au.com.quamenex.digitalid.fapi.FapiInteractionId;
import au.com.quamenex.digitalid.model.IssuerMetadata;
import au.com.quamenex.digitalid.model.MtlsEndpointAliases;
import au.com.quamenex.digitalid.model.authorisation.AuthorisationServer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserInfoEndpoint {

  private static final Logger log = LoggerFactory.getLogger(UserInfoEndpoint.class);

  private final CloseableHttpClient client;
  private final ParticipantsEndpoint participantsEndpoint;

  public UserInfoEndpoint(final CloseableHttpClient client,
      final ParticipantsEndpoint participantsEndpoint) {
    this.client = client;
    this.participantsEndpoint = participantsEndpoint;
  }

  /**
   * RetrieveTokenEndpoint calls this only when auto compliance verification is on. That caller
   * ignores the returned object.
   */
  public JsonObject callUserInfo(final UUID authorisationServerId, final String accessToken)
      throws RelyingPartyClientSdkException {

    // new interaction id for this call
    final String xFapiInteractionId = FapiInteractionId.generateXFapiInteractionId();
    log.info("Making call to user info endpoint, x-fapi-interaction-id: {}", xFapiInteractionId);

    // These lookups run outside the try block, so any exception they raise propagates unchanged.
    final AuthorisationServer authServer = participantsEndpoint.getAuthServerDetails(authorisationServerId);
    final IssuerMetadata issuerMetadata = participantsEndpoint.getIssuerMetadata(authServer);
    final MtlsEndpointAliases mtlsEndpointAliases = issuerMetadata.getMtlsEndpointAliases();
    final String userInfoEndpoint = mtlsEndpointAliases.getUserinfoEndpoint();

    final HttpGet httpGet = new HttpGet(userInfoEndpoint);
    httpGet.setHeader("Authorization", "Bearer " + accessToken);
    httpGet.setHeader("x-fapi-interaction-id", xFapiInteractionId);

    try (final CloseableHttpResponse response = client.execute(httpGet)) {

      final HttpEntity entity = response.getEntity();

      // On failure the body is never read, and the message holds only the status code, without the
      // interaction id.
      if (!isSuccess(response)) {
        throw new RelyingPartyClientSdkException("Call to user info endpoint failed with code: " +
            response.getStatusLine().getStatusCode());
      }

      // A body that is valid JSON but not an object makes getAsJsonObject throw an unchecked
      // exception, which is not wrapped here.
      return JsonParser.parseString(EntityUtils.toString(entity, "UTF-8")).getAsJsonObject();

    } catch (final IOException ioException) {
      throw new RelyingPartyClientSdkException("Failed to read body from response while connecting to " +
          userInfoEndpoint, ioException);
    }
  }

  /**
   * Same 2xx range as in RetrieveTokenEndpoint: 299 passes and 300 fails.
   */
  private boolean isSuccess(final HttpResponse response) {
    final StatusLine statusLine = response.getStatusLine();
    return (statusLine.getStatusCode() >= 200 && statusLine.getStatusCode() < 300);
  }
}
