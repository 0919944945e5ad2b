package blackboard.platform.plugin;

import blackboard.persist.Id;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.util.resolver.Resolver;

/**
 * Provides Convenient access to the localization bundle files of a plugin.
 */
public class PluginLocalizationUtil {

  private final String _vendorId;
  private final String _handle;

  /**
   * Holds only the ids. The plug-in and its bundle are looked up again on each call.
   */
  public static PluginLocalizationUtil get(final String vendorId, final String handle)
  {
    return new PluginLocalizationUtil(vendorId, handle);
  }

  protected PluginLocalizationUtil(final String vendorId, final String handle)
  {
    _vendorId = vendorId;
    _handle = handle;
  }

  /**
   * Returns the resource bundle of the plugin.
   *
   * @return The bundle for the plugin
   */
  public BbResourceBundle getBundle()
  {
    // If the plug-in is not installed, getPlugIn may return null, and then this line throws a
    // NullPointerException.
    Id pluginId = PlugInManagerFactory.getInstance().getPlugIn(_vendorId, _handle).getId();
    return BundleManagerFactory.getInstance().getPluginBundle(pluginId);
  }

  /**
   * Returns the resource bundle of the plugin for the given locale.
   * @param strLocale The string representation of the locale to use
   * @return The bundle for the plugin and locale
   */
  public BbResourceBundle getBundle(String strLocale)
  {
    // Same lookup as above, but for an explicit locale string.
    Id pluginId = PlugInManagerFactory.getInstance().getPlugIn(_vendorId, _handle).getId();
    return BundleManagerFactory.getInstance().getPluginBundle(pluginId, strLocale);
  }

  /**
   * Convenience method to get the localized string for the given key.
   *
   * @param key
   *          The resource key
   * @return The string
   */
  public String getString(final String key)
  {
    return getBundle().getString(key);
  }

  /**
   * Convenience method to get the localized formatted string for the given key.
   *
   * @param key
   *          The resource key
   * @param args
   *          The String.format segments
   * @return The string
   */
  public String getString(final String key, final String... args)
  {
    // The args fill the format segments of the bundle string.
    return getBundle().getString(key, args);
  }

  /**
   * Gives the localized string for the "key" argument and transforms the
   * resource for any replacement strings using the Resolver.getDefaultResolver().
   *
   * @param key
   *          - the key for the resources string
   * @return The localized string for the key with replacement values.
   */
  public String getDefaultResolvedString(final String key)
  {
    // Resolution runs after localization, so placeholders in the translated text are replaced too.
    final String unresolvedMessage = getString(key);
    return Resolver.getDefaultResolver().resolve(unresolvedMessage);
  }

}
