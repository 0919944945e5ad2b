/*
 * Declares lookups of course registry entries by id, by key across all courses and by key within
 * one course, each with an overload that takes a Connection. Default fetches the implementation
 * that the database persistence manager registers under TYPE.
 */
package blackboard.persist.registry;

import blackboard.data.registry.CourseRegistryEntry;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.List;

/**
 * Loads course settings from the course registry.
 */
public interface CourseRegistryEntryDbLoader extends Loader
{
  /**
   * Must equal the name the implementation is registered under, because Default looks the loader
   * up by this string.
   */
  public static final String TYPE = "CourseRegistryEntryDbLoader";

  CourseRegistryEntry loadById(Id id) throws KeyNotFoundException, PersistenceException;

  CourseRegistryEntry loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads the entries with this key in every course.
   */
  List<CourseRegistryEntry> loadByKey(String strKey) throws KeyNotFoundException, PersistenceException;

  List<CourseRegistryEntry> loadByKey(String strKey, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads the entry with this key in the course; KeyNotFoundException when the course has none.
   */
  CourseRegistryEntry loadByKeyAndCourseId(String strKey, Id courseId) throws KeyNotFoundException, PersistenceException;

  CourseRegistryEntry loadByKeyAndCourseId(String strKey, Id courseId, Connection con) throws KeyNotFoundException,
      PersistenceException;

  public static final class Default
  {
    public static CourseRegistryEntryDbLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast throws ClassCastException if the object registered under TYPE does not implement
      // this interface.
      return (CourseRegistryEntryDbLoader) pm.getLoader(CourseRegistryEntryDbLoader.TYPE);
    }
  }
}
