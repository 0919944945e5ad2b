package blackboard.db;

import java.util.concurrent.Callable;

/**
 * Runs a task on a pooled thread and then releases every database connection the task left open
 * on the thread (logging each as a leak), so the next task on the thread starts clean.
 *
 * @param <V> the task's result
 */
public class LeakCheckCallable<V> implements Callable<V>
{
  private final Callable<V> _delegate;

  public LeakCheckCallable(Callable<V> delegate)
  {
    if (delegate == null)
    {
      throw new IllegalArgumentException("delegate must not be null");
    }
    _delegate = delegate;
  }

  @Override
  public V call() throws Exception
  {
    try
    {
      return _delegate.call();
    }
    finally
    {
      // This runs in finally so connections are released even when the task throws. The thread is
      // pooled and would otherwise carry them into the next task.
      BbDatabase.releaseAllConnectionsOnThreadAndLogLeaks("task " + _delegate.getClass().getName());
    }
  }
}
