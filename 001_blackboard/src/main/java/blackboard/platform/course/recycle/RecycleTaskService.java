/*
 * On platform startup, limits RecycleTask queue jobs to one running at a time across the system by
 * setting the global concurrency for its type code. Any exception while setting the limit is
 * logged and swallowed, so startup goes on without the limit.
 */
package blackboard.platform.course.recycle;

import blackboard.platform.BbServiceException;
import blackboard.platform.CorePlatformService;
import blackboard.platform.SingletonService;
import blackboard.platform.log.Log;
import blackboard.platform.log.impl.SystemLogger;
import blackboard.platform.queue.persist.QueueTaskLimitsDAO;

public class RecycleTaskService implements CorePlatformService, SingletonService
{
  /**
   * Log for this service.
   */
  private final Log _systemLog = new SystemLogger();

  /**
   * {@inheritDoc}
   */
  @Override
  public void serviceStartup() throws BbServiceException
  {
    try
    {
      _systemLog.logInfo("Setting the Global Concurrency for RecycleTask");
      QueueTaskLimitsDAO.Factory.getInstance().setTaskGlobalConcurrency(RecycleTask.TYPE_CODE, 1);
    }
    catch (Exception ex)
    {
      _systemLog.logError("Exception initializing RecycleTaskService", ex);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Class<?> getServiceInterface()
  {
    return RecycleTaskService.class;
  }
}
