package blackboard.data.registry;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.registry.UserRegistryEntryDbLoader;

/**
 * Reads per-user registry settings.
 */
public final class UserRegistryUtil
{
  private UserRegistryUtil()
  {
  }

  /**
   * Returns the user's value for the key, or the default when the user has no such entry.
   */
  public static String getString( Id userId, String key, String defaultValue ) throws PersistenceException
  {
    try
    {
      // Both a null result and KeyNotFoundException count as no entry. Any other
      // PersistenceException reaches the caller unchanged, unlike in CourseRegistryUtil.
      UserRegistryEntry entry = UserRegistryEntryDbLoader.Default.getInstance().loadByKeyAndUserId( key, userId );
      return entry == null ? defaultValue : entry.getValue();
    }
    catch ( KeyNotFoundException e )
    {
      return defaultValue;
    }
  }
}
