package blackboard.platform.course;

import blackboard.platform.BbServiceManager;

/**
 * Hands out the CourseGroupManager. No implementation of the manager is part of the code yet, so
 * it is looked up as a registered service; the lookup fails with a RuntimeBbServiceException while
 * none is registered.
 */
public class CourseGroupManagerFactory
{
  private CourseGroupManagerFactory()
  {
  }

  public static CourseGroupManager getInstance()
  {
    return BbServiceManager.safeLookupService(CourseGroupManager.class);
  }
}
