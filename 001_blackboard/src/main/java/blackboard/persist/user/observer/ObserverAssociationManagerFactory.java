/*
 * Creates one ObserverAssociationManagerImpl when the class loads and returns that same instance
 * from every getInstance call; the private constructor prevents instantiation.
 */
package blackboard.persist.user.observer;

import blackboard.persist.user.observer.impl.ObserverAssociationManagerImpl;

/**
 * Hands out the one {@link ObserverAssociationManager}.
 */
public final class ObserverAssociationManagerFactory
{
  private static final ObserverAssociationManager INSTANCE = new ObserverAssociationManagerImpl();

  private ObserverAssociationManagerFactory()
  {
  }

  public static ObserverAssociationManager getInstance()
  {
    return INSTANCE;
  }
}
