package blackboard.persist.gradebook.ext;

import blackboard.data.gradebook.impl.OutcomeDefinitionScale;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.util.List;

/**
 * Loader for grading scales in the old gradebook API (outcome definition scales). Each scale is
 * loaded as the subclass of its type, with its symbols.
 */
public interface OutcomeDefinitionScaleDbLoader extends Loader
{
  /** The string id of this loader. */
  public static final String TYPE = "OutcomeDefinitionScaleDbLoader";

  /**
   * Returns the subclass of the scale's type, with its symbols, as the interface states.
   */
  OutcomeDefinitionScale loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * @return the scales of the course
   */
  List<OutcomeDefinitionScale> loadByCourseId(Id courseId) throws PersistenceException;

  /**
   * Returns the loader registered with the persistence manager.
   */
  public static final class Default
  {
    /**
     * Looks the loader up by TYPE on each call. The cast throws ClassCastException if another kind
     * of object is registered under that name.
     */
    public static OutcomeDefinitionScaleDbLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager bbPm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return (OutcomeDefinitionScaleDbLoader) bbPm.getLoader(TYPE);
    }
  }
}
