package blackboard.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes threads named after a pool: "&lt;pool name&gt;-1", "&lt;pool name&gt;-2", ... so that thread
 * dumps show which pool a thread belongs to. Subclasses may adjust the threads (daemon status,
 * context class loader) after calling {@link #newThread(Runnable)}.
 */
public class NamedThreadFactory implements ThreadFactory
{
  private final String _poolName;
  private final ThreadGroup _group;
  /**
   * Atomic, so threads made concurrently get distinct numbers, starting at 1.
   */
  private final AtomicInteger _threadNumber = new AtomicInteger(1);

  /**
   * @param poolName the prefix of the thread names
   */
  public NamedThreadFactory(String poolName)
  {
    _poolName = poolName;
    // The group is fixed at construction, not taken from the thread that later calls newThread.
    _group = Thread.currentThread().getThreadGroup();
  }

  /**
   * @return the prefix of the thread names
   */
  public String getPoolName()
  {
    return _poolName;
  }

  /**
   * Creates a non-daemon thread of normal priority in the group of the thread that made this
   * factory.
   */
  @Override
  public Thread newThread(Runnable r)
  {
    Thread t = new Thread(_group, r, _poolName + "-" + _threadNumber.getAndIncrement());
    // A new thread inherits daemon status and priority from the calling thread, so both are reset
    // here.
    if (t.isDaemon())
    {
      t.setDaemon(false);
    }
    if (t.getPriority() != Thread.NORM_PRIORITY)
    {
      t.setPriority(Thread.NORM_PRIORITY);
    }
    return t;
  }
}
