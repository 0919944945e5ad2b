package blackboard.platform.security;

import java.io.Serializable;

/**
 * A named permission. An entitlement is identified by its uid, for example
 * "system.user.DELETE" or "course.content.MODIFY"; two entitlements with the same uid are equal.
 * Whether a user holds it is answered by {@link AccessManagerService}.
 */
public class Entitlement implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final String _uid;

  /**
   * @param uid the entitlement's unique identifier
   */
  public Entitlement(String uid)
  {
    _uid = uid;
  }

  /**
   * @return the entitlement's unique identifier
   */
  public String getEntitlementUid()
  {
    return _uid;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    // Because instanceof is used, a subclass instance equals a plain Entitlement with the same
    // uid.
    if (!(obj instanceof Entitlement))
    {
      return false;
    }
    String other = ((Entitlement) obj)._uid;
    // Null uids are allowed, and two entitlements with null uids are equal.
    return _uid == null ? other == null : _uid.equals(other);
  }

  @Override
  public int hashCode()
  {
    // Kept in step with equals: equal uids hash alike, and a null uid hashes to 0.
    return _uid == null ? 0 : _uid.hashCode();
  }

  @Override
  public String toString()
  {
    // Null when the uid is null.
    return _uid;
  }
}
