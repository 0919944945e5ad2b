package blackboard.persist.user;

import blackboard.persist.BbPersistenceManager;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;

/**
 * Internal view of {@link UserRoleDbPersister}, registered under the same type; the
 * implementation is reached through it by the platform's own code.
 */
public interface UserRoleDbPersisterEx extends UserRoleDbPersister
{
  /**
   * Static accessor for the registered persister, cast to the extended interface.
   */
  public static final class Default
  {
    /**
     * Looked up under UserRoleDbPersister.TYPE, the same key as the base interface.
     */
    public static UserRoleDbPersisterEx getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // This succeeds only if the registered persister also implements UserRoleDbPersisterEx;
      // otherwise it throws ClassCastException.
      return (UserRoleDbPersisterEx) pm.getPersister(UserRoleDbPersister.TYPE);
    }
  }
}
