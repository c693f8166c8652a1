/*
 * Turns each outgoing request into a "Req" Interaction and passes it to the thread's
 * InteractionRecorder. The recorder keeps it only when the current thread has enabled recording.
 */
package au.com.quamenex.digitalid.logging;

import java.io.IOException;
import java.time.Instant;

import org.apache.http.HttpRequest;
import org.apache.http.protocol.HttpContext;

public class InteractionRequestInterceptor extends AbstractHttpRequestInterceptor {

  private static final String ACTION_TYPE = "SDK Send Request";
  private static final String LOG_TYPE = "PARAM";
  private static final String REQUEST = "Req";

  @Override
  public void process(HttpRequest request, HttpContext context) throws IOException {
    // The text comes from the inherited buildMessage, using both the request and the context.
    String message = buildMessage(request, context);
    // The timestamp is taken when the request passes through this interceptor, not when it is
    // built.
    Interaction interaction = new Interaction(ACTION_TYPE, REQUEST, LOG_TYPE, Instant.now(), message);
    InteractionRecorder.getInstance().recordInteraction(interaction);
  }

}
