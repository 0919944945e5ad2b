package blackboard.platform.intl;

import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;

/**
 * Hands out the localized resource bundles.
 */
@PublicAPI
public interface BundleManager
{
  /**
   * @param bundleName the bundle's name
   * @return the bundle in the current locale; a bundle with no file holds no strings
   */
  BbResourceBundle getBundle(String bundleName);

  /**
   * @param bundleName the bundle's name
   * @param locale a locale code such as en_US
   * @return the bundle in the given locale
   */
  BbResourceBundle getBundle(String bundleName, String locale);

  /**
   * @param pluginId the building block's id
   * @return the building block's bundle in the current locale
   */
  BbResourceBundle getPluginBundle(Id pluginId);

  /**
   * @param pluginId the building block's id
   * @param locale a locale code such as en_US
   * @return the building block's bundle in the given locale
   */
  BbResourceBundle getPluginBundle(Id pluginId, String locale);

  /**
   * @param proxyToolId the proxy tool's id
   * @return the proxy tool's bundle in the current locale, or null when it has none
   */
  BbResourceBundle getProxyToolBundle(Id proxyToolId);
}
