/*
 * Reacts to a locale change by flushing all cached bundles first, then reloading locale records
 * when the locale manager supports it. A reload failure is logged with the locale code instead of
 * thrown, so a PersistenceException never reaches the caller.
 */
package blackboard.platform.intl.event;

import blackboard.persist.PersistenceException;
import blackboard.platform.intl.BundleCacheFactory;
import blackboard.platform.intl.LocaleManager;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.intl.LocaleManagerImpl;
import blackboard.platform.log.LogServiceFactory;

/**
 * Handles a bundle change on this node: flushes the bundle cache and reads the installed locales
 * again.
 */
public class BundleCacheEventManagerImpl implements BundleCacheEventManager
{
  @Override
  public void fireEvent(String localeCode)
  {
    BundleCacheFactory.getInstance().flushAllBundles();
    LocaleManager mgr = LocaleManagerFactory.getInstance();
    // Other locale manager implementations get only the cache flush.
    if (mgr instanceof LocaleManagerImpl)
    {
      try
      {
        ((LocaleManagerImpl) mgr).reInit();
      }
      catch (PersistenceException e)
      {
        LogServiceFactory.getInstance().logError("Error reloading locales after a change of locale " + localeCode, e);
      }
    }
  }
}
