package blackboard.persist.navigation;

import blackboard.data.ValidationException;
import blackboard.data.navigation.DesignTemplate;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

/**
 * Saves design templates (the navigation colours and style of a course).
 */
public interface DesignTemplateDbPersister extends Persister
{
  /**
   * Default.getInstance looks the persister up by this exact string, so it must match the
   * registered key.
   */
  public static final String TYPE = "DesignTemplateDbPersister";

  /**
   * Saves the template; ValidationException when one of its navigation colours is not a colour.
   */
  void persist(DesignTemplate template) throws ValidationException, PersistenceException;

  /**
   * Same save as persist(template), run on the given connection.
   */
  void persist(DesignTemplate template, Connection con) throws ValidationException, PersistenceException;

  public static final class Default
  {
    /**
     * Resolved on every call; a ClassCastException follows if another type is registered under
     * TYPE.
     */
    public static DesignTemplateDbPersister getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return (DesignTemplateDbPersister) pm.getPersister(DesignTemplateDbPersister.TYPE);
    }
  }
}
