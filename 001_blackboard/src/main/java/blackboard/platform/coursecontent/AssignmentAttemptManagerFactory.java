/*
 * Creates one AssignmentAttemptManagerImpl when the class is initialized and returns that same
 * instance on every call, so all callers share it.
 */
package blackboard.platform.coursecontent;

import blackboard.platform.coursecontent.impl.AssignmentAttemptManagerImpl;

/**
 * Hands out the shared AssignmentAttemptManager instance.
 */
public class AssignmentAttemptManagerFactory
{
  private static final AssignmentAttemptManager INSTANCE = new AssignmentAttemptManagerImpl();

  private AssignmentAttemptManagerFactory()
  {
  }

  public static AssignmentAttemptManager getInstance()
  {
    return INSTANCE;
  }
}
