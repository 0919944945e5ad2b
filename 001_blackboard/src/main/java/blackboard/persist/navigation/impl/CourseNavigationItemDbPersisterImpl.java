/*
 * Writes and deletes course navigation item rows and keeps the navigation cache in step with each
 * change. Each write first changes the database, through the base persister, a delete procedure
 * query or a named external query. It then updates or flushes the matching NavigationCache
 * entries. A cache failure is rethrown as PersistenceException only after the database change has
 * run, so callers can get an error even though the row was written. The single-argument overloads
 * delegate with a null connection.
 */
package blackboard.persist.navigation.impl;

import blackboard.data.ValidationException;
import blackboard.data.navigation.CourseNavigationItem;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.external.ExternalModificationQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.StringWrapper;
import blackboard.persist.navigation.CourseNavigationItemDbPersister;

import java.sql.Connection;

/**
 * CourseNavigationItem Persister Implementation
 * 
 */
public class CourseNavigationItemDbPersisterImpl extends NewBaseDbPersister<CourseNavigationItem> implements
        CourseNavigationItemDbPersister
{
  /**
   * Persists a CourseNavigationItem in the database and puts it in the navigation cache.
   */
  public void persist(CourseNavigationItem target) throws ValidationException, PersistenceException
  {
    persist(target, null);
  }

  public void persist(CourseNavigationItem target, Connection con) throws ValidationException, PersistenceException
  {
    super.doPersist(CourseNavigationItemDbMap.MAP, target, con);

    // The cache is touched only after doPersist returns, so a validation or database failure
    // leaves the cached item unchanged.
    try {
      NavigationCache.getInstance().putCourseNavItemInCache(target, true);
    } catch (Exception e) {
      throw new PersistenceException("Problem putting course nav item from cache. ", e);
    }
  }

  /**
   * Deletes a CourseNavigationItem from the database and flushes it from the cache
   */
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // Only the "id" parameter is set here; deleteByCourseId uses the same map's delete procedure
    // with "CourseId" instead.
    DeleteProcedureQuery query = new DeleteProcedureQuery(CourseNavigationItemDbMap.MAP);
    query.addParameter("id", id);
    super.runQuery(query, con);

    try {
      // Single items are flushed by the external string form of the id, while the course-wide
      // flushes below take the Id object itself.
      NavigationCache.getInstance().flushCourseNavItemById(id.toExternalString());
    } catch (Exception e) {
      throw new PersistenceException("Unable to flush course nav item from cache.", e);
    }
  }

  /**
   * Deletes the CourseNavigationItems of a course from the database and flushes them from the cache
   */
  public void deleteByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException
  {
    deleteByCourseId(courseId, null);
  }

  public void deleteByCourseId(Id courseId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    DeleteProcedureQuery query = new DeleteProcedureQuery(CourseNavigationItemDbMap.MAP);
    // One call removes every navigation item of the course, so the cache flush that follows clears
    // the whole course rather than single items.
    query.addParameter("CourseId", courseId);
    super.runQuery(query, con);

    try {
      NavigationCache.getInstance().flushCourseNavItemsByCourseId(courseId);
    } catch (Exception e) {
      throw new PersistenceException("Unable to flush course nav item from cache by course id.", e);
    }
  }

  /**
   * Updates the rows through a named external query, then flushes the course's entries from the
   * navigation cache.
   */
  public void updateByCourseIdAndApplication(Id courseId, String application, boolean enabled) throws PersistenceException
  {
    ExternalModificationQuery query = ExternalQueryFactory.getInstance()
        .loadModify("core/navigation/course_navigation_item.update_enabled_by_courseid_and_application");
    // The boolean is stored as the strings "Y" and "N", for example enabled=false becomes "N".
    query.setValue("enabled", new StringWrapper(enabled ? "Y" : "N", false));
    query.setValue("course_id", courseId);
    query.setValue("application", new StringWrapper(application, false));

    // Unlike the delete methods, this goes through _pm.runDbQuery rather than super.runQuery, and
    // this method takes no caller connection.
    _pm.runDbQuery(query);

    try {
      // The update can change several items of the course that share the application, so every
      // cached item of that course is flushed.
      NavigationCache.getInstance().flushCourseNavItemsByCourseId(courseId);
    } catch (Exception e) {
      throw new PersistenceException("Unable to flush course nav item from cache by course id.", e);
    }
  }
}
