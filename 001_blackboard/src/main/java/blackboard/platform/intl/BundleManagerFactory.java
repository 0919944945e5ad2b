package blackboard.platform.intl;

import blackboard.platform.api.PublicAPI;

/**
 * Returns the bundle manager, created on first use.
 */
@PublicAPI
public class BundleManagerFactory
{
  /**
   * volatile so that a thread reading _instance outside the lock sees a fully constructed manager.
   */
  private static volatile BundleManager _instance;

  private BundleManagerFactory()
  {
  }

  /**
   * @return the bundle manager
   */
  public static BundleManager getInstance()
  {
    BundleManager mgr = _instance;
    if (mgr == null)
    {
      synchronized (BundleManagerFactory.class)
      {
        // Read again under the lock, since another thread may have created the manager after the
        // first check.
        mgr = _instance;
        if (mgr == null)
        {
          mgr = new BundleManagerImpl();
          _instance = mgr;
        }
      }
    }
    return mgr;
  }
}
