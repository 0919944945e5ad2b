/*
 * Holds one TermManagerImpl, created when the class is initialized, and returns that same instance
 * on every call.
 */
package blackboard.platform.term;

import blackboard.platform.term.impl.TermManagerImpl;

/**
 * Hands out the shared TermManager instance.
 */
public class TermManagerFactory
{
  private static final TermManager INSTANCE = new TermManagerImpl();

  private TermManagerFactory()
  {
  }

  public static TermManager getInstance()
  {
    return INSTANCE;
  }
}
