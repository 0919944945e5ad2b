package blackboard.persist;

/**
 * A Loader that keeps what it loaded in a cache. The persistence manager refreshes it when the
 * cache token named by {@link #getCacheFileName()} is signalled.
 */
public interface CachingLoader extends Loader
{
  /**
   * Drops everything this loader cached.
   */
  void refreshCache() throws PersistenceException;

  /**
   * @return the name of this loader's cache token (a trailing ".db" is not part of the token)
   */
  String getCacheFileName();
}
