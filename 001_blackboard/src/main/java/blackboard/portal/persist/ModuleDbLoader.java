/*
 * Declares the lookup of one portal module by id, plus a static accessor that fetches the
 * implementation registered under TYPE from the database persistence manager.
 */
package blackboard.portal.persist;

import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.portal.data.Module;

/**
 * Loads portal modules.
 */
public interface ModuleDbLoader extends Loader
{
  public static final String TYPE = "ModuleDbLoader";

  Module loadById( Id id ) throws KeyNotFoundException, PersistenceException;

  public static final class Default
  {
    private Default()
    {
    }

    /**
     * Asks the persistence manager again on every call, since no instance is kept in a field. The
     * cast throws ClassCastException if another kind of object is registered under the key.
     */
    public static ModuleDbLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return (ModuleDbLoader) pm.getLoader( ModuleDbLoader.TYPE );
    }
  }
}
