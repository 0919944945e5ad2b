/*
 * Saves and deletes course records on top of a generic mapped database persister. Every persist
 * overload funnels into the four-argument persist, which skips unchanged courses and loads the
 * prior state when it is not given. It then writes the row through the base class's doPersist,
 * which reaches the doInsert override here. Afterwards it translates known constraint violations,
 * flushes the course cache, and reacts to enable and disable transitions and to style changes.
 * Deletion checks the delete permission, lets extension listeners act before any row is removed,
 * runs a delete procedure, and then clears caches, marks content metadata orphaned and raises a
 * course-deleted event.
 */
package blackboard.persist.course.impl;

import blackboard.base.AppVersion;
import blackboard.data.UniversallyIdentifiableUtil;
import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.course.CourseManagerExFactory;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.DuplicateBatchUidException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceConstraintException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseDbLoaderEx;
import blackboard.persist.course.CourseDbPersister;
import blackboard.persist.course.CourseDbPersisterEx;
import blackboard.persist.course.CourseInsertProcedureQuery;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.ModifyingUserIdMapping;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.course.CourseLifecycleListener;
import blackboard.platform.course.event.CourseLifecycleEventManager;
import blackboard.platform.coursemap.CourseMapManagerFactory;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.SecurityUtil;
import blackboard.util.ExceptionUtil;
import blackboard.util.StringUtil;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.util.Collection;

