package blackboard.platform.log;

import blackboard.platform.BbServiceManager;
import blackboard.platform.RuntimeBbServiceException;
import blackboard.platform.api.PublicAPI;

/**
 * Returns the log service that the {@link BbServiceManager} has registered.
 */
@PublicAPI
public class LogServiceFactory
{
  /**
   * Only static access is offered; the log service itself is whatever BbServiceManager holds.
   */
  private LogServiceFactory()
  {
  }

  /**
   * @return the registered log service
   * @throws RuntimeBbServiceException when no log service is registered
   */
  public static LogService getInstance()
  {
    return BbServiceManager.safeLookupService(LogService.class);
  }
}
