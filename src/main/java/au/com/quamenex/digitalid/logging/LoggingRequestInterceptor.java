/*
 * Writes a text form of each outgoing request to the class's debug log and does nothing else.
 */
package au.com.quamenex.digitalid.logging;

import java.io.IOException;

import org.apache.http.HttpRequest;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingRequestInterceptor extends AbstractHttpRequestInterceptor {

  private static final Logger log = LoggerFactory.getLogger(LoggingRequestInterceptor.class);

  @Override
  public void process(HttpRequest request, HttpContext context) throws IOException {
    // The guard skips building the message text when debug logging is off.
    if (log.isDebugEnabled()) {
      log.debug(buildMessage(request, context));
    }
  }

}
