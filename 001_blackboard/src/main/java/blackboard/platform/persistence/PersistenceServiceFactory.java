package blackboard.platform.persistence;

import blackboard.platform.BbServiceManager;
import blackboard.platform.api.PublicAPI;

/**
 * Returns the persistence service that the {@link BbServiceManager} has registered.
 */
@PublicAPI
public class PersistenceServiceFactory
{
  private PersistenceServiceFactory()
  {
  }

  /**
   * @return the registered persistence service
   * @throws blackboard.platform.RuntimeBbServiceException when none is registered
   */
  public static PersistenceService getInstance()
  {
    // Looks the service up on every call. Nothing is kept in this class.
    return BbServiceManager.safeLookupService(PersistenceService.class);
  }
}
