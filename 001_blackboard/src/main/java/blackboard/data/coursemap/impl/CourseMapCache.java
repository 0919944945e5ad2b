package blackboard.data.coursemap.impl;

import blackboard.persist.Id;
import blackboard.persist.cache.SimpleCache;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

/**
 * Cache of course map data, one entry per course (key: the course's external id).
 */
public class CourseMapCache extends SimpleCache
{
  private static final String CACHE_NAME = "courseMapData";

  /**
   * Memoized, so the cache is built on the first getInstance call and the same instance is
   * returned afterwards, across threads too.
   */
  private static final Supplier<CourseMapCache> INSTANCE = Suppliers.memoize(() -> new CourseMapCache());

  public static CourseMapCache getInstance()
  {
    return INSTANCE.get();
  }

  private CourseMapCache()
  {
    super(CACHE_NAME);
  }

  /**
   * @return the cached data of the course, or null
   */
  public CourseMapData getCourseMapData(Id courseId)
  {
    // The key is the external id string, so courseId must not be null.
    return (CourseMapData) getCache().get(CACHE_NAME, courseId.toExternalString());
  }

  public void setCourseMapData(Id courseId, CourseMapData data)
  {
    getCache().put(CACHE_NAME, courseId.toExternalString(), data);
  }

  public void flushCourseMapData(Id courseId)
  {
    // After a flush, getCourseMapData returns null for the course until data is set again.
    getCache().flush(CACHE_NAME, courseId.toExternalString());
  }
}
