/*
 * Keeps one CourseTocManagerImpl, built at class initialization, and returns it from every
 * getInstance call.
 */
package blackboard.platform.coursemenu;

import blackboard.platform.coursemenu.impl.CourseTocManagerImpl;

/**
 * Hands out the one CourseTocManager.
 */
public final class CourseTocManagerFactory
{
  private static final CourseTocManager INSTANCE = new CourseTocManagerImpl();

  /**
   * Private, so the class is never instantiated.
   */
  private CourseTocManagerFactory()
  {
  }

  public static CourseTocManager getInstance()
  {
    return INSTANCE;
  }
}
