package blackboard.persist.registry;

import blackboard.data.ValidationException;
import blackboard.data.registry.UserRegistryEntry;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

/**
 * Shortcuts for reading and writing a single entry of a user's registry.
 */
public final class UserRegistryEntryManager
{
  /**
   * Only static helpers live here, so no instance can be made.
   */
  private UserRegistryEntryManager()
  {
  }

  /**
   * @return the user's entry with the key, or null when the user has none
   */
  public static UserRegistryEntry loadByUserIdAndKey(Id userId, String key) throws PersistenceException
  {
    try
    {
      // The loader takes the key first and the user second, the reverse of this method's
      // parameters.
      return UserRegistryEntryDbLoader.Default.getInstance().loadByKeyAndUserId(key, userId);
    }
    catch (KeyNotFoundException e)
    {
      // Only a missing entry becomes null; any other PersistenceException still propagates.
      return null;
    }
  }

  /**
   * Inserts the entry, or updates it when it was loaded before.
   */
  public static void save(UserRegistryEntry entry) throws PersistenceException, ValidationException
  {
    UserRegistryEntryDbPersister.Default.getInstance().persist(entry);
  }
}
