/*
 * Creates one licence manager lazily on first request and returns it to every later caller, using
 * double-checked locking on the volatile field.
 */
package blackboard.platform;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.impl.LicenseManagerImpl;

/**
 * Returns the licence manager, created on first use.
 */
@PublicAPI
public class LicenseManagerFactory
{
  private static volatile LicenseManager _instance;

  private LicenseManagerFactory()
  {
  }

  /**
   * @return the licence manager
   */
  public static LicenseManager getInstance()
  {
    LicenseManager mgr = _instance;
    if (mgr == null)
    {
      synchronized (LicenseManagerFactory.class)
      {
        // Read the field again under the lock, because another thread may have created the manager
        // while this one waited.
        mgr = _instance;
        if (mgr == null)
        {
          mgr = new LicenseManagerImpl();
          _instance = mgr;
        }
      }
    }
    return mgr;
  }
}
