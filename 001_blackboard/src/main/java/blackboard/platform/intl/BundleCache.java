package blackboard.platform.intl;

/**
 * The cache of bundles read from the locale folders.
 */
public interface BundleCache
{
  /**
   * Drops every cached bundle, so that bundles are read again from their files; used after a
   * language pack was installed, copied, edited or removed.
   */
  void flushAllBundles();
}
