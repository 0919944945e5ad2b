/*
 * Declares lookups of course menu entries by id, content id, course, internal handle, label and
 * entry point. Every lookup except loadAvailableByCourseId comes in a pair: one form without a
 * Connection and one that uses a caller-supplied Connection. The nested Default class resolves the
 * loader registered under TYPE.
 */
package blackboard.persist.navigation;

import blackboard.base.BbList;
import blackboard.data.navigation.CourseToc;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.List;

/**
 * Loads the entries of course menus (course_toc). Only enabled rows are returned.
 */
public interface CourseTocDbLoader extends Loader
{
  /** Key under which the persistence manager registers this loader. */
  public static final String TYPE = "CourseTocDbLoader";

  /**
   * Each lookup that returns a single CourseToc can throw KeyNotFoundException.
   */
  CourseToc loadById(Id id) throws KeyNotFoundException, PersistenceException;

  CourseToc loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  CourseToc loadByContentId(Id id) throws KeyNotFoundException, PersistenceException;

  CourseToc loadByContentId(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Returns a BbList, while the other multi-row lookups here are declared with a plain List.
   */
  BbList<CourseToc> loadByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException;

  BbList<CourseToc> loadByCourseId(Id courseId, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * This is the only lookup that takes a user id, and it exists only in a form that needs a
   * Connection, so a caller must supply one.
   */
  List<CourseToc> loadAvailableByCourseId(Id courseId, Id userId, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Declared to return a List, so one internal handle can match several entries of a course.
   */
  List<CourseToc> loadByCourseIdAndInternalHandle(Id courseId, String internalHandle) throws KeyNotFoundException, PersistenceException;

  List<CourseToc> loadByCourseIdAndInternalHandle(Id courseId, String internalHandle, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * A label lookup returns a single entry.
   */
  CourseToc loadByCourseIdAndLabel(Id courseId, String strLabel) throws KeyNotFoundException, PersistenceException;

  CourseToc loadByCourseIdAndLabel(Id courseId, String strLabel, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Returns a single entry for the course, unlike loadByCourseId, which returns all of them.
   */
  CourseToc loadEntryPointByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException;

  CourseToc loadEntryPointByCourseId(Id courseId, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Static accessor for the registered loader.
   */
  public static final class Default
  {
    public static CourseTocDbLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast requires the registered loader to implement this interface; otherwise it throws
      // ClassCastException.
      return (CourseTocDbLoader) pm.getLoader(CourseTocDbLoader.TYPE);
    }
  }
}
