package blackboard.platform.intl.event;

/**
 * Tells the platform that the bundles of a locale changed (a language pack was installed, edited or
 * removed), so that the cached bundles and the known locales are read again.
 */
public interface BundleCacheEventManager
{
  /**
   * @param localeCode the code of the locale whose bundles changed
   */
  void fireEvent(String localeCode);

  /**
   * The single manager is built when this class is first loaded, so it is one per class loader
   * with no locking needed.
   */
  final class Factory
  {
    private static final BundleCacheEventManager INSTANCE = new BundleCacheEventManagerImpl();

    private Factory()
    {
    }

    public static BundleCacheEventManager getInstance()
    {
      return INSTANCE;
    }
  }
}
