/*
 * Holds one TabManagerImpl, created when the class loads, and returns that same instance to every
 * caller.
 */
package blackboard.platform.navigation.tab;

import blackboard.platform.navigation.tab.impl.TabManagerImpl;

/**
 * Hands out the {@link TabManager}.
 */
public final class TabManagerFactory
{
  private static final TabManager INSTANCE = new TabManagerImpl();

  private TabManagerFactory()
  {
  }

  public static TabManager getInstance()
  {
    return INSTANCE;
  }
}
