/*
 * Keeps one GroupAssignmentManagerImpl, created at class initialization, and returns that same
 * object from every getInstance call.
 */
package blackboard.platform.coursecontent;

import blackboard.platform.coursecontent.impl.GroupAssignmentManagerImpl;

/**
 * Hands out the shared GroupAssignmentManager instance.
 */
public class GroupAssignmentManagerFactory
{
  private static final GroupAssignmentManager INSTANCE = new GroupAssignmentManagerImpl();

  /**
   * Private, so the class only serves its static accessor.
   */
  private GroupAssignmentManagerFactory()
  {
  }

  public static GroupAssignmentManager getInstance()
  {
    return INSTANCE;
  }
}
