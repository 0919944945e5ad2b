/*
 * Builds one DomainManagerImpl when the class is initialized and returns that same instance from
 * every getInstance call.
 */
package blackboard.platform.security;

import blackboard.platform.security.impl.DomainManagerImpl;

/**
 * Returns the shared {@link DomainManager}.
 */
public final class DomainManagerFactory
{
  private static final DomainManager INSTANCE = new DomainManagerImpl();

  private DomainManagerFactory()
  {
  }

  public static DomainManager getInstance()
  {
    return INSTANCE;
  }
}
