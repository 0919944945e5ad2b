package blackboard.persist.navigation.impl;

import blackboard.data.ValidationException;
import blackboard.data.navigation.CourseNavigationApplication;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.navigation.CourseNavigationApplicationDbPersister;

/**
 * Writes the tool settings of courses to course_application with plain INSERT and UPDATE statements
 * (the key comes from course_application_seq).
 */
public class CourseNavigationApplicationDbPersisterImpl extends NewBaseDbPersister<CourseNavigationApplication>
    implements CourseNavigationApplicationDbPersister
{
  public CourseNavigationApplicationDbPersisterImpl()
  {
    super(false);
  }

  @Override
  public void persist(CourseNavigationApplication app) throws ValidationException, PersistenceException
  {
    // Inserts and updates go through CourseNavigationApplicationDbMap, so a mapping added there is
    // written with no change here.
    super.doPersist(CourseNavigationApplicationDbMap.MAP, app, null);
  }
}
