package au.com.quamenex.digitalid.endpoints;

import au.com.quamenex.digitalid.RelyingPartyClientSdkException;
import au.com.quamenex.digitalid.config.SdkConfig;
import au.com.quamenex.digitalid.model.IssuerMetadata;
import au.com.quamenex.digitalid.model.Participant;
import au.com.quamenex.digitalid.model.authorisation.AuthorisationServer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds an authorisation server in the participants registry and reads its discovery document.
 * Every endpoint looks both up again on each call.
 */
public class ParticipantsEndpoint {

  private static final Logger log = LoggerFactory.getLogger(ParticipantsEndpoint.class);

  /**
   * Certifications carry ISO dates (yyyy-MM-dd), which Gson cannot read into LocalDate by itself.
   */
  private static final Gson gson = new GsonBuilder()
      .registerTypeAdapter(LocalDate.class,
          (JsonDeserializer<LocalDate>) (json, type, context) -> LocalDate.parse(json.getAsString()))
      .create();

  private final CloseableHttpClient client;
  private final SdkConfig sdkConfig;

  public ParticipantsEndpoint(final CloseableHttpClient client, final SdkConfig sdkConfig) {
    this.client = client;
    this.sdkConfig = sdkConfig;
  }

  /**
   * Searches every participant's authorisation servers for the id, ignoring case.
   */
  public AuthorisationServer getAuthServerDetails(final UUID authorisationServerId)
      throws RelyingPartyClientSdkException {

    final String participantsJson = get(sdkConfig.getRegistryParticipantsUri().toString(), authorisationServerId.toString());
    final List<Participant> participants;
    try {
      participants = gson.fromJson(participantsJson, new TypeToken<List<Participant>>() {}.getType());
    } catch (final JsonParseException | DateTimeException e) {
      throw new RelyingPartyClientSdkException("Failed to read participants while looking up authorisation server "
          + authorisationServerId, e);
    }

    return participants.stream()
        .filter(participant -> participant.getAuthorisationServers() != null)
        .flatMap(participant -> participant.getAuthorisationServers().stream())
        .filter(server -> authorisationServerId.toString().equalsIgnoreCase(server.getAuthorisationServerId()))
        .findFirst()
        .orElseThrow(() -> new RelyingPartyClientSdkException("Authorisation server " + authorisationServerId
            + " not found in participants"));
  }

  public IssuerMetadata getIssuerMetadata(final AuthorisationServer authServer) throws RelyingPartyClientSdkException {
    final String authorisationServerId = authServer.getAuthorisationServerId();
    final String discoveryJson = get(authServer.getOpenIDDiscoveryDocument(), authorisationServerId);
    try {
      return gson.fromJson(discoveryJson, IssuerMetadata.class);
    } catch (final JsonParseException e) {
      throw new RelyingPartyClientSdkException("Failed to read discovery document of authorisation server "
          + authorisationServerId, e);
    }
  }

  private String get(final String uri, final String authorisationServerId) {
    log.debug("Fetching {} for authorisation server {}", uri, authorisationServerId);
    final HttpGet httpGet = new HttpGet(uri);
    httpGet.setHeader("accept", "application/json");

    try (final CloseableHttpResponse response = client.execute(httpGet)) {
      final String body = EntityUtils.toString(response.getEntity(), "UTF-8");
      final int statusCode = response.getStatusLine().getStatusCode();
      if (statusCode < 200 || statusCode >= 300) {
        throw new RelyingPartyClientSdkException("Call to " + uri + " for authorisation server "
            + authorisationServerId + " failed with code: " + statusCode);
      }
      return body;
    } catch (final IOException ioException) {
      throw new RelyingPartyClientSdkException("Failed to call " + uri + " for authorisation server "
          + authorisationServerId, ioException);
    }
  }
}
