package blackboard.platform.monitor.session;

import blackboard.platform.BbServiceManager;
import blackboard.platform.api.PublicAPI;

/**
 * Returns the registered {@link SessionMonitorService}.
 */
@PublicAPI
public final class SessionMonitorServiceFactory
{
  private SessionMonitorServiceFactory()
  {
  }

  /**
   * @throws blackboard.platform.RuntimeBbServiceException when the service is not registered
   */
  public static SessionMonitorService getInstance()
  {
    // Throws instead of returning null when the service is missing.
    return BbServiceManager.safeLookupService(SessionMonitorService.class);
  }
}
