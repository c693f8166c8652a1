package au.com.quamenex.digitalid.logging;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;
import org.apache.http.util.EntityUtils;

/**
 * Base of the request interceptors: renders a request as text for a log or an interaction record.
 */
public abstract class AbstractHttpRequestInterceptor implements HttpRequestInterceptor {

  /**
   * Method and full URI, the headers, then the body if there is one. A body that can be read only
   * once is buffered and set back on the request, so it is still sent.
   */
  protected String buildMessage(HttpRequest request, HttpContext context) throws IOException {
    String uri = request.getRequestLine().getUri();
    // By the time interceptors run, the client has cut the request line down to the path.
    HttpHost target = (HttpHost) context.getAttribute(HttpCoreContext.HTTP_TARGET_HOST);
    if (uri.startsWith("/") && target != null) {
      uri = target.toURI() + uri;
    }

    StringBuilder message = new StringBuilder();
    message.append(request.getRequestLine().getMethod()).append(' ').append(uri).append('\n');
    for (Header header : request.getAllHeaders()) {
      message.append(header.getName()).append(": ").append(header.getValue()).append('\n');
    }

    if (request instanceof HttpEntityEnclosingRequest) {
      HttpEntityEnclosingRequest enclosingRequest = (HttpEntityEnclosingRequest) request;
      HttpEntity entity = enclosingRequest.getEntity();
      if (entity != null) {
        if (!entity.isRepeatable()) {
          entity = new BufferedHttpEntity(entity);
          enclosingRequest.setEntity(entity);
        }
        message.append('\n').append(EntityUtils.toString(entity, "UTF-8"));
      }
    }
    return message.toString();
  }
}
