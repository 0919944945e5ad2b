package blackboard.persist.role.impl;

import blackboard.base.BbList;
import blackboard.data.role.PortalRole;
import blackboard.persist.Id;
import blackboard.persist.cache.SimpleCache;

/**
 * Cache of the portal (institution) roles of users: the primary role and the list of secondary
 * roles, both keyed by user id. flushEntry drops both for a user.
 */
public class UserPortalRoleCache extends SimpleCache
{
  /**
   * This name creates the cache and is also passed as the region in every get, put and flush call.
   */
  public static final String CACHE_NAME = "userPortalRoleCache";
  /**
   * The two prefixes keep a user's primary and secondary entries apart in one cache: each key is
   * the prefix followed by the id's external string.
   */
  private static final String PRIMARY_KEY_PREFIX = "user_portal_role:primary:";
  private static final String SECONDARY_KEY_PREFIX = "user_portal_role:secondary:";
  /**
   * The only instance; the constructor is private.
   */
  private static final UserPortalRoleCache INSTANCE = new UserPortalRoleCache();

  private UserPortalRoleCache()
  {
    super(CACHE_NAME);
  }

  public static UserPortalRoleCache getInstance()
  {
    return INSTANCE;
  }

  /** @return the cached primary role of the user, or null */
  public PortalRole getPrimaryRoleByUserId(Id userId)
  {
    // A null userId throws NullPointerException at toExternalString.
    return (PortalRole) getCache().get(CACHE_NAME, PRIMARY_KEY_PREFIX + userId.toExternalString());
  }

  public void putPrimaryRoleByUserId(Id userId, PortalRole role)
  {
    getCache().put(CACHE_NAME, PRIMARY_KEY_PREFIX + userId.toExternalString(), role);
  }

  /** @return the cached secondary roles of the user, or null */
  @SuppressWarnings("unchecked")
  public BbList<PortalRole> getSecondaryRoleByUserId(Id userId)
  {
    return (BbList<PortalRole>) getCache().get(CACHE_NAME, SECONDARY_KEY_PREFIX + userId.toExternalString());
  }

  public void putSecondaryRoleByUserId(Id userId, BbList<PortalRole> roles)
  {
    getCache().put(CACHE_NAME, SECONDARY_KEY_PREFIX + userId.toExternalString(), roles);
  }

  /** Drops the cached primary and secondary roles of the user. */
  public void flushEntry(Id userId)
  {
    // Both keys must go; flushing only one leaves the other role data stale.
    getCache().flush(CACHE_NAME, PRIMARY_KEY_PREFIX + userId.toExternalString());
    getCache().flush(CACHE_NAME, SECONDARY_KEY_PREFIX + userId.toExternalString());
  }
}
