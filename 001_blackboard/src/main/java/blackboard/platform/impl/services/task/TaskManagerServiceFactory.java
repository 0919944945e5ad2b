package blackboard.platform.impl.services.task;

import blackboard.platform.BbServiceManager;

/**
 * Returns the {@link TaskManagerService} that the service manager has registered.
 */
public class TaskManagerServiceFactory
{
  /**
   * Static access only. Nothing is cached here, so each call asks the service manager again.
   */
  private TaskManagerServiceFactory()
  {
  }

  /**
   * @return the registered task manager service
   * @throws blackboard.platform.RuntimeBbServiceException when the service is not registered
   */
  public static TaskManagerService getInstance()
  {
    return BbServiceManager.safeLookupService(TaskManagerService.class);
  }
}
