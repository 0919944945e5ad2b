package blackboard.platform.monitor.task;

import blackboard.platform.BbServiceManager;
import blackboard.platform.api.PublicAPI;

/**
 * Returns the registered {@link TaskMonitorService}.
 */
@PublicAPI
public final class TaskMonitorServiceFactory
{
  private TaskMonitorServiceFactory()
  {
  }

  /**
   * @throws blackboard.platform.RuntimeBbServiceException when the service is not registered
   */
  public static TaskMonitorService getInstance()
  {
    // Looked up on every call; nothing is cached here.
    return BbServiceManager.safeLookupService(TaskMonitorService.class);
  }
}
