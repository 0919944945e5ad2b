package blackboard.persist.navigation;

import blackboard.data.navigation.DesignTemplate;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

/**
 * Loads course design templates (the button and colour sets a course menu uses).
 */
public interface DesignTemplateDbLoader extends Loader
{
  /** Key under which the persistence manager registers this loader. */
  public static final String TYPE = "DesignTemplateDbLoader";

  /**
   * Loads the template with this database id; the Connection overload below does the same on the
   * caller's connection.
   */
  DesignTemplate loadById(Id id) throws KeyNotFoundException, PersistenceException;

  DesignTemplate loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Looks the template up by its template_uid rather than by pk1.
   */
  DesignTemplate loadByTemplateUid(String templateUid) throws KeyNotFoundException, PersistenceException;

  DesignTemplate loadByTemplateUid(String templateUid, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Static accessor for the registered loader.
   */
  public static final class Default
  {
    /**
     * Looks the loader up by TYPE on every call; a ClassCastException follows if something else is
     * registered under that key.
     */
    public static DesignTemplateDbLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return (DesignTemplateDbLoader) pm.getLoader(DesignTemplateDbLoader.TYPE);
    }
  }
}
