package blackboard.platform.session;

import blackboard.platform.BbServiceManager;
import blackboard.platform.api.PublicAPI;

/**
 * Returns the session manager service that the {@link BbServiceManager} has registered.
 */
@PublicAPI
public class BbSessionManagerServiceFactory
{
  private BbSessionManagerServiceFactory()
  {
  }

  /**
   * @return the registered session manager service
   * @throws blackboard.platform.RuntimeBbServiceException when none is registered
   */
  public static BbSessionManagerService getInstance()
  {
    // Looked up anew on each call, so callers get whatever service is registered at that moment.
    return BbServiceManager.safeLookupService(BbSessionManagerService.class);
  }
}
