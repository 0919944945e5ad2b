/*
 * Loads courses from course_main through CourseDbMap, joining course_users for a user's courses
 * and reading course_term for a term's courses. The lookups by id, course id and batch uid follow
 * one pattern. With no connection, they try CourseCache first and, on a miss, loadAndCache queries
 * the database and stores the result. With a connection, they always query and never store. The
 * ignore-row-status loads neither read nor write the cache, and the bHeavy flag is accepted by the
 * overloads but read by none of them.
 */
package blackboard.persist.course.impl;

import blackboard.base.BbList;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoaderEx;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads courses from course_main through {@link CourseDbMap}. Loads by id, course id and batch uid
 * made on the loader's own connection go through {@link CourseCache}.
 */
public class CourseDbLoaderImpl extends NewBaseDbLoader<Course> implements CourseDbLoaderEx
{
  /**
   * Read by the id, course id and batch uid lookups; only loadAndCache writes to it, through
   * putCourseInCache.
   */
  private final CourseCache _cache = CourseCache.getInstance();

  @Override
  public Course loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, null, false);
  }

  @Override
  public Course loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, con, false);
  }

  @Override
  public Course loadById(Id id, Connection con, boolean bHeavy) throws KeyNotFoundException, PersistenceException
  {
    // A connection supplied by the caller skips the cache, so a load on it always queries
    // course_main.
    if (con == null)
    {
      Course cached = _cache.getCourseById(id);
      if (cached != null)
      {
        return cached;
      }
    }
    return loadAndCache("id", id, con, true);
  }

  @Override
  public Course loadByIdIgnoreRowStatus(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadByIdIgnoreRowStatus(id, null, false);
  }

  @Override
  public Course loadByIdIgnoreRowStatus(Id id, Connection con, boolean bHeavy) throws KeyNotFoundException,
      PersistenceException
  {
    // enabledOnly false adds no row status condition, and loadAndCache stores only enabled loads,
    // so a disabled course never enters the cache through this path.
    return loadAndCache("id", id, con, false);
  }

  @Override
  public Course loadByCourseId(String courseId) throws KeyNotFoundException, PersistenceException
  {
    return loadByCourseId(courseId, null, false);
  }

  @Override
  public Course loadByCourseId(String courseId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    return loadByCourseId(courseId, con, false);
  }

  @Override
  public Course loadByCourseId(String courseId, Connection con, boolean bHeavy) throws KeyNotFoundException,
      PersistenceException
  {
    if (con == null)
    {
      Course cached = _cache.getCourseByCourseId(courseId);
      if (cached != null)
      {
        return cached;
      }
    }
    return loadAndCache("CourseId", courseId, con, true);
  }

  @Override
  public Course loadByCourseIdIgnoreRowStatus(String courseId) throws KeyNotFoundException, PersistenceException
  {
    // Same as loadByIdIgnoreRowStatus but keyed by CourseId, always on a null connection and with
    // no cache read or write.
    return loadAndCache("CourseId", courseId, null, false);
  }

  @Override
  public Course loadByBatchUid(String batchUid) throws KeyNotFoundException, PersistenceException
  {
    return loadByBatchUid(batchUid, null);
  }

  @Override
  public Course loadByBatchUid(String batchUid, Connection con) throws KeyNotFoundException, PersistenceException
  {
    if (con == null)
    {
      Course cached = _cache.getCourseByBatchUid(batchUid);
      if (cached != null)
      {
        return cached;
      }
    }
    return loadAndCache("BatchUid", batchUid, con, true);
  }

  @Override
  public BbList<Course> loadByUserId(Id userId) throws KeyNotFoundException, PersistenceException
  {
    return loadByUserId(userId, null);
  }

  @Override
  public BbList<Course> loadByUserId(Id userId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // Here "cm" is the course and "cu" the membership, joined on the membership's CourseId equal
    // to the course id. Single-object mode returns only the course of each row.
    SimpleJoinQuery query = new SimpleJoinQuery(CourseDbMap.MAP, "cm");
    query.setSingleObject(true);
    query.addJoin(SimpleJoinQuery.JoinType.Inner, CourseMembershipDbMap.MAP, "cu", "CourseId", "id", false);
    Criteria criteria = query.getCriteria();
    CriterionBuilder cu = criteria.createBuilder("cu");
    criteria.add(cu.equal("UserId", userId));
    // Both the membership and the course must have row status 0, so a disabled course is left out
    // even when the user's enrollment in it is enabled.
    criteria.add(cu.equal("RowStatus", Integer.valueOf(0)));
    criteria.add(criteria.createBuilder("cm").equal("RowStatus", Integer.valueOf(0)));
    query.getOrderBy().ascending("CourseId");
    // List results bypass the cache, even when the connection is null.
    return super.loadList(query, con);
  }

  @Override
  public List<Course> loadByTermId(Id termId) throws KeyNotFoundException, PersistenceException
  {
    // course_term links a course to its term; the courses are those whose pk1 the links name.
    final List<Id> courseIds = new ArrayList<Id>();
    JdbcQueryHelper helper = new JdbcQueryHelper("select crsmain_pk1 from course_term where term_pk1 = ?");
    helper.setId(1, termId);
    helper.forEach(row -> courseIds.add(row.getId(1, Course.DATA_TYPE)));
    // An empty term returns at once, so the IN criterion below is never built from an empty array.
    if (courseIds.isEmpty())
    {
      return new BbList<Course>();
    }
    SimpleSelectQuery query = new SimpleSelectQuery(CourseDbMap.MAP);
    Criteria criteria = query.getCriteria();
    // The cast makes the ids the varargs elements rather than a single array argument.
    criteria.add(criteria.createBuilder().in("id", (Object[]) courseIds.toArray(new Id[0])));
    query.addWhere("RowStatus", Integer.valueOf(0));
    // Several course_term links to the same course still return that course once, since the IN
    // condition matches each course row once.
    return super.loadList(query, null);
  }

  @Override
  public Course loadSystemCourse() throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseDbMap.MAP);
    // Filters only on service level, with no row status condition, no cache and a null connection.
    query.addWhere("ServiceLevelType", Course.ServiceLevel.SYSTEM);
    return super.loadObject(query, null);
  }

  /**
   * Loads one course where the named property equals the value and, when the lookup went to the
   * database on the loader's own connection, keeps it in the cache.
   */
  private Course loadAndCache(String property, Object value, Connection con, boolean enabledOnly)
      throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseDbMap.MAP);
    // The property is a mapped property name, not a column name. For example, ("CourseId", "X",
    // null, true) adds CourseId = X and RowStatus = 0, loads the row and caches it.
    query.addWhere(property, value);
    if (enabledOnly)
    {
      query.addWhere("RowStatus", Integer.valueOf(0));
    }
    Course course = super.loadObject(query, con);
    // If loadObject throws, nothing is cached. Caching only enabled loads on the loader's own
    // connection keeps the cache limited to courses read with the row status 0 filter.
    if (con == null && enabledOnly)
    {
      _cache.putCourseInCache(course);
    }
    return course;
  }
}
