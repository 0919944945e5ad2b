package blackboard.platform.intl;

import blackboard.platform.api.PublicAPI;

/**
 * Returns the locale manager, created on first use.
 */
@PublicAPI
public class LocaleManagerFactory
{
  private static volatile LocaleManager _instance;

  private LocaleManagerFactory()
  {
  }

  /**
   * @return the locale manager
   */
  public static LocaleManager getInstance()
  {
    // The volatile field and the second read inside the lock make sure only one manager is built,
    // even when first calls race, and that other threads see it fully made.
    LocaleManager mgr = _instance;
    if (mgr == null)
    {
      synchronized (LocaleManagerFactory.class)
      {
        mgr = _instance;
        if (mgr == null)
        {
          mgr = new LocaleManagerImpl();
          _instance = mgr;
        }
      }
    }
    return mgr;
  }
}
