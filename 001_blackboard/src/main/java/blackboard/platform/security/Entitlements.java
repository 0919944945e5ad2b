package blackboard.platform.security;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A set of entitlements, such as the entitlements granted to a role.
 */
public class Entitlements implements Iterable<Entitlement>, Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * Insertion order is kept, and a second entitlement with the same uid is dropped.
   */
  private final Set<Entitlement> _entitlements = new LinkedHashSet<>();

  public Entitlements()
  {
  }

  public Entitlements(Collection<Entitlement> entitlements)
  {
    // A null collection throws NullPointerException.
    _entitlements.addAll(entitlements);
  }

  /**
   * Adds an entitlement to the set.
   */
  public void add(Entitlement entitlement)
  {
    _entitlements.add(entitlement);
  }

  /**
   * @return true when the set contains the entitlement (compared by uid)
   */
  public boolean has(Entitlement entitlement)
  {
    return _entitlements.contains(entitlement);
  }

  /**
   * @return true when the set contains an entitlement with the given uid
   */
  public boolean has(String entitlementUid)
  {
    // A throwaway Entitlement lets the lookup go through the uid-based equals and hashCode.
    return has(new Entitlement(entitlementUid));
  }

  /**
   * @return the number of entitlements
   */
  public int size()
  {
    return _entitlements.size();
  }

  /**
   * @return an unmodifiable view of the entitlements
   */
  public Set<Entitlement> getEntitlements()
  {
    return Collections.unmodifiableSet(_entitlements);
  }

  @Override
  public Iterator<Entitlement> iterator()
  {
    // The iterator comes from the read-only view, so its remove() throws instead of changing the
    // set.
    return getEntitlements().iterator();
  }
}
