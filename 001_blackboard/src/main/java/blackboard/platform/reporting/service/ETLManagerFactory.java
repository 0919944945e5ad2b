/*
 * Holds a single ETLManagerImpl, created when the class loads, and returns that same object to
 * every caller.
 */
package blackboard.platform.reporting.service;

import blackboard.platform.reporting.service.impl.ETLManagerImpl;

/**
 * Hands out the one ETLManager.
 */
public final class ETLManagerFactory
{
  private static final ETLManager INSTANCE = new ETLManagerImpl();

  private ETLManagerFactory()
  {
  }

  public static ETLManager getInstance()
  {
    return INSTANCE;
  }
}
