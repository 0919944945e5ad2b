package blackboard.persist.user;

import blackboard.data.user.UserRole;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.util.List;

/**
 * Loads the secondary institution roles of users (user_roles).
 */
public interface UserRoleDbLoader extends Loader
{
  /** Key under which the persistence manager registers this loader. */
  public static final String TYPE = "UserRoleDbLoader";

  /**
   * Loads one user role by its own id, not by user id.
   */
  UserRole loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /** Loads the user's enabled secondary roles. */
  List<UserRole> loadByUserId(Id userId) throws KeyNotFoundException, PersistenceException;

  /**
   * Static accessor for the registered loader.
   */
  public static final class Default
  {
    public static UserRoleDbLoader getInstance() throws PersistenceException
    {
      // The loader is looked up on every call.
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The object registered under TYPE must implement UserRoleDbLoader; otherwise this throws
      // ClassCastException.
      return (UserRoleDbLoader) pm.getLoader(UserRoleDbLoader.TYPE);
    }
  }
}
