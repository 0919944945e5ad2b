package blackboard.platform.queue;

/**
 * Hands out the one {@link QueuedTaskManager}; the first call recovers the tasks this node left
 * behind.
 */
public final class QueuedTaskManagerFactory
{
  private static volatile QueuedTaskManager _instance;

  private QueuedTaskManagerFactory()
  {
  }

  public static QueuedTaskManager getInstance()
  {
    // The volatile field is read once here; the second check under the lock stops two threads from
    // each building and recovering a manager.
    QueuedTaskManager instance = _instance;
    if ( instance == null )
    {
      synchronized ( QueuedTaskManagerFactory.class )
      {
        instance = _instance;
        if ( instance == null )
        {
          instance = new QueuedTaskManager();
          // The instance is published before recover() runs, so a thread that skips the lock may
          // use it while recovery is still running.
          _instance = instance;
          instance.recover();
        }
      }
    }
    return instance;
  }
}
