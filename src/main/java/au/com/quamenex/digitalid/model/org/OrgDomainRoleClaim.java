package au.com.quamenex.digitalid.model.org;

/**
 * A domain role claim of a participant in the registry; the SDK reads none of its fields.
 */
public class OrgDomainRoleClaim {
}
