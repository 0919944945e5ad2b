package blackboard.persist.cache;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.persist.CacheEh;
import blackboard.util.memory.PanicRoom;
import blackboard.util.memory.Panicable;

import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Provides access to the standard CacheEh implementation.
 */
public class CacheEhService
{
  public static final IFactory<CacheEhService> Factory = SingletonFactory.getFactory(CacheEhService.class);

  /**
   * Caution: Use initializeCache instead of this object to ensure it is instantiated properly.
   */
  private volatile CacheEhImpl _cache;

  /**
   * Set while the cache is being created, to detect recursive initialization.
   */
  private boolean IS_INITIALIZING;

  /**
   * @return the CacheEh implementation
   */
  @SuppressFBWarnings(
      value = "IS2_INCONSISTENT_SYNC",
      justification = "Deliberate use of double-checked locking to support the isInitialized method")
  public CacheEh getCache()
  {
    // Double-checked fast path; _cache is volatile, so a non-null value is fully built.
    if (_cache == null)
    {
      initializeCache();
    }

    return _cache;
  }

  /**
   * Initializes the cache object with a synchronized block
   */
  private synchronized void initializeCache()
  {
    if (null == _cache)
    {
      // Constructing the cache could call back into getCache on this thread; the lock is
      // reentrant, so without this flag the recursion would build a second manager.
      Preconditions.checkState(!IS_INITIALIZING, "Loop detected during cache initialization");
      IS_INITIALIZING = true;
      _cache = new CacheEhImpl();
      // Replication notification is suppressed, so clearing at start-up does not invalidate the
      // other nodes.
      _cache.flushAllCaches(false); // start with empty caches

      // signal end of initialization
      IS_INITIALIZING = false;

      // panic handler will register here
      PanicRoom.getInstance().registerMemoryPanic(new CachePanicRoom());
    }
  }

  /**
   * Returns whether the cache has been initialized
   *
   * @return whether or not the cache has been initialized
   */
  public boolean isInitialized()
  {
    return null != _cache;
  }

  /**
   * Flushes all of the caches from the system.
   */
  public synchronized void flushCache()
  {
    if (isInitialized())
    {
      _cache.flushAllCaches(false);
    }
  }

  /**
   * Shutdown the cache manager. This will cause the cache to be instantiated again
   * if it is subsequently accessed.
   */
  public synchronized void shutdown()
  {
    if (isInitialized())
    {
      _cache.stopCache();
      // Clearing the reference lets the next getCache build a new manager.
      _cache = null;
      IS_INITIALIZING = false;
    }
  }

  private class CachePanicRoom implements Panicable
  {
    @Override
    public void cleanupOnLowMemory()
    {
      // Under low memory, local caches are emptied without notifying other nodes.
      flushCache();
    }
  }
}
