package blackboard.platform.config;

import blackboard.platform.BbServiceManager;
import blackboard.platform.api.PublicAPI;

/**
 * Returns the configuration service that the {@link BbServiceManager} has registered.
 */
@PublicAPI
public class ConfigurationServiceFactory
{
  /**
   * Only static access is intended.
   */
  private ConfigurationServiceFactory()
  {
  }

  /**
   * @return the registered configuration service
   * @throws blackboard.platform.RuntimeBbServiceException when none is registered
   */
  public static ConfigurationService getInstance()
  {
    // Not cached here: every call asks the service manager again.
    return BbServiceManager.safeLookupService(ConfigurationService.class);
  }
}
