package blackboard.platform;

import blackboard.data.registry.SystemRegistryEntry;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.persist.PersistenceException;
import blackboard.persist.registry.SystemRegistryEntryDbLoader;

/**
 * Helpers around the installation's version and licence.
 */
public final class LicenseUtil
{
  private LicenseUtil()
  {
  }

  /**
   * @return the release the database was installed or upgraded to (system registry entry
   *         release_number), or the running product's build number when the registry has none
   * @throws PersistenceException when the registry cannot be read
   */
  public static String getBuildNumber() throws PersistenceException
  {
    SystemRegistryEntry entry = SystemRegistryEntryDbLoader.Default.getInstance()
        .loadByKeyNoException(SystemRegistryUtil.SystemInfoRegistryKey.release_number.name());
    // A missing entry, a null value and a whitespace-only value all fall back to the build number
    // of the running product. A value that is used is returned trimmed.
    if (entry != null && entry.getValue() != null && entry.getValue().trim().length() > 0)
    {
      return entry.getValue().trim();
    }
    return LicenseManagerFactory.getInstance().getBuildNumber();
  }
}
