package au.com.quamenex.digitalid.model.authorisation;

/**
 * An API resource of an authorisation server in the registry; the SDK reads none of its fields.
 */
public class ApiResource {
}
