package blackboard.platform.intl;

/**
 * The bundle manager with the look-ups that the platform's own code uses beside the public ones.
 */
public interface BundleManagerEx extends BundleManager
{
  /** Name of the bundle that holds the platform's own messages. */
  String PLATFORM_BUNDLE = "platform";

  /**
   * @param key a key of the platform bundle
   * @return the platform bundle's string for the key in the current locale, or the key itself when
   *         the bundle has none
   */
  String getPlatformValue(String key);

  /**
   * @param locale an installed locale
   * @return the folder of the locale's platform bundles (&lt;locale&gt;/bundles)
   */
  java.io.File getBundleDir(BbLocale locale);

  /**
   * @param locale an installed locale
   * @return the folder of the locale's collaboration bundles (&lt;locale&gt;/collab)
   */
  java.io.File getCollabBundleDir(BbLocale locale);

  /**
   * @param locale an installed locale
   * @return the folder of the locale's building-block bundles (&lt;locale&gt;/bundles/plugins)
   */
  java.io.File getPluginBundleDir(BbLocale locale);
}
