/*
 * Declares saving a module group, plus a static accessor that returns the persister the database
 * persistence manager has registered under TYPE.
 */
package blackboard.portal.persist;

import blackboard.data.ValidationException;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.portal.data.ModuleGroup;

/**
 * Saves module groups.
 */
public interface ModuleGroupDbPersister extends Persister
{
  /**
   * getInstance passes this exact string to getPersister, so it must equal the name the
   * implementation is registered with.
   */
  public static final String TYPE = "ModuleGroupDbPersister";

  void persist( ModuleGroup group ) throws ValidationException, PersistenceException;

  public static final class Default
  {
    private Default()
    {
    }

    /**
     * Looks the persister up afresh on each call; callers may keep the result or call again.
     */
    public static ModuleGroupDbPersister getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return (ModuleGroupDbPersister) pm.getPersister( ModuleGroupDbPersister.TYPE );
    }
  }
}
