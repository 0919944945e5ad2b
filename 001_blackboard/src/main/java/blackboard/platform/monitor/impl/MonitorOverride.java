package blackboard.platform.monitor.impl;

import blackboard.platform.log.Log;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;

public final class MonitorOverride
{
  /**
   * Any non-null value marks the override; the token only avoids allocating per call.
   */
  private static final Object OVERRIDE_TOKEN = new Object();
  /**
   * Inheritable so threads started inside an overridden block also skip monitoring.
   */
  private static final InheritableThreadLocal<Object> OVERRIDE =
      new InheritableThreadLocal<Object>();
  private static final Log LOG = LogServiceFactory.getInstance().getDefaultLog();

  private MonitorOverride() {}

  /**
   * There are cases where monitors can actually result in monitoring events. These events then must
   * be ignored since it results in an infinite loop of logging. This is a helper method to get
   * around that.
   */
  public final static void log(final String message, final Throwable t, final LogService.Verbosity v)
  {
    execute(new Runnable()
    {
      @Override
      public void run()
      {
        LOG.log(message, t, v);
      }});
  }

  /**
   * Whether or not we're currently monitoring anything?
   */
  public final static boolean isMonitoring()
  {
    // Monitoring is on unless this thread is inside execute.
    return (OVERRIDE.get() == null);
  }

  /**
   * Runs the task with monitoring off for this thread, so events raised by it are not re-monitored
   * and cannot loop.
   */
  public static void execute(Runnable runnable)
  {
    try
    {
      OVERRIDE.set(OVERRIDE_TOKEN);
      runnable.run();
    }
    finally
    {
      // Removed rather than restored, so nested execute calls end the override when the inner one
      // returns.
      OVERRIDE.remove();
    }
  }
}
