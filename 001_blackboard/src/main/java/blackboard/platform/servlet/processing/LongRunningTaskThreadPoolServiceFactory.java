/*
 * Gives static access to the long-running task thread pool service, looking it up through the
 * service manager on each call.
 */
package blackboard.platform.servlet.processing;

import blackboard.platform.BbServiceManager;

/**
 * Hands out the registered LongRunningTaskThreadPoolService service.
 */
public class LongRunningTaskThreadPoolServiceFactory
{
  private LongRunningTaskThreadPoolServiceFactory()
  {
  }

  public static LongRunningTaskThreadPoolService getInstance()
  {
    return BbServiceManager.safeLookupService(LongRunningTaskThreadPoolService.class);
  }
}
