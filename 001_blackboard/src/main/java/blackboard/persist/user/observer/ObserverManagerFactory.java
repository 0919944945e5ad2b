/*
 * Holds one ObserverManagerImpl, created when the class loads, and returns that same instance to
 * every caller.
 */
package blackboard.persist.user.observer;

import blackboard.persist.user.observer.impl.ObserverManagerImpl;

/**
 * Hands out the one {@link ObserverManager}.
 */
public final class ObserverManagerFactory
{
  private static final ObserverManager INSTANCE = new ObserverManagerImpl();

  private ObserverManagerFactory()
  {
  }

  public static ObserverManager getInstance()
  {
    return INSTANCE;
  }
}
