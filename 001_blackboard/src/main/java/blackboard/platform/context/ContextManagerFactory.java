package blackboard.platform.context;

import blackboard.platform.BbServiceManager;
import blackboard.platform.api.PublicAPI;

/**
 * Returns the context manager that the {@link BbServiceManager} has registered.
 */
@PublicAPI
public class ContextManagerFactory
{
  private ContextManagerFactory()
  {
  }

  /**
   * @return the registered context manager
   * @throws blackboard.platform.RuntimeBbServiceException when none is registered
   */
  public static ContextManager getInstance()
  {
    // Nothing is cached here; each call asks BbServiceManager again.
    return BbServiceManager.safeLookupService(ContextManager.class);
  }
}
