package blackboard.persist.gradebook.ext;

import blackboard.data.gradebook.impl.OutcomeDefinitionCategory;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.List;

/**
 * Loader for gradebook categories in the old gradebook API (outcome definition categories).
 */
public interface OutcomeDefinitionCategoryDbLoader extends Loader
{
  /** The string id of this loader. */
  public static final String TYPE = "OutcomeDefinitionCategoryDbLoader";

  /**
   * Declares KeyNotFoundException for an id that matches no category.
   */
  OutcomeDefinitionCategory loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * The same lookup, on a connection the caller already holds.
   */
  OutcomeDefinitionCategory loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * @return the categories of the course
   */
  List<OutcomeDefinitionCategory> loadByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException;

  /**
   * @param title the stored title (for system categories, the bundle key such as "Test.name")
   * @throws KeyNotFoundException when the course has no category with that title
   */
  OutcomeDefinitionCategory loadByCourseIdAndTitle(Id courseId, String title)
      throws KeyNotFoundException, PersistenceException;

  /**
   * The same title lookup, on the caller's connection. System categories still match only on their
   * bundle key.
   */
  OutcomeDefinitionCategory loadByCourseIdAndTitle(Id courseId, String title, Connection con)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Returns the loader registered with the persistence manager.
   */
  public static final class Default
  {
    /**
     * Looks the loader up by TYPE on each call. The cast throws ClassCastException if another kind
     * of object is registered under that name.
     */
    public static OutcomeDefinitionCategoryDbLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager bbPm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return (OutcomeDefinitionCategoryDbLoader) bbPm.getLoader(TYPE);
    }
  }
}
