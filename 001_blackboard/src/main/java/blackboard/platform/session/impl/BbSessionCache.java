package blackboard.platform.session.impl;

import blackboard.platform.session.BbSession;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the sessions loaded on this node, found by any of their three identifier hashes (normal,
 * secure and file server). Entries are flushed when a session changes or is removed.
 */
public final class BbSessionCache
{
  private static final BbSessionCache INSTANCE = new BbSessionCache();

  /**
   * One map per identifier type. The same session object sits in every map for which it has a
   * hash.
   */
  private final Map<String, BbSessionImpl> _byMd5 = new ConcurrentHashMap<String, BbSessionImpl>();
  private final Map<String, BbSessionImpl> _bySecureMd5 = new ConcurrentHashMap<String, BbSessionImpl>();
  private final Map<String, BbSessionImpl> _byFileMd5 = new ConcurrentHashMap<String, BbSessionImpl>();

  private BbSessionCache()
  {
  }

  public static BbSessionCache getInstance()
  {
    return INSTANCE;
  }

  /**
   * Caches the session under each of its identifier hashes.
   */
  public void put(BbSessionImpl session)
  {
    // A null hash is not cached, so lookups by that identifier type miss the session.
    putIfSet(_byMd5, session.getBbSessionIdMd5(), session);
    putIfSet(_bySecureMd5, session.getBbSecureSessionIdMd5(), session);
    putIfSet(_byFileMd5, session.getBbFileServerSessionIdMd5(), session);
  }

  private static void putIfSet(Map<String, BbSessionImpl> map, String key, BbSessionImpl session)
  {
    if (key != null)
    {
      map.put(key, session);
    }
  }

  public BbSessionImpl getByMd5(String md5)
  {
    // The null guard is needed because ConcurrentHashMap.get throws on a null key.
    return (md5 == null) ? null : _byMd5.get(md5);
  }

  public BbSessionImpl getBySecureMd5(String md5)
  {
    return (md5 == null) ? null : _bySecureMd5.get(md5);
  }

  public BbSessionImpl getByFileMd5(String md5)
  {
    return (md5 == null) ? null : _byFileMd5.get(md5);
  }

  /**
   * Removes the session, under all its hashes.
   */
  public void flush(BbSession session)
  {
    if (session != null)
    {
      // Everything is reached through the normal hash; the other maps are cleared through the
      // entry found there.
      flushByMd5(session.getBbSessionIdMd5());
    }
  }

  /**
   * Removes the session whose normal identifier hash is given, under all its hashes.
   */
  public void flushByMd5(String md5)
  {
    // The removed entry supplies the secure and file hashes. A session absent from _byMd5 leaves
    // the other two maps as they are.
    BbSessionImpl session = (md5 == null) ? null : _byMd5.remove(md5);
    if (session != null)
    {
      removeIfSet(_bySecureMd5, session.getBbSecureSessionIdMd5());
      removeIfSet(_byFileMd5, session.getBbFileServerSessionIdMd5());
    }
  }

  private static void removeIfSet(Map<String, BbSessionImpl> map, String key)
  {
    if (key != null)
    {
      map.remove(key);
    }
  }

  /**
   * Empties the cache.
   */
  public void clear()
  {
    _byMd5.clear();
    _bySecureMd5.clear();
    _byFileMd5.clear();
  }
}
