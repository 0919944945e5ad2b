/*
 * Declares saving and deleting of course registry entries: by id, by key within one course and by
 * key in all courses. Every operation but deleteByKey has a Connection overload. Default fetches
 * the implementation that the database persistence manager registers under TYPE.
 */
package blackboard.persist.registry;

import blackboard.data.ValidationException;
import blackboard.data.registry.CourseRegistryEntry;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

/**
 * Saves and deletes course settings of the course registry.
 */
public interface CourseRegistryEntryDbPersister extends Persister
{
  /**
   * Lookup name passed to pm.getPersister, so it must match the name the implementation is
   * registered under.
   */
  public static final String TYPE = "CourseRegistryEntryDbPersister";

  void persist(CourseRegistryEntry entry) throws ValidationException, PersistenceException;

  void persist(CourseRegistryEntry entry, Connection con) throws ValidationException, PersistenceException;

  void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Deletes the entry with this key in the course.
   */
  void deleteByKeyAndCourseId(String strKey, Id courseId) throws KeyNotFoundException, PersistenceException;

  /**
   * Connection form of deleteByKeyAndCourseId; deleteByKey has no such form.
   */
  void deleteByKeyAndCourseId(String strKey, Id courseId, Connection con) throws KeyNotFoundException,
      PersistenceException;

  /**
   * Deletes the entries with this key in every course.
   */
  void deleteByKey(String strKey) throws PersistenceException;

  public static final class Default
  {
    public static CourseRegistryEntryDbPersister getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // Uses getPersister where the loader's Default uses getLoader. The cast throws
      // ClassCastException if the object registered under TYPE does not implement this interface.
      return (CourseRegistryEntryDbPersister) pm.getPersister(CourseRegistryEntryDbPersister.TYPE);
    }
  }
}
