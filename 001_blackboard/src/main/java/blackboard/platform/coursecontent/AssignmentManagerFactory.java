/*
 * Creates one AssignmentManagerImpl when the class is initialized and returns it on every call.
 * The private constructor prevents instances of the factory itself.
 */
package blackboard.platform.coursecontent;

import blackboard.platform.coursecontent.impl.AssignmentManagerImpl;

/**
 * Hands out the shared AssignmentManager.
 */
public class AssignmentManagerFactory
{
  private static final AssignmentManager INSTANCE = new AssignmentManagerImpl();

  private AssignmentManagerFactory()
  {
  }

  public static AssignmentManager getInstance()
  {
    return INSTANCE;
  }
}
