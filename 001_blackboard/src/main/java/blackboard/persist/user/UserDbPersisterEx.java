package blackboard.persist.user;

import blackboard.data.ValidationException;
import blackboard.data.user.User;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.MaxUsersLicenseLimitException;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.util.Calendar;

/**
 * Internal extension of {@link UserDbPersister}, registered under the same type.
 */
public interface UserDbPersisterEx extends UserDbPersister
{
  /**
   * Persists the user; notifyCacheReplicators false keeps the change from being announced to the
   * other nodes' caches.
   */
  void persist(User target, boolean notifyCacheReplicators) throws PersistenceException, ValidationException,
      MaxUsersLicenseLimitException;

  /**
   * Writes only the last login date of the user.
   *
   * @return the number of rows updated
   */
  int updateLastLoginDate(Id userId, Calendar lastLoginDate);

  /**
   * Static accessor for the registered persister, cast to the extended interface.
   */
  public static final class Default
  {
    /**
     * The persister is looked up on every call, under UserDbPersister.TYPE.
     */
    public static UserDbPersisterEx getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // This succeeds only if the registered persister also implements UserDbPersisterEx;
      // otherwise it throws ClassCastException.
      return (UserDbPersisterEx) pm.getPersister(UserDbPersister.TYPE);
    }
  }
}
