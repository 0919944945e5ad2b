/*
 * Hands a notification blitz to the long-running task pool, where the discovery manager processes
 * it, so the caller does not wait for it.
 */
package blackboard.platform.nautilus.service.impl;

import blackboard.platform.nautilus.internal.NautilusBlitzConfig;
import blackboard.platform.nautilus.service.DiscoveryManagerFactory;
import blackboard.platform.nautilus.service.internal.InternalDiscoveryManager;
import blackboard.platform.servlet.processing.LongRunningTaskThreadPoolServiceFactory;

/**
 * Runs notification blitzes in the background, on the long-running task pool.
 */
public final class NautilusQueueScheduler
{
  /**
   * Holds static methods only.
   */
  private NautilusQueueScheduler()
  {
  }

  /**
   * Queues the blitz; it runs through InternalDiscoveryManager.processNotificationBlitz.
   */
  public static void scheduleBlitz(final NautilusBlitzConfig config)
  {
    LongRunningTaskThreadPoolServiceFactory.getInstance().executeTask(() -> {
      try
      {
        ((InternalDiscoveryManager) DiscoveryManagerFactory.getInstance()).processNotificationBlitz(config);
      }
      catch (Exception e)
      {
        // Logs the failure with the blitz task id and rethrows it, so the pool also sees the task
        // as failed.
        NautilusToolbox.logError("Notification blitz " + config.getTaskId() + " failed", e);
        throw e;
      }
      // The task's result is unused.
      return null;
    });
  }
}
