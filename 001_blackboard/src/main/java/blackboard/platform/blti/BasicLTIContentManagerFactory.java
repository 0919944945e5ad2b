/*
 * Holds one BasicLTIContentManagerImpl, built when the class initializes, and returns that same
 * object from every getInstance call.
 */
package blackboard.platform.blti;

import blackboard.platform.blti.impl.BasicLTIContentManagerImpl;

/**
 * Hands out the {@link BasicLTIContentManager}.
 */
public final class BasicLTIContentManagerFactory
{
  private static final BasicLTIContentManager INSTANCE = new BasicLTIContentManagerImpl();

  /**
   * The private constructor keeps the class static-only.
   */
  private BasicLTIContentManagerFactory()
  {
  }

  public static BasicLTIContentManager getInstance()
  {
    return INSTANCE;
  }
}
