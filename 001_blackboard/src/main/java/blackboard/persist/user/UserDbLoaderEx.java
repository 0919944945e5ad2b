package blackboard.persist.user;

import blackboard.data.user.User;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.Calendar;
import java.util.List;

/**
 * Internal extension of {@link UserDbLoader}: loads that ignore the row status, and bulk loads by
 * name or id. It is registered under the same type as UserDbLoader.
 */
public interface UserDbLoaderEx extends UserDbLoader
{
  /**
   * The IgnoreRowStatus loads return a user whatever its row status.
   */
  User loadByIdIgnoreRowStatus(Id id) throws KeyNotFoundException, PersistenceException;

  User loadByUserNameIgnoreRowStatus(String userName, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads by user names; loadUsersByIdList loads by ids.
   */
  List<User> loadUsersList(List<String> userNames) throws PersistenceException, KeyNotFoundException;

  /**
   * Unlike loadUsersByIdList, this also returns users whose row status is not enabled.
   */
  List<User> loadUsersByIdListIgnoreRowStatus(List<Id> userIds) throws PersistenceException, KeyNotFoundException;

  List<User> loadUsersByIdList(List<Id> userIds) throws PersistenceException, KeyNotFoundException;

  User loadByBatchUidIgnoreRowStatus(String batchUid) throws KeyNotFoundException, PersistenceException;

  User loadByBatchUidIgnoreRowStatus(String batchUid, Connection con) throws KeyNotFoundException, PersistenceException;

  User loadByUuidIgnoreRowStatus(String uuid) throws KeyNotFoundException, PersistenceException;

  /**
   * Returns only the last login date, not a User.
   */
  Calendar loadLastLoginDateByIdIgnoreRowStatus(Id userId) throws KeyNotFoundException, PersistenceException;

  User loadByUserNameFromDB(String username) throws KeyNotFoundException, PersistenceException;

  /**
   * Static accessor for the registered loader, cast to the extended interface.
   */
  public static final class Default
  {
    /**
     * Returns the loader registered under {@link UserDbLoader#TYPE}.
     */
    public static UserDbLoaderEx getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The lookup uses UserDbLoader.TYPE; the cast succeeds only if that loader also implements
      // UserDbLoaderEx, and otherwise throws ClassCastException.
      return (UserDbLoaderEx) pm.getLoader(UserDbLoader.TYPE);
    }
  }
}