public class CourseDbPersisterImpl extends NewBaseDbPersister<Course> implements CourseDbPersister,
        CourseDbPersisterEx
{
  /*
   * Unique-key constraints whose violation means a duplicate course.
   */
  private static final String[] DUPLICATE_COURSE_CONSTRAINTS = new String[] { "course_main_ak1",
      "course_main_ak2", "course_main_ak3" };

  /*
   * Constraint name for an invalid data source violation.
   */
  private static final String DATASOURCE_CONSTRAINT = "course_main_fk4";

  /**
   * Null means no root node id was supplied, so doInsert uses the generic insert. Each call to the
   * four-argument persist with a dirty target overwrites it, possibly with null.
   */
  private final ThreadLocal<Id> _threadNodeId = new ThreadLocal<>();

  @Override
  public void init(BbPersistenceManager pm, AppVersion appVersion)
  {
    super.init(pm, appVersion);
    // Runs after the base initialisation and sets up the permissions for the "Course" entity that
    // this persister works under.
    initPermissions("Course");
  }

  /**
   * Each overload passes null for what it lacks. A missing old course is loaded later, and a
   * missing connection is handed on as null.
   */
  @Override
  public void persist(Course target) throws PersistenceException, ValidationException
  {
    persist(target, null, null, null);
  }

  @Override
  public void persist(Course target, Course oldCourse) throws PersistenceException,
      ValidationException
  {
    persist(target, null, oldCourse, null);
  }

  @Override
  public void persist(Course target, Connection con) throws PersistenceException,
      ValidationException
  {
    persist(target, null, null, con);
  }

  @Override
  public void persist(Course target, Course oldCourse, Connection con) throws PersistenceException,
      ValidationException
  {
    persist(target, null, oldCourse, con);
  }

  @Override
  public void persist(Course target, Id nodeId) throws PersistenceException, ValidationException
  {
    persist(target, nodeId, null, null);
  }

  @Override
  public void persist(Course target, Id nodeId, Course oldCourse) throws PersistenceException,
      ValidationException
  {
    persist(target, nodeId, oldCourse, null);
  }

  @Override
  public void persist(Course target, Id nodeId, Connection con) throws PersistenceException,
      ValidationException
  {
    persist(target, nodeId, null, con);
  }

  /**
   * Saves this object to the BB DB.
   * 
   * @param target
   * @param nodeId
   *          The ID of the course's root node. This must be passed in for new
   *          courses. It will be ignored for update operations.
   * @param con
   * @throws PersistenceException
   */
  @Override
  public void persist(Course target, Id nodeId, Course oldCourse, Connection con)
      throws PersistenceException, ValidationException
  {
    // Bypassing inserts and updates when the object isn't changed
    if (!target.getIsDirty())
      return;
    // The node id is kept in a thread-local field because doInsert, reached through doPersist, has
    // no parameter for it. Each thread therefore sees only its own node id.
    _threadNodeId.set(nodeId);

    // Load old course if it is not given
    if (oldCourse == null)
    {
      try
      {
        // The row-status-ignoring load also finds disabled courses, which the enable and disable
        // checks below depend on. Any failure leaves oldCourse null, and the code below then
        // treats the course as having no prior state.
        oldCourse = ((CourseDbLoaderEx) CourseDbLoader.Default.getInstance())
            .loadByIdIgnoreRowStatus(target.getId(), null, true);
      }
      catch (Exception e)
      {
        // If we can't load for any reason (e.g., new course), do nothing
      }
    }

    try
    {
      // New courses use a copy of the map that also records the modifying user
      DbObjectMap map = CourseDbMap.MAP;
      Id targetId = target.getId();
      // A target without a valid primary key is a course not yet inserted. The shared static map
      // is cloned before the modifying-user mapping is added, so the extra column applies only to
      // this insert.
      if (!Id.isValidPkId(targetId))
      {
        map = (DbObjectMap) map.clone();
        ModifyingUserIdMapping userIdMapping = new ModifyingUserIdMapping();
        map.addMapping(userIdMapping);
      }
      UniversallyIdentifiableUtil.prePersist(target, Course.UUID_PERSISTER);

      super.doPersist(map, target, con);
    }
    catch (PersistenceException e)
    {
      // Only these constraints are translated. A violation of course_main_ak2, for example,
      // becomes a DuplicateBatchUidException, and one of course_main_fk4 becomes a
      // PersistenceConstraintException carrying the SQL cause's message. Any other failure is
      // rethrown unchanged, so nothing after this block runs.
      if (ExceptionUtil.isSqlConstraintViolation(e, DUPLICATE_COURSE_CONSTRAINTS))
      {
        throw new DuplicateBatchUidException(e);
      }
      else if (ExceptionUtil.isSqlConstraintViolation(e, DATASOURCE_CONSTRAINT))
      {
        Throwable sqlException = e.getCause();
        throw new PersistenceConstraintException(DATASOURCE_CONSTRAINT, sqlException.getMessage(),
            sqlException);
      }
      throw e;
    }

    // This runs after the write and sets only the in-memory value. A course with id "HIST101" and
    // an empty batch uid ends up with batch uid "HIST101" on the object.
    if (StringUtil.isEmpty(target.getBatchUid()))
    {
      target.setBatchUid(target.getCourseId());
    }

    try
    {
      CourseCache courseCache = CourseCache.getInstance();
      // A failed flush is only logged at debug level, so the persist still counts as successful.
      courseCache.flushCourseById(target.getId());
    }
    catch (Exception exc)
    {
      LogServiceFactory.getInstance().logDebug("Course flush failed", exc);
    }

    // If enabling course, register course available event
    if (oldCourse != null && target.getBbAttributes().getInteger("RowStatus").intValue() == 0)
    {
      try
      {
        final Course course = oldCourse;
        // The registration runs with this class's own protection domain instead of the caller's. A
        // checked exception from it surfaces wrapped in a PrivilegedActionException and is
        // rethrown as an unchecked PersistenceRuntimeException.
        AccessController
            .doPrivileged((PrivilegedExceptionAction<Object>) () -> {
              CourseAvailableEventManager.Factory.getInstance().registerCourseAvailable(
                  target, course);
              return null;
            });
      }
      catch (java.security.PrivilegedActionException e)
      {
        throw new PersistenceRuntimeException(e);
      }
    }

    // Update the cached course users when the course becomes disabled
    if (((oldCourse == null
        && target.getBbAttributes().getInteger("RowStatus").intValue() != 0)
        || (oldCourse != null
            && oldCourse.getBbAttributes()
                .getInteger("RowStatus").intValue() == 0
            && target.getBbAttributes().getInteger("RowStatus").intValue() != 0)))
    {
      // The disabled procedure runs for a course with no prior state whose row status is nonzero,
      // or for a move from 0 to nonzero. A move from 2 to 0, for example, takes the enabled branch
      // instead. If the status is unchanged, neither procedure runs.
      cacheUsersForDisabled(target, con);
    }
    // or when it becomes enabled again
    else if (oldCourse != null
        && oldCourse.getBbAttributes().getInteger("RowStatus").intValue() != 0
        && target.getBbAttributes().getInteger("RowStatus").intValue() == 0)
    {
      cacheUsersForEnabled(target, con);
    }

    // The course map cache is dropped only when a prior state exists and at least one of the four
    // style values differs.
    if (oldCourse != null && hasCourseStyleChanged(target, oldCourse))
    {
      CourseMapManagerFactory.getInstance().invalidateCache(target.getId());
    }
  }

  @Override
  protected void doInsert(DbObjectMap map, Course target, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    // The value read here is the one set by the persist call running on this same thread.
    Id nodeId = _threadNodeId.get();
    if (nodeId != null)
    {
      // With a node id, a dedicated insert procedure receives the root node alongside the mapped
      // columns.
      runQuery(new CourseInsertProcedureQuery(map, target, nodeId), con);
    }
    else
    {
      super.doInsert(map, target, con);
    }
    // This runs after either insert path, so every newly inserted course goes through the
    // conditional conversion.
    CourseManagerExFactory.getInstance().conditionallyConvertNewCourseToUltra(target);
  }

  @Override
  protected void doUpdate(DbObjectMap map, Course target, Connection con)
      throws PersistenceException
  {
    super.doUpdate(map, target, con);
  }

  @Override
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  @Override
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // The permission is checked before any side effect, so an unauthorised call changes nothing.
    SecurityUtil.checkPermission(_deletePermission);

    // Unregister the course's resource links
    ContentSystemServiceExFactory.getInstance().getResourceLinkManager()
        .unregisterResourceLinks(id, Id.UNSET_ID);
    // Loading while ignoring row status lets disabled courses be deleted too. The course id is
    // captured now because the metadata step needs it after the row is gone.
    Course course = CourseDbLoaderEx.Default.getInstance().loadByIdIgnoreRowStatus(id);
    String courseId = course.getCourseId();

    // Trigger any preprocessing (before any data is deleted)
    notifyPreDeletionListeners(course);

    DeleteProcedureQuery query = new DeleteProcedureQuery(CourseDbMap.MAP);
    query.addParameter("id", id);
    super.runQuery(query, con);

    CourseCache courseCache = CourseCache.getInstance();
    try
    {
      // Unlike in persist, a failed flush here aborts with a PersistenceException. The database
      // row has already been deleted by this point.
      courseCache.flushCourseById(id);
    }
    catch (Exception e)
    {
      throw new PersistenceException("Error flushing course from cache.", e);
    }
    // Evict the course membership cache
    CourseMembershipDAO.get().evictCache();

    // Organizations and courses mark their orphaned metadata through separate calls, both keyed by
    // the course id string.
    if (course.isOrganization())
    {
      ContentSystemServiceExFactory.getInstance().getMetadataManager()
          .setOrphanedOrgByLocationProperty(courseId);
    }
    else
    {
      ContentSystemServiceExFactory.getInstance().getMetadataManager()
          .setOrphanedCourseByLocationProperty(courseId);
    }

    CourseLifecycleEventManager.Factory.getInstance().handleCourseDeleted(id);
  }

  private void notifyPreDeletionListeners(Course course)
  {
    // Listeners come from the extension registry under this extension point name and are called in
    // the order the registry returns them.
    Collection<CourseLifecycleListener> listeners = ExtensionRegistryFactory.getInstance()
        .getExtensions("blackboard.platform.courseLifecycleListener");

    for (CourseLifecycleListener listener : listeners)
    {
      listener.preprocessForCourseDeletion(course);
    }
  }

  /**
   * @see blackboard.persist.course.CourseDbPersisterEx#persistAssessmentUpgradeInfo(blackboard.data.course.Course)
   */
  @Override
  public void persistAssessmentUpgradeInfo(Course course)
  {
    // Direct SQL that updates only the two assessment upgrade columns of the row matched by the
    // primary key, bypassing the object map and the dirty check.
    JdbcQueryHelper jq = new JdbcQueryHelper(
        "update course_main set asmt_upgrade_version=?, asmt_upgrade_flags=? where pk1=?");

    jq.setLong(1, course.getAssessmentUpgradeVersion());
    jq.setLong(2, course.getAssessmentUpgradeFlags());
    jq.setId(3, course.getId());
    jq.executeUpdate();

    // Flush the course data from cache
    try
    {
      CourseCache courseCache = CourseCache.getInstance();
      // The course is flushed so later cache reads see the new upgrade values. As in persist, a
      // failed flush is only logged.
      courseCache.flushCourseById(course.getId());
    }
    catch (Exception exc)
    {
      LogServiceFactory.getInstance().logDebug("Course flush failed", exc);
    }
  }

  private void cacheUsersForDisabled(Course target, Connection con)
  {
    // The stored procedure runs on the caller's connection, which is null when persist was called
    // without one.
    JdbcQueryHelper cacheSP = new JdbcQueryHelper(con, "{call course_users_crs_disabled(?)}", true);
    cacheSP.setId(1, target.getId());
    cacheSP.execute();
  }

  private void cacheUsersForEnabled(Course target, Connection con)
  {
    JdbcQueryHelper cacheSP = new JdbcQueryHelper(con, "{call course_users_crs_enabled(?)}", true);
    cacheSP.setId(1, target.getId());
    cacheSP.execute();
  }

  private boolean hasCourseStyleChanged(Course target, Course oldCourse)
  {
    // Returns true when any of the four values differs. equals is called on the target's values,
    // so the target must return non-null from each getter.
    return !target.getCourseThemeId().equals(oldCourse.getCourseThemeId())
        || !target.getNavStyle().equals(oldCourse.getNavStyle())
        || !target.getNavColorFg().equals(oldCourse.getNavColorFg())
        || !target.getNavColorBg().equals(oldCourse.getNavColorBg());
  }
}
