package blackboard.platform.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Knows the session-keyed caches, by name, so that a session's entries can be flushed from all of
 * them at once (at logout, for instance).
 */
public class SessionKeyManager
{
  private static final SessionKeyManager INSTANCE = new SessionKeyManager();

  /**
   * ConcurrentHashMap lets caches register while flushAll iterates. Its iteration does not throw,
   * but may miss a cache registered meanwhile.
   */
  private final Map<String, ISessionKeyCache> _caches = new ConcurrentHashMap<>();

  private SessionKeyManager()
  {
  }

  public static SessionKeyManager getInstance()
  {
    return INSTANCE;
  }

  /**
   * Registers a cache; a cache of the same name registered earlier is replaced.
   */
  public void registerCache(ISessionKeyCache cache)
  {
    // getCacheName0 must not return null, because ConcurrentHashMap rejects null keys.
    _caches.put(cache.getCacheName0(), cache);
  }

  /**
   * Removes the session's entries from every registered cache.
   */
  public void flushAll(BbSession session)
  {
    for (ISessionKeyCache cache : _caches.values())
    {
      cache.flushAll(session);
    }
  }
}
