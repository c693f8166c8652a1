package au.com.quamenex.digitalid.incubating.ciba;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One rich authorisation request object: a type and the fields that type defines.
 */
public class AuthorisationDetails {

  private final String type;
  private final Map<String, Object> fields;

  /**
   * @param fields the object's other members, keyed by their JSON names
   */
  public AuthorisationDetails(String type, Map<String, Object> fields) {
    this.type = type;
    this.fields = fields == null ? Map.of() : Map.copyOf(fields);
  }

  /**
   * The JSON object sent in the authorization_details claim.
   */
  public Map<String, Object> toMap() {
    Map<String, Object> map = new LinkedHashMap<>();
    map.put("type", type);
    map.putAll(fields);
    return map;
  }
}
