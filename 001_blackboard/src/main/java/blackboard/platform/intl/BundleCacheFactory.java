package blackboard.platform.intl;

/**
 * Gives the bundle cache: the platform's bundle manager keeps it.
 */
public final class BundleCacheFactory
{
  private BundleCacheFactory()
  {
  }

  /**
   * @return the bundle cache of the platform's bundle manager
   * @throws IllegalStateException when the bundle manager keeps no cache
   */
  public static BundleCache getInstance()
  {
    BundleManager mgr = BundleManagerFactory.getInstance();
    // The cache is reachable only when the bundle manager itself implements BundleCache, as
    // BundleManagerImpl does; any other manager fails here.
    if (mgr instanceof BundleCache)
    {
      return (BundleCache) mgr;
    }
    throw new IllegalStateException("The bundle manager " + mgr.getClass().getName() + " keeps no bundle cache");
  }
}
