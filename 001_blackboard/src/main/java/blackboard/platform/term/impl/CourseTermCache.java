package blackboard.platform.term.impl;

import blackboard.persist.AbstractObjectCache;
import blackboard.persist.Id;
import blackboard.platform.term.CourseTerm;

import java.util.List;

/**
 * Cache of the term assignments of courses, by id and by course id; shared by all
 * {@link CourseTermDAO} instances.
 */
public class CourseTermCache extends AbstractObjectCache<CourseTerm>
{
  public static final String CACHE_NAME = "courseTermCache";

  /**
   * Keeps course-id keys apart from the plain id keys held in the same cache.
   */
  private static final String COURSE_KEY_PREFIX = "course::";

  private static final CourseTermCache INSTANCE = new CourseTermCache();

  public static CourseTermCache getInstance()
  {
    return INSTANCE;
  }

  @Override
  protected String getCacheName()
  {
    return CACHE_NAME;
  }

  /**
   * @return the cached term assignment of the course, or null when none is cached
   */
  public CourseTerm getByCourseId( Id courseId )
  {
    // The key is the prefix plus the course id's external form, the same key that getKeys adds.
    // courseId must not be null.
    return getByKey( courseId.toExternalString(), COURSE_KEY_PREFIX );
  }

  @Override
  protected List<String> getKeys( CourseTerm courseTerm )
  {
    List<String> keys = super.getKeys( courseTerm );
    // Without a course id, an assignment is cached under its id keys only, so getByCourseId cannot
    // find it.
    if ( courseTerm != null && courseTerm.getCourseId() != null )
    {
      keys.add( COURSE_KEY_PREFIX + courseTerm.getCourseId().toExternalString() );
    }
    return keys;
  }
}
