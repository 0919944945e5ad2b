package blackboard.platform.blog;

import blackboard.platform.BbServiceManager;

/**
 * Hands out the BlogGradeManager. No implementation of the manager is part of the code yet, so it
 * is looked up as a registered service; the lookup fails with a RuntimeBbServiceException while
 * none is registered.
 */
public class BlogGradeManagerFactory
{
  private BlogGradeManagerFactory()
  {
  }

  public static BlogGradeManager getInstance()
  {
    return BbServiceManager.safeLookupService(BlogGradeManager.class);
  }
}
