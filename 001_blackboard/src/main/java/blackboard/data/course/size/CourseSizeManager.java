package blackboard.data.course.size;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.dao.impl.DAOSupport;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;

/**
 * Loads and saves the measured disk usage of courses ({@link CourseSize}, table course_size).
 */
public class CourseSizeManager extends SimpleDAO<CourseSize>
{
  /**
   * Single shared instance; the constructor is private.
   */
  private static final CourseSizeManager INSTANCE = new CourseSizeManager();

  public static CourseSizeManager getInstance()
  {
    return INSTANCE;
  }

  private CourseSizeManager()
  {
    super( CourseSize.class );
  }

  /**
   * @param courseId the course's id
   * @return the course's size record
   * @throws KeyNotFoundException when the course has not been measured yet
   */
  public CourseSize loadByCourseId( Id courseId ) throws KeyNotFoundException
  {
    DAOSupport<CourseSize> support = getDAOSupport();
    SimpleSelectQuery query = new SimpleSelectQuery( support.getMap() );
    // Filters by the mapped name courseId, which is column crsmain_pk1. When no row matches, the
    // load throws KeyNotFoundException.
    query.addWhere( "courseId", courseId );
    return support.load( query );
  }

  /**
   * Inserts a new record or updates the stored one.
   */
  public void save( CourseSize courseSize )
  {
    persist( courseSize );
  }
}
