/*
 * Reads course_application rows with SimpleSelectQuery over CourseNavigationApplicationDbMap. The
 * map resolves property names such as CourseId and Application to columns, and the base loader
 * unmarshals the rows.
 */
package blackboard.persist.navigation.impl;

import blackboard.data.navigation.CourseNavigationApplication;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.navigation.CourseNavigationApplicationDbLoader;

import java.util.List;

/**
 * Loads the tool settings of courses from course_application through
 * {@link CourseNavigationApplicationDbMap}.
 */
public class CourseNavigationApplicationDbLoaderImpl extends NewBaseDbLoader<CourseNavigationApplication> implements
    CourseNavigationApplicationDbLoader
{
  @Override
  public List<CourseNavigationApplication> loadByCourseId(Id courseId) throws KeyNotFoundException,
      PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseNavigationApplicationDbMap.MAP);
    query.addWhere("CourseId", courseId);
    // Ordering by Application keeps the order of the list the same from one call to the next.
    query.addOrderBy("Application", true);
    return super.loadList(query, null);
  }

  @Override
  public CourseNavigationApplication loadByCourseIdAndApplication(Id courseId, String application)
      throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseNavigationApplicationDbMap.MAP);
    query.addWhere("CourseId", courseId);
    // Course and application together select one row, which loadObject returns as a single object.
    query.addWhere("Application", application);
    return super.loadObject(query, null);
  }
}
