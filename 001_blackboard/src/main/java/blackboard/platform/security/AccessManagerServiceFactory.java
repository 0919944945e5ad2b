package blackboard.platform.security;

import blackboard.platform.BbServiceManager;
import blackboard.platform.RuntimeBbServiceException;

/**
 * Returns the access manager service that the {@link BbServiceManager} has registered.
 */
public class AccessManagerServiceFactory
{
  /**
   * Only a static lookup; every call asks the service manager again and nothing is cached here.
   */
  private AccessManagerServiceFactory()
  {
  }

  /**
   * @return the registered access manager service
   * @throws RuntimeBbServiceException when no access manager service is registered
   */
  public static AccessManagerService getInstance()
  {
    // The class is accepted as the lookup key, so the result needs no cast.
    return BbServiceManager.safeLookupService(AccessManagerService.class);
  }
}
