/*
 * Adds the platform bundle's string look-up and the folder paths of a locale's bundles to the
 * platform bundle manager. Every bundle look-up is passed to the manager that BundleManagerFactory
 * returns, so these calls read the same cached bundles, and a flush through BundleCacheFactory
 * takes effect here too. The folder methods only build paths under the configured locale folder
 * and never check that the folders exist.
 */
package blackboard.platform.intl;

import blackboard.persist.Id;
import blackboard.platform.config.ConfigurationServiceFactory;

import java.io.File;

/**
 * {@link BundleManagerEx} over the platform's bundle manager: every look-up goes to
 * {@link BundleManagerFactory#getInstance()}, so both share one bundle cache.
 */
public class BundleManagerExImpl implements BundleManagerEx
{
  /**
   * Fetched on each call rather than kept in a field, so it always matches whatever the factory
   * currently returns.
   */
  private BundleManager getDelegate()
  {
    return BundleManagerFactory.getInstance();
  }

  @Override
  public String getPlatformValue(String key)
  {
    // Never null: getBundle builds an empty bundle when no file exists, and getString then returns
    // the key itself.
    return getDelegate().getBundle(PLATFORM_BUNDLE).getString(key);
  }

  @Override
  public File getBundleDir(BbLocale locale)
  {
    return new File(getLocaleFolder(locale), "bundles");
  }

  @Override
  public File getCollabBundleDir(BbLocale locale)
  {
    return new File(getLocaleFolder(locale), "collab");
  }

  @Override
  public File getPluginBundleDir(BbLocale locale)
  {
    // For example <locale dir>/en_US/bundles/plugins.
    return new File(getBundleDir(locale), "plugins");
  }

  private static File getLocaleFolder(BbLocale locale)
  {
    return new File(ConfigurationServiceFactory.getInstance().getLocaleDir(locale), locale.getLocale());
  }

  @Override
  public BbResourceBundle getBundle(String bundleName)
  {
    return getDelegate().getBundle(bundleName);
  }

  @Override
  public BbResourceBundle getBundle(String bundleName, String locale)
  {
    return getDelegate().getBundle(bundleName, locale);
  }

  @Override
  public BbResourceBundle getPluginBundle(Id pluginId)
  {
    return getDelegate().getPluginBundle(pluginId);
  }

  @Override
  public BbResourceBundle getPluginBundle(Id pluginId, String locale)
  {
    return getDelegate().getPluginBundle(pluginId, locale);
  }

  @Override
  public BbResourceBundle getProxyToolBundle(Id proxyToolId)
  {
    return getDelegate().getProxyToolBundle(proxyToolId);
  }
}
