package blackboard.persist.registry.impl;

import blackboard.data.registry.SystemRegistryEntry;
import blackboard.persist.PersistenceException;
import blackboard.persist.registry.SystemRegistryEntryDbLoader;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

/**
 * Keeps system registry entries in memory for a short time, so that checks made on every request
 * (such as the cloud shared secret in RequestSecurityFilter) do not read the database each time. A
 * missing key is remembered too. Entries are read again once they are older than {@link #TTL_MILLIS};
 * {@link #invalidate(String)} drops one at once after it was changed.
 */
public class SystemRegistryCache
{
  /** How long a loaded entry (or the fact that it is absent) is trusted. */
  public static final long TTL_MILLIS = TimeUnit.MINUTES.toMillis(1);

  private static final SystemRegistryCache INSTANCE = new SystemRegistryCache();

  private final ConcurrentMap<String, CachedEntry> _entries = new ConcurrentHashMap<>();

  public static SystemRegistryCache getInstance()
  {
    return INSTANCE;
  }

  /**
   * Package-private, so code outside this package must use getInstance and shares INSTANCE.
   */
  SystemRegistryCache()
  {
  }

  /**
   * @param key the registry key
   * @return the entry, or null when the registry has no entry for the key
   * @throws PersistenceException when the entry cannot be loaded
   */
  public SystemRegistryEntry getEntryByKey(String key) throws PersistenceException
  {
    long now = System.currentTimeMillis();
    CachedEntry cached = _entries.get(key);
    // An entry is reused while its age is at most TTL_MILLIS. For example, an entry loaded at 0 ms
    // is served until 60000 ms and reloaded at 60001 ms.
    if (cached == null || now - cached._loadedAt > TTL_MILLIS)
    {
      // A missing key yields null, and null is cached like an entry. Lookups of absent keys
      // therefore also skip the database until the TTL runs out.
      SystemRegistryEntry entry = SystemRegistryEntryDbLoader.Default.getInstance().loadByKeyNoException(key);
      cached = new CachedEntry(entry, now);
      // Two threads that both find the entry stale can both load it, and the later put is the one
      // kept.
      _entries.put(key, cached);
    }
    return cached._entry;
  }

  /**
   * Forgets the cached entry of a key, so the next read loads it again.
   */
  public void invalidate(String key)
  {
    // Call this after changing a key in the database. Otherwise readers keep the old value until
    // TTL_MILLIS passes.
    _entries.remove(key);
  }

  /**
   * Forgets every cached entry.
   */
  public void clear()
  {
    _entries.clear();
  }

  private static final class CachedEntry
  {
    private final SystemRegistryEntry _entry;
    private final long _loadedAt;

    CachedEntry(SystemRegistryEntry entry, long loadedAt)
    {
      _entry = entry;
      _loadedAt = loadedAt;
    }
  }
}
