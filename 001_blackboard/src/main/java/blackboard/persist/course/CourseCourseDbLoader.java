package blackboard.persist.course;

import blackboard.data.course.Course;
import blackboard.data.course.CourseCourse;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.IdentifiableDbLoader;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.List;

/**
 * A db bridge interface to CourseCourse objects.
 *
 */
@PublicAPI
public interface CourseCourseDbLoader extends IdentifiableDbLoader<CourseCourse>
{
  /**
   *  Type name for this bridge: CourseCourseDbLoader
   */
  public static final String TYPE = "CourseCourseDbLoader";

  /**
   * @param id course ID
   * @return zero or more CourseCourse (parents ) for specified course ID (child)
   * @throws PersistenceException
   */
  @Deprecated
  public List<CourseCourse> loadParents(Id id) throws PersistenceException;

  /**
   * @param id course ID
   * @param connection database connection
   * @return zero or more CourseCourse (parents ) for specified course ID (child)
   * @throws PersistenceException
   */
  @Deprecated
  public List<CourseCourse> loadParents(Id id, Connection connection) throws PersistenceException;

  /**
   * Load exactly one parent {@link CourseCourse} row for the
   * specified child course ({@code id}). If there are zero rows or more than one
   * row, an error will be thrown.
   *
   * This method should be used when the DB constraints are not violated (i.e. one child only has one parent).
   *
   * @param id Course ID of the child
   * @return A CourseCourse record containing the parent course.
   * @throws KeyNotFoundException If zero or more than one row is returned.
   * @throws PersistenceException
   */
  public CourseCourse loadParent(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * Load exactly one parent {@link CourseCourse} row for the
   * specified child course ({@code id}). If there are more than one row, an error will be thrown.
   *
   * This method should be used when the DB constraints are not violated (i.e. one child only has one parent).
   *
   * @param id Course ID of the child
   * @param connection database connection
   * @return A CourseCourse record containing the parent course, or null if no parent.
   * @throws KeyNotFoundException If more than one row is returned.
   * @throws PersistenceException
   */
  public CourseCourse loadParent(Id id, Connection connection) throws KeyNotFoundException, PersistenceException;

  /**
   * Load the parent {@link CourseCourse} rows for the
   * specified child course ({@code id}).
   * @param ids  The child course IDs for which parents are requested.
   * @return A list of CourseCourse records containing the parent courses.
   * @throws KeyNotFoundException If zero or more than one row is returned.
   * @throws PersistenceException
   */
  public List<CourseCourse> loadParents(Id... ids) throws KeyNotFoundException, PersistenceException;

  /**
   * Returns the CourseCourse object with the specified parent and child IDs.
   * @param parentId The parent course ID.
   * @param childId The child course ID.
   * @return CourseCourse if exists, null otherwise.
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public CourseCourse loadByParentChildIds(Id parentId, Id childId) throws KeyNotFoundException, PersistenceException;

    /**
     * Returns the CourseCourse object with the specified parent and child IDs.
     * @param parentId The parent course ID.
     * @param childId The child course ID.
     * @param connection database connection
     * @return CourseCourse if exists, null otherwise.
     * @throws KeyNotFoundException
     * @throws PersistenceException
     */
    public CourseCourse loadByParentChildIds(Id parentId, Id childId, Connection connection) throws KeyNotFoundException, PersistenceException;

  /**
   * @param id course ID
   * @return zero or more CourseCourse (children ) for specified course ID (parent)
   * @throws PersistenceException
   */
  public List<CourseCourse> loadByParentId(Id id) throws PersistenceException;

  /**
   * Loads the children using the given {@link Connection}.
   *
   * @param id course ID
   * @param connection database connection
   * @return zero or more CourseCourse (children ) for specified course ID (parent)
   * @throws PersistenceException
   */
  public List<CourseCourse> loadByParentId(Id id, Connection connection) throws PersistenceException;


  /**
   * @param parentCourseId
   * @return zero or more "child" {@link Course}s for a specified course (parent Course ID). In other words,
   * this is a reverse lookup.
   * @throws PersistenceException
   */
  public List<Course> loadChildCoursesByParentId(Id parentCourseId) throws PersistenceException;

    /**
     * A static inner class that allows using the bridge like this:
     * <pre>
     * CourseCourse cc = CourseCourseDbLoader.Default.getInstance().loadById(ccId);
     * </pre>
     *
     */
    public final static class Default
    {
      /**
       * Returns a configured instance of this interface.
       * @return configured instance of CourseCourseDbLoader
       * @throws PersistenceException
       */
      public static CourseCourseDbLoader getInstance() throws PersistenceException
      {
        // The persistence manager is fetched from the service factory on every call and not cached
        // here, so each call gets whatever manager the factory holds at that moment.
        BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
        // The lookup key is the TYPE string, so renaming TYPE breaks the lookup. The cast throws
        // ClassCastException at runtime if the loader registered under "CourseCourseDbLoader" does
        // not implement this interface.
        return (CourseCourseDbLoader) pm.getLoader(CourseCourseDbLoader.TYPE);
      }
    }
}
