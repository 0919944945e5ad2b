/*
 * Holds one BasicLTIDomainConfigManagerImpl, created at class initialization, and gives the same
 * object to every caller of getInstance.
 */
package blackboard.platform.blti;

import blackboard.platform.blti.impl.BasicLTIDomainConfigManagerImpl;

/**
 * Hands out the {@link BasicLTIDomainConfigManager}.
 */
public final class BasicLTIDomainConfigManagerFactory
{
  private static final BasicLTIDomainConfigManager INSTANCE = new BasicLTIDomainConfigManagerImpl();

  /**
   * The private constructor keeps the class static-only.
   */
  private BasicLTIDomainConfigManagerFactory()
  {
  }

  public static BasicLTIDomainConfigManager getInstance()
  {
    return INSTANCE;
  }
}
