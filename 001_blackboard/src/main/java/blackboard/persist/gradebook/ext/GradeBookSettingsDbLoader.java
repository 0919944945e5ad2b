package blackboard.persist.gradebook.ext;

import blackboard.data.gradebook.impl.GradeBookSettings;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;

/**
 * Loader of a course's gradebook settings in the old gradebook API.
 */
public interface GradeBookSettingsDbLoader extends Loader
{
  /** The string id of this loader. */
  public static final String TYPE = "GradeBookSettingsDbLoader";

  /**
   * @return the settings of the course, or null if the course has none stored
   */
  GradeBookSettings loadByCourseId( Id courseId ) throws PersistenceException;

  /**
   * Returns the loader registered with the persistence manager.
   */
  public static final class Default
  {
    /**
     * Looks the loader up by TYPE on each call. Callers must handle a null result from
     * loadByCourseId.
     */
    public static GradeBookSettingsDbLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager bbPm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return (GradeBookSettingsDbLoader) bbPm.getLoader( TYPE );
    }
  }
}
