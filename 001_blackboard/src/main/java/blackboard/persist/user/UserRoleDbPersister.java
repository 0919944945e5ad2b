/*
 * Declares the writes for the user_roles links that give users secondary institution roles. A link
 * can be persisted, or deleted by its id, by user, by user and institution role, or by user and
 * data source. Every operation has a Connection overload, and the deletes by id also take a
 * cacheFlushed flag. The implementation comes from Default under TYPE, which
 * UserRoleDbPersisterEx.Default reads as well.
 */
package blackboard.persist.user;

import blackboard.data.ValidationException;
import blackboard.data.user.UserRole;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

/**
 * Saves and removes the secondary institution roles of users.
 */
public interface UserRoleDbPersister extends Persister
{
  /** Key under which the persistence manager registers this persister. */
  public static final String TYPE = "UserRoleDbPersister";

  void persist(UserRole target) throws ValidationException, PersistenceException;

  void persist(UserRole target, Connection con) throws ValidationException, PersistenceException;

  /**
   * Bulk deletes are scoped by user id; the variants below narrow that to one institution role or
   * one data source id.
   */
  void deleteAllByUserId(Id userId) throws KeyNotFoundException, PersistenceException;

  void deleteAllByUserId(Id userId, Connection con) throws KeyNotFoundException, PersistenceException;

  void deleteByUserIdAndInstitutionRoleId(Id userId, Id instRoleId) throws KeyNotFoundException, PersistenceException;

  void deleteByUserIdAndInstitutionRoleId(Id userId, Id instRoleId, Connection con) throws KeyNotFoundException, PersistenceException;

  void deleteAllByUserIdAndDataSourceId(Id userId, Id dataSourceId) throws KeyNotFoundException, PersistenceException;

  void deleteAllByUserIdAndDataSourceId(Id userId, Id dataSourceId, Connection con) throws KeyNotFoundException, PersistenceException;

  void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * @param cacheFlushed true when the caller flushes the user's role cache itself
   */
  void deleteById(Id id, boolean cacheFlushed) throws KeyNotFoundException, PersistenceException;

  /**
   * A caller passing true takes on the flush; UserPortalRoleCache.flushEntry(userId) drops both
   * the primary and the secondary role entries for that one user.
   */
  void deleteById(Id id, Connection con, boolean cacheFlushed) throws KeyNotFoundException, PersistenceException;

  /**
   * Static accessor for the registered persister.
   */
  public static final class Default
  {
    public static UserRoleDbPersister getInstance() throws PersistenceException
    {
      // The persister is looked up again on each call; the cast throws ClassCastException if the
      // registered object is not a UserRoleDbPersister.
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return (UserRoleDbPersister) pm.getPersister(UserRoleDbPersister.TYPE);
    }
  }
}
