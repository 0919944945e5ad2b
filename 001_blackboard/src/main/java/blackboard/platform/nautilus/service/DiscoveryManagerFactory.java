package blackboard.platform.nautilus.service;

import blackboard.platform.nautilus.service.impl.DiscoveryManagerImpl;

/**
 * Hands out the shared DiscoveryManager. The manager is made on first use, and made again on a
 * later call if making it failed (it needs the notification store and the distribution manager).
 */
public class DiscoveryManagerFactory
{
  private static volatile DiscoveryManager _instance;

  private DiscoveryManagerFactory()
  {
  }

  public static DiscoveryManager getInstance()
  {
    // The volatile field is read once into a local, so the common path after creation costs one
    // volatile read.
    DiscoveryManager result = _instance;
    if (result == null)
    {
      synchronized (DiscoveryManagerFactory.class)
      {
        // Read again under the lock, because another thread may have made the manager while this
        // one waited.
        result = _instance;
        if (result == null)
        {
          result = new DiscoveryManagerImpl();
          _instance = result;
        }
      }
    }
    return result;
  }
}
