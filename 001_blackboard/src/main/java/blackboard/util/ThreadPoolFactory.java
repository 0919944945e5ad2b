package blackboard.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Makes thread pools whose threads are named after the pool (see {@link NamedThreadFactory}).
 */
public final class ThreadPoolFactory
{
  private ThreadPoolFactory()
  {
  }

  /**
   * Makes a pool of a fixed number of daemon threads with an unbounded queue, so tasks run in the
   * order they were submitted when the pool has one thread. Stop it with
   * {@link ExecutorUtil#shutdown(ExecutorService)}.
   *
   * @param poolName prefix of the thread names
   * @param size the number of threads
   */
  public static ExecutorService getThreadPool(String poolName, int size)
  {
    NamedThreadFactory threadFactory = new NamedThreadFactory(poolName)
    {
      @Override
      public Thread newThread(Runnable r)
      {
        Thread t = super.newThread(r);
        // Pool threads must not keep the JVM alive after the services stop.
        t.setDaemon(true);
        return t;
      }
    };
    // With core equal to max and an unbounded queue the pool never grows past size, and extra
    // tasks wait in the queue; size must be at least 1 or ThreadPoolExecutor throws
    // IllegalArgumentException.
    return new ThreadPoolExecutor(size, size, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
                                  threadFactory);
  }
}
