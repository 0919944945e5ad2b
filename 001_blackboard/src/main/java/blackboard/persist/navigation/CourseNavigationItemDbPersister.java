/*
 * Declares saving and deleting of course navigation items, plus a bulk update by course and
 * application. Each persist and delete method has an overload that takes a caller-supplied
 * Connection. The nested Default class resolves the persister registered under TYPE.
 */
package blackboard.persist.navigation;

import blackboard.data.ValidationException;
import blackboard.data.navigation.CourseNavigationItem;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

/**
 * Saves and removes the navigation items of courses (course menu tool entries).
 */
public interface CourseNavigationItemDbPersister extends Persister
{
  /** Key under which the persistence manager registers this persister. */
  public static final String TYPE = "CourseNavigationItemDbPersister";

  /**
   * This form takes no Connection argument; the overload below runs the same work on a connection
   * the caller passes in.
   */
  void persist(CourseNavigationItem target) throws ValidationException, PersistenceException;

  void persist(CourseNavigationItem target, Connection con) throws ValidationException, PersistenceException;

  void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Deletes by course id rather than by item id; it also has a Connection overload.
   */
  void deleteByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException;

  void deleteByCourseId(Id courseId, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Unlike the other operations, this update has no Connection overload.
   */
  void updateByCourseIdAndApplication(Id courseId, String application, boolean enabled) throws PersistenceException;

  /**
   * Static accessor for the registered persister.
   */
  public static final class Default
  {
    public static CourseNavigationItemDbPersister getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast requires the object registered under TYPE to implement this interface; otherwise
      // it throws ClassCastException.
      return (CourseNavigationItemDbPersister) pm.getPersister(CourseNavigationItemDbPersister.TYPE);
    }
  }
}
