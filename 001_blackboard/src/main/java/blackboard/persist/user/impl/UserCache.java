package blackboard.persist.user.impl;

import blackboard.data.user.User;
import blackboard.db.BbDatabase;
import blackboard.persist.CacheEh;
import blackboard.persist.Id;
import blackboard.persist.cache.SimpleCache;

import java.sql.Connection;

/**
 * Cache of users by id, user name, batch uid and uuid. One User is stored under all its keys in
 * the same named cache; flushing removes them all.
 */
public class UserCache extends SimpleCache
{
  public static final String CACHE_NAME = "userCache";
  private static final UserCache INSTANCE = new UserCache();
  /**
   * All four key kinds share one named cache; the prefix keeps an id, a user name, a batch uid and
   * a uuid with the same text apart.
   */
  private static final String ID_KEY_PREFIX = "user:id:";
  private static final String USER_NAME_KEY_PREFIX = "user:user_id:";
  private static final String BATCH_UID_KEY_PREFIX = "user:batch_uid:";
  private static final String UUID_KEY_PREFIX = "user:uuid:";

  private UserCache()
  {
    super(CACHE_NAME);
  }

  /** @return the single user cache */
  public static UserCache getInstance()
  {
    return INSTANCE;
  }

  /**
   * A load may use the cache only when it runs on its own connection: a connection handed in by
   * the caller may carry uncommitted changes that the cache must neither serve nor keep.
   *
   * @param db the database the loader reads
   * @param con the caller's connection, or null
   */
  public boolean isCacheable(BbDatabase db, Connection con)
  {
    // Any non-null connection turns caching off, even for a plain read, since its uncommitted
    // changes would otherwise be served or kept.
    return db != null && con == null;
  }

  /** @return the cached user with this id, or null */
  public User getById(Id id)
  {
    return (User) getCache().get(CACHE_NAME, ID_KEY_PREFIX + id.toExternalString());
  }

  /** @return the cached user with this user name, or null */
  public User getByUserName(String userName)
  {
    return (User) getCache().get(CACHE_NAME, USER_NAME_KEY_PREFIX + userName);
  }

  /** @return the cached user with this batch uid, or null */
  public User getByBatchUid(String batchUid)
  {
    return (User) getCache().get(CACHE_NAME, BATCH_UID_KEY_PREFIX + batchUid);
  }

  /** @return the cached user with this uuid, or null */
  public User getByUuid(String uuid)
  {
    return (User) getCache().get(CACHE_NAME, UUID_KEY_PREFIX + uuid);
  }

  /** Stores the user under its id, user name, batch uid and uuid. */
  public void put(User user)
  {
    CacheEh cache = getCache();
    // Id and user name keys are always written; batch uid and uuid keys only when set, so a lookup
    // by an unset one always misses.
    cache.put(CACHE_NAME, ID_KEY_PREFIX + user.getId().toExternalString(), user);
    cache.put(CACHE_NAME, USER_NAME_KEY_PREFIX + user.getUserName(), user);
    if (user.getBatchUid() != null)
    {
      cache.put(CACHE_NAME, BATCH_UID_KEY_PREFIX + user.getBatchUid(), user);
    }
    if (user.getUuid() != null)
    {
      cache.put(CACHE_NAME, UUID_KEY_PREFIX + user.getUuid(), user);
    }
  }

  /** Removes the user from the cache under every key. */
  public void flush(User user)
  {
    if (user.getId() != null)
    {
      flushById(user.getId());
    }
    // Flushing by id removed the aliases of the cached copy; this also removes the given user's
    // own aliases, which covers a user name, batch uid or uuid changed since caching.
    flushAliases(user);
  }

  /** Removes the user with this id, under every key when the cached copy is there. */
  public void flushById(Id id)
  {
    CacheEh cache = getCache();
    String idKey = ID_KEY_PREFIX + id.toExternalString();
    // Read the cached copy before its key goes, so its aliases can still be found and flushed.
    User cached = (User) cache.get(CACHE_NAME, idKey);
    cache.flush(CACHE_NAME, idKey);
    if (cached != null)
    {
      flushAliases(cached);
    }
  }

  /** Removes the user with this user name, under every key when the cached copy is there. */
  public void flushByUserName(String userName)
  {
    // Only the cached copy leads to the id and the other keys; without it just the name key is
    // dropped.
    User cached = getByUserName(userName);
    if (cached != null)
    {
      flush(cached);
    }
    else
    {
      getCache().flush(CACHE_NAME, USER_NAME_KEY_PREFIX + userName);
    }
  }

  private void flushAliases(User user)
  {
    CacheEh cache = getCache();
    cache.flush(CACHE_NAME, USER_NAME_KEY_PREFIX + user.getUserName());
    cache.flush(CACHE_NAME, BATCH_UID_KEY_PREFIX + user.getBatchUid());
    cache.flush(CACHE_NAME, UUID_KEY_PREFIX + user.getUuid());
  }
}
