package blackboard.persist.navigation.impl;

import blackboard.data.navigation.CourseNavigationItem;
import blackboard.persist.CacheEh;
import blackboard.persist.Id;
import blackboard.persist.cache.SimpleCache;

/**
 * Cache of course navigation items, kept under their id and under their course and internal
 * handle, and of course navigation applications (prefix course_nav_app:).
 */
public class NavigationCache extends SimpleCache
{
  public static final String CACHE_NAME = "navigationCache";
  /**
   * Both item key kinds start with ITEM_PREFIX, so one prefix flush clears them all. The separate
   * app prefix keeps app entries out of item flushes.
   */
  private static final String ITEM_PREFIX = "course_nav_item:";
  private static final String ITEM_ID_PREFIX = ITEM_PREFIX + "id:";
  private static final String ITEM_HANDLE_PREFIX = ITEM_PREFIX + "course:";
  private static final String COURSE_APP_PREFIX = "course_nav_app:";
  private static final NavigationCache INSTANCE = new NavigationCache();

  private NavigationCache()
  {
    super(CACHE_NAME);
  }

  public static NavigationCache getInstance()
  {
    return INSTANCE;
  }

  /** @return the cached item of the course with the internal handle, or null */
  public CourseNavigationItem getCourseNavItem(Id courseId, String internalHandle)
  {
    return (CourseNavigationItem) getCache().get(CACHE_NAME, handleKey(courseId, internalHandle));
  }

  /**
   * Stores the item under its id and under its course and handle.
   *
   * @param timeToIdle true lets the entries expire after the cache's idle time
   */
  public void putCourseNavItemInCache(CourseNavigationItem item, boolean timeToIdle)
  {
    CacheEh cache = getCache();
    // The same item sits under two keys, "course_nav_item:id:" plus its id and
    // "course_nav_item:course:" plus course id, ":" and handle. Every flush must remove both.
    cache.put(CACHE_NAME, ITEM_ID_PREFIX + item.getId().toExternalString(), item, timeToIdle);
    cache.put(CACHE_NAME, handleKey(item.getCourseId(), item.getInternalHandle()), item, timeToIdle);
  }

  /** Removes the item with this id (external form), under both its keys. */
  public void flushCourseNavItemById(String externalId)
  {
    CacheEh cache = getCache();
    // The item is read before flushing because only it gives the course and handle for the second
    // key. If the id entry is already gone, the handle entry stays.
    CourseNavigationItem cached = (CourseNavigationItem) cache.get(CACHE_NAME, ITEM_ID_PREFIX + externalId);
    cache.flush(CACHE_NAME, ITEM_ID_PREFIX + externalId);
    if (cached != null)
    {
      cache.flush(CACHE_NAME, handleKey(cached.getCourseId(), cached.getInternalHandle()));
    }
  }

  /** Removes every cached item of the course. */
  public void flushCourseNavItemsByCourseId(Id courseId)
  {
    CacheEh cache = getCache();
    // The trailing ":" stops course "A" from also matching keys of a course whose id starts with
    // "A", such as "AB".
    String coursePrefix = ITEM_HANDLE_PREFIX + courseId.toExternalString() + ":";
    // Id keys are flushed first. The prefix flush below removes the handle entries that are needed
    // to find them.
    for (String key : cache.getKeys(CACHE_NAME))
    {
      if (key.startsWith(coursePrefix))
      {
        CourseNavigationItem cached = (CourseNavigationItem) cache.get(CACHE_NAME, key);
        if (cached != null && cached.getId() != null)
        {
          cache.flush(CACHE_NAME, ITEM_ID_PREFIX + cached.getId().toExternalString());
        }
      }
    }
    cache.flushStartsWith(CACHE_NAME, coursePrefix);
  }

  /** Removes every cached course navigation item. */
  public void flushAllCourseNavItems()
  {
    getCache().flushStartsWith(CACHE_NAME, ITEM_PREFIX);
  }

  /** Removes every cached course navigation application. */
  public void flushAllCourseNavApps()
  {
    getCache().flushStartsWith(CACHE_NAME, COURSE_APP_PREFIX);
  }

  private static String handleKey(Id courseId, String internalHandle)
  {
    return ITEM_HANDLE_PREFIX + courseId.toExternalString() + ":" + internalHandle;
  }
}
