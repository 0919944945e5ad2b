package blackboard.persist.user;

import blackboard.data.ValidationException;
import blackboard.data.user.User;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.MaxUsersLicenseLimitException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

/**
 * Saves and removes {@link User} objects. A user with an unset id is inserted, any other is
 * updated.
 */
@PublicAPI
public interface UserDbPersister extends Persister
{
  /** Key under which the persistence manager registers this persister. */
  public static final String TYPE = "UserDbPersister";

  /**
   * Only persist declares MaxUsersLicenseLimitException; the deletes do not.
   */
  void persist(User target) throws ValidationException, PersistenceException, MaxUsersLicenseLimitException;

  /**
   * Same as persist(User); the connection is passed along with the user.
   */
  void persist(User target, Connection con) throws ValidationException, PersistenceException,
      MaxUsersLicenseLimitException;

  void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Takes the user object; deleteById takes only its id.
   */
  void delete(User user) throws KeyNotFoundException, PersistenceException;

  void delete(User user, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Static accessor for the registered persister.
   */
  public static final class Default
  {
    /**
     * Returns the persister registered under {@link UserDbPersister#TYPE}.
     */
    public static UserDbPersister getInstance() throws PersistenceException
    {
      // The persister is looked up on every call.
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The object registered under TYPE must implement UserDbPersister; otherwise this throws
      // ClassCastException.
      return (UserDbPersister) pm.getPersister(UserDbPersister.TYPE);
    }
  }
}
