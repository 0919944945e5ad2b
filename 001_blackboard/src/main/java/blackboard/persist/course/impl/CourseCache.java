package blackboard.persist.course.impl;

import blackboard.data.course.Course;
import blackboard.persist.CacheEh;
import blackboard.persist.Id;
import blackboard.persist.cache.SimpleCache;

/**
 * One Course is stored under three keys (pk, course_id, batch_uid) in the same named cache, so
 * every entry has up to three aliases that must be kept in step.
 */
public class CourseCache extends SimpleCache
{
  public static final String CACHE_NAME = "courseCache";
  private static final CourseCache courseCache = new CourseCache();
  private final static String COURSE_ID_KEY_PREFIX = "course:course_id:";
  private final static String ID_KEY_PREFIX = "course:id:";
  private final static String BATCH_UID_KEY_PREFIX = "course:batch_uid:";

  /**
   * Constructor for CourseCache. The course cache stores
   * {@link blackboard.data.course.Course} objects by ID, course_id, and
   * batch_uid, so they can be retrieved quickly by different means.
   */
  private CourseCache()
  {
    super(CACHE_NAME);
  }

  /**
   * Gets the singleton instance of the {@link CourseCache}.
   * 
   * @return The singleton instance of {@link CourseCache}
   * @see CacheEh
   */
  public final static CourseCache getInstance()
  {
    return courseCache;
  }

  /**
   * Get a course object from the cache by ID.
   * 
   * @param courseId The course's ID
   * @return The requested course object if it exists in the cache or null otherwise
   * @throws NullPointerException if courseId is null
   */
  public Course getCourseById(Id courseId)
  {
    // Keys use the external string form of the Id, matching the form putCourseInCache writes; a
    // different form would never hit.
    return (Course)getCache().get(CACHE_NAME, ID_KEY_PREFIX + courseId.toExternalString());
  }

  /**
   * Get a course object from the cache by course ID.
   * 
   * @param courseid The course's course_id string
   * @return The requested course object if it exists in the cache or null otherwise
   */
  public Course getCourseByCourseId(String courseid)
  {
    return (Course)getCache().get(CACHE_NAME, COURSE_ID_KEY_PREFIX + courseid);
  }

  /**
   * Get a course object from the cache by batch UID.
   * 
   * @param batchuid The course's batch UID string
   * @return The requested course object if it exists in the cache or null otherwise
   */
  public Course getCourseByBatchUid(String batchuid)
  {
    return (Course)getCache().get(CACHE_NAME, BATCH_UID_KEY_PREFIX + batchuid);
  }

  /**
   * Puts a course in the CourseCache.
   * 
   * @param course {@link blackboard.data.course.Course} object
   * @throws NullPointerException if course is null
   */
  public void putCourseInCache(Course course)
  {
    // A null course_id or batch_uid still yields a key ending in "null", since string
    // concatenation does not reject null.
    String cacheIdKey = ID_KEY_PREFIX + course.getId().toExternalString();
    String cacheCourseIdKey = COURSE_ID_KEY_PREFIX + course.getCourseId();
    String cacheBatchUidKey = BATCH_UID_KEY_PREFIX + course.getBatchUid();

    CacheEh cache = getCache();

    // The three puts are not atomic; a concurrent reader may see the course under one key before
    // the others.
    cache.put(CACHE_NAME, cacheIdKey, course);
    cache.put(CACHE_NAME, cacheCourseIdKey, course);
    cache.put(CACHE_NAME, cacheBatchUidKey, course);
  }

  /**
   * Flush the course with the given ID from the cache. No exception is thrown
   * if the course is not found in the cache.
   * 
   * @param courseId The course's ID
   * @throws NullPointerException if courseId is null
   */
  public void flushCourseById(Id courseId)
  {
    CacheEh cache = getCache();

    String cacheIdKey = ID_KEY_PREFIX + courseId.toExternalString();

    // The alias keys can only be rebuilt from the cached object, so a course missing under its pk
    // key leaves any course_id or batch_uid entries in place.
    Course course = (Course)cache.get(CACHE_NAME, cacheIdKey);

    if(course != null)
    {
      // Aliases come from the cached copy, not the current row; if course_id changed since
      // caching, the old alias is the one flushed, which is the one that matters.
      String cacheCourseIdKey = COURSE_ID_KEY_PREFIX + course.getCourseId();
      String cacheBatchUidKey = BATCH_UID_KEY_PREFIX + course.getBatchUid();

      cache.flush(CACHE_NAME, cacheIdKey);
      cache.flush(CACHE_NAME, cacheCourseIdKey);
      cache.flush(CACHE_NAME, cacheBatchUidKey);
    }
  }

  /**
   * Flushes all courses from the CourseCache.
   */
  public void flushAllCourses()
  {
    getCache().flushAll(CACHE_NAME, false);
  }
}
