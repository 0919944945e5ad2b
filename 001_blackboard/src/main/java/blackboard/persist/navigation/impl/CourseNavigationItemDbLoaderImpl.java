/*
 * Finds one course navigation item by course and internal handle. It reads NavigationCache first
 * and queries course_navigation_item only on a cache miss.
 */
package blackboard.persist.navigation.impl;

import blackboard.data.navigation.CourseNavigationItem;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.navigation.CourseNavigationItemDbLoader;

/**
 * Loads course navigation items from course_navigation_item, through {@link NavigationCache}.
 */
public class CourseNavigationItemDbLoaderImpl extends NewBaseDbLoader<CourseNavigationItem> implements
    CourseNavigationItemDbLoader
{
  @Override
  public CourseNavigationItem loadByCourseIdAndInternalHandle(Id courseId, String internalHandle)
      throws KeyNotFoundException, PersistenceException
  {
    NavigationCache cache = NavigationCache.getInstance();
    CourseNavigationItem item = cache.getCourseNavItem(courseId, internalHandle);
    // A cache hit returns without touching the database.
    if (item != null)
    {
      return item;
    }
    SimpleSelectQuery query = new SimpleSelectQuery(CourseNavigationItemDbMap.MAP);
    query.addWhere("CourseId", courseId);
    query.addWhere("InternalHandle", internalHandle);
    // After a miss, the loaded item is put into the cache, with the flag true, before it is
    // returned.
    item = super.loadObject(query, null);
    cache.putCourseNavItemInCache(item, true);
    return item;
  }
}
