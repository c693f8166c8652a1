/*
 * Writes a text form of each incoming response to the class's debug log, with no other effect.
 */
package au.com.quamenex.digitalid.logging;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingResponseInterceptor extends AbstractHttpResponseInterceptor {

  private static final Logger log = LoggerFactory.getLogger(LoggingResponseInterceptor.class);

  @Override
  public void process(HttpResponse response, HttpContext context) throws IOException {
    // Checking the level first avoids building the response text when it would be thrown away.
    if (log.isDebugEnabled()) {
      log.debug(buildMessage(response));
    }
  }

}
