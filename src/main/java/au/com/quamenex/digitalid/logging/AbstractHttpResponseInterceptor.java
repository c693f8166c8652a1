package au.com.quamenex.digitalid.logging;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.util.EntityUtils;

/**
 * Base of the response interceptors: renders a response as text for a log or an interaction
 * record.
 */
public abstract class AbstractHttpResponseInterceptor implements HttpResponseInterceptor {

  /**
   * Status line, headers, then the body. The body is buffered and the buffered copy set back on the
   * response, so the endpoint that reads it afterwards still gets all of it.
   */
  protected String buildMessage(HttpResponse response) throws IOException {
    StringBuilder message = new StringBuilder();
    message.append(response.getStatusLine()).append('\n');
    for (Header header : response.getAllHeaders()) {
      message.append(header.getName()).append(": ").append(header.getValue()).append('\n');
    }

    HttpEntity entity = response.getEntity();
    if (entity != null) {
      BufferedHttpEntity buffered = new BufferedHttpEntity(entity);
      response.setEntity(buffered);
      message.append('\n').append(EntityUtils.toString(buffered, "UTF-8"));
    }
    return message.toString();
  }
}
