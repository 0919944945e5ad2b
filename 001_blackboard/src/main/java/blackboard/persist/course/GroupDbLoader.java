package blackboard.persist.course;

import blackboard.data.course.Group;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.util.List;

/**
 * The <i>loader</i> interface to database items of type <code>Group</code> (course groups).
 */
@PublicAPI
public interface GroupDbLoader extends Loader
{
  /** The <code>TYPE</code> constant represents the String ID of this loader. */
  public static final String TYPE = "GroupDbLoader";

  /**
   * @param id ID of the group
   * @return the group
   * @throws KeyNotFoundException when no group has the ID
   * @throws PersistenceException if a persistence-related error occurs
   */
  public Group loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * @param courseId ID of the course
   * @return every group of the course
   * @throws PersistenceException if a persistence-related error occurs
   */
  public List<Group> loadByCourseId(Id courseId) throws PersistenceException;

  /**
   * @param courseId ID of the course
   * @return the groups of the course that are available
   * @throws PersistenceException if a persistence-related error occurs
   */
  public List<Group> loadAvailableByCourseId(Id courseId) throws PersistenceException;

  /**
   * Returns the loader that the persistence manager binds to {@link #TYPE}.
   */
  public static final class Default
  {
    /**
     * Asks the persistence manager on every call and keeps no reference here.
     */
    public static GroupDbLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager bbPm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // A loader of another class bound to TYPE makes this cast throw ClassCastException rather
      // than return null.
      return (GroupDbLoader) bbPm.getLoader(TYPE);
    }
  }
}
