package au.com.quamenex.digitalid.cache;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory response bodies by URI, shared across threads; entries live as long as the cache.
 */
public class HttpResponseCache {

  private final Map<String, String> bodies = new ConcurrentHashMap<>();

  public Optional<String> get(String uri) {
    return Optional.ofNullable(bodies.get(uri));
  }

  public void put(String uri, String body) {
    bodies.put(uri, body);
  }
}
