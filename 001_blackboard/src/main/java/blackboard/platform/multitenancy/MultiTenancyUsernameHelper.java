package blackboard.platform.multitenancy;

import blackboard.data.user.User;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.user.UserDbLoader;

/**
 * Finds users by the user name given at login. Every user of an installation shares one name
 * space here, so the name is looked up as given.
 */
public class MultiTenancyUsernameHelper
{
  /**
   * @return the user with this user name, or null when there is none
   */
  public User getUserByUserNameFromDB(String username) throws PersistenceException
  {
    try
    {
      // The name is passed on as given, with no trimming or case change.
      return UserDbLoader.Default.getInstance().loadByUserName(username);
    }
    catch (KeyNotFoundException e)
    {
      // Only a missing user becomes null; any other persistence error still reaches the caller.
      return null;
    }
  }

  public static final class Factory
  {
    private static final MultiTenancyUsernameHelper INSTANCE = new MultiTenancyUsernameHelper();

    private Factory()
    {
    }

    public static MultiTenancyUsernameHelper getInstance()
    {
      return INSTANCE;
    }
  }
}
