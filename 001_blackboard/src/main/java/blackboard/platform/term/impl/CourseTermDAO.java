package blackboard.platform.term.impl;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleCachedDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.query.Criteria;
import blackboard.platform.term.CourseTerm;
import blackboard.platform.term.Term;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO for {@link CourseTerm} (table course_term), backed by the shared {@link CourseTermCache}.
 */
public final class CourseTermDAO extends SimpleCachedDAO<CourseTerm>
{
  private CourseTermDAO()
  {
    super(CourseTerm.class, CourseTermCache.getInstance());
  }

  /**
   * Each call makes a new DAO, but all of them share one CourseTermCache, so they see the same
   * cached entries.
   */
  public static CourseTermDAO get()
  {
    return new CourseTermDAO();
  }

  /**
   * @return the term assignment of the course
   * @throws KeyNotFoundException if the course is in no term
   */
  public CourseTerm loadByCourse(Id courseId) throws KeyNotFoundException
  {
    // The cache is tried first, and only a miss queries the database.
    CourseTerm cached = CourseTermCache.getInstance().getByCourseId(courseId);
    if (cached != null)
    {
      return cached;
    }
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("courseId", courseId);
    CourseTerm loaded = getDAOSupport().load(q);
    // The put caches the row under both its id and its course key, so the next call for this
    // course stays in memory.
    CourseTermCache.getInstance().put(loaded);
    return loaded;
  }

  /**
   * @return the term assignments of the courses that are in a term
   */
  public List<CourseTerm> loadByCourseIds(List<Id> courseIds)
  {
    // Returns at once: no query runs, and an empty IN list would not be valid SQL.
    if (courseIds == null || courseIds.isEmpty())
    {
      return new ArrayList<>();
    }
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    Criteria criteria = q.getCriteria();
    criteria.add(criteria.in("courseId", courseIds.toArray()));
    // This neither reads nor fills the cache. Courses in no term are absent, so the list can be
    // shorter than courseIds.
    return getDAOSupport().loadList(q);
  }

  /**
   * Takes the course out of its term.
   */
  public void deleteByCourse(Id courseId)
  {
    final JdbcQueryHelper delete = new JdbcQueryHelper("delete from course_term where crsmain_pk1 = ?");
    delete.setId(1, courseId);
    delete.executeUpdate();
    // Evicted after the delete, so loadByCourse does not go on returning the removed assignment.
    CourseTerm cached = CourseTermCache.getInstance().getByCourseId(courseId);
    if (cached != null)
    {
      CourseTermCache.getInstance().remove(cached);
    }
  }

  /**
   * @return the term assignments of the courses the user is enrolled in
   */
  public List<CourseTerm> loadByUserId(Id userId) throws PersistenceException
  {
    // The columns are read by position below: 1 is the assignment id, 2 the term, 3 the course.
    // This bypasses the cache.
    final JdbcQueryHelper query = new JdbcQueryHelper(
        "select ct.pk1, ct.term_pk1, ct.crsmain_pk1 from course_term ct"
        + " join course_users cu on cu.crsmain_pk1 = ct.crsmain_pk1 where cu.users_pk1 = ?");
    query.setId(1, userId);
    final List<CourseTerm> result = new ArrayList<>();
    try
    {
      while (query.next())
      {
        CourseTerm ct = new CourseTerm(query.getId(2, Term.DATA_TYPE), query.getId(3, Course.DATA_TYPE));
        // The id is set separately, because the constructor takes only the term and the course.
        ct.setId(query.getId(1, CourseTerm.DATA_TYPE));
        result.add(ct);
      }
      return result;
    }
    finally
    {
      query.close();
    }
  }

  /**
   * @return how many courses of the term the user is enrolled in
   */
  public int loadCountByTermAndUser(Id userId, Id termId) throws PersistenceException
  {
    try
    {
      final JdbcQueryHelper query = new JdbcQueryHelper(
          "select count(*) from course_term ct join course_users cu on cu.crsmain_pk1 = ct.crsmain_pk1"
          + " where cu.users_pk1 = ? and ct.term_pk1 = ?");
      query.setId(1, userId);
      query.setId(2, termId);
      try
      {
        // count(*) gives one row; 0 covers the case where no row comes back.
        return query.next() ? query.getInt(1) : 0;
      }
      finally
      {
        query.close();
      }
    }
    catch (PersistenceRuntimeException e)
    {
      // Errors from the query and from close become the checked exception the signature declares.
      throw new PersistenceException(e);
    }
  }
}
