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
}
