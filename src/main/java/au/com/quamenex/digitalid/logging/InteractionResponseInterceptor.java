/*
 * Turns each incoming response into a "Resp" Interaction and hands it to InteractionRecorder. The
 * recorder discards it unless the current thread enabled recording.
 */
package au.com.quamenex.digitalid.logging;

import java.io.IOException;
import java.time.Instant;

import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;

public class InteractionResponseInterceptor extends AbstractHttpResponseInterceptor {

  private static final String ACTION_TYPE = "SDK Get Response";
  private static final String LOG_TYPE = "Response";
  private static final String RESPONSE = "Resp";

  @Override
  public void process(HttpResponse response, HttpContext context) throws IOException {
    // Unlike the request side, the message is built from the response alone; the context is not
    // used.
    String message = buildMessage(response);
    Interaction interaction = new Interaction(ACTION_TYPE, RESPONSE, LOG_TYPE, Instant.now(), message);
    InteractionRecorder.getInstance().recordInteraction(interaction);
  }

}
