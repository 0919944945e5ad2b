/*
 * Hands out one shared SystemHistoryManagerImpl, created when the class is initialised, so every
 * caller gets the same instance.
 */
package blackboard.platform.install.impl;

import blackboard.platform.install.SystemHistoryManager;

/**
 * Hands out the system history manager.
 */
public final class SystemHistoryManagerFactory
{
  private static final SystemHistoryManager INSTANCE = new SystemHistoryManagerImpl();

  private SystemHistoryManagerFactory()
  {
  }

  public static SystemHistoryManager getInstance()
  {
    return INSTANCE;
  }
}
