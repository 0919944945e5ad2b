package blackboard.util;

import blackboard.platform.log.LogServiceFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Helpers for {@link ExecutorService}s.
 */
public final class ExecutorUtil
{
  /**
   * How long {@link #shutdown(ExecutorService)} waits for running tasks before interrupting them.
   */
  private static final long SHUTDOWN_WAIT_SECONDS = 5;

  private ExecutorUtil()
  {
  }

  /**
   * Shuts the executor down: no new tasks are accepted, queued tasks are given a few seconds to
   * finish, and then the ones still running are interrupted. A null executor is ignored. When the
   * calling thread is interrupted while waiting, the executor is stopped at once and the interrupt
   * flag is kept.
   *
   * @param executor the executor, may be null
   */
  public static void shutdown(ExecutorService executor)
  {
    if (executor == null)
    {
      return;
    }
    // Without shutdown() first, awaitTermination would always time out, since the executor keeps
    // running.
    executor.shutdown();
    try
    {
      if (!executor.awaitTermination(SHUTDOWN_WAIT_SECONDS, TimeUnit.SECONDS))
      {
        // shutdownNow interrupts running tasks and drops queued ones; the second wait gives them
        // time to stop, so at most about ten seconds pass in all.
        executor.shutdownNow();
        if (!executor.awaitTermination(SHUTDOWN_WAIT_SECONDS, TimeUnit.SECONDS))
        {
          LogServiceFactory.getInstance().logWarning("Executor did not terminate: " + executor);
        }
      }
    }
    catch (InterruptedException e)
    {
      executor.shutdownNow();
      // Catching InterruptedException clears the flag, so it is set again for the caller.
      Thread.currentThread().interrupt();
    }
  }
}
