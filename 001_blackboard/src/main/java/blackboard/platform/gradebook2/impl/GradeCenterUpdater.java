package blackboard.platform.gradebook2.impl;

import blackboard.platform.log.LogServiceFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs pending grade center updates (data fixes that must run once on the live system) in the
 * background. Code that needs such an update registers it with {@link #requestUpdate(Runnable)};
 * the gradebook manager factory calls {@link #checkAndStartUpdate()} on every lookup, so the update
 * starts on the first gradebook use after it was requested, whichever manager is asked for.
 */
public final class GradeCenterUpdater
{
  private static final GradeCenterUpdater INSTANCE = new GradeCenterUpdater();

  private final List<Runnable> _pending = new ArrayList<>();
  /**
   * Read without the lock so the check on every lookup stays cheap; it is only set and cleared
   * while holding the lock on _pending.
   */
  private final AtomicBoolean _hasPending = new AtomicBoolean(false);

  private GradeCenterUpdater()
  {
  }

  public static GradeCenterUpdater get()
  {
    return INSTANCE;
  }

  /**
   * Queues an update to run on the next gradebook use.
   */
  public void requestUpdate(Runnable update)
  {
    synchronized (_pending)
    {
      _pending.add(update);
      _hasPending.set(true);
    }
  }

  /**
   * Starts the queued updates, if any, on a background thread; returns at once. Cheap when nothing
   * is queued.
   */
  public void checkAndStartUpdate()
  {
    if (!_hasPending.get())
    {
      return;
    }
    final List<Runnable> updates;
    synchronized (_pending)
    {
      // Another caller may have taken the queue between the flag check and the lock.
      if (_pending.isEmpty())
      {
        return;
      }
      // The queue is copied and emptied under the lock, so each update runs once; updates queued
      // later start on a later call.
      updates = new ArrayList<>(_pending);
      _pending.clear();
      _hasPending.set(false);
    }
    Thread thread = new Thread(() -> {
      for (Runnable update : updates)
      {
        // A RuntimeException is logged and the next update still runs; the failed update is not
        // queued again.
        try
        {
          update.run();
        }
        catch (RuntimeException e)
        {
          LogServiceFactory.getInstance().logError("Grade center update failed", e);
        }
      }
    }, "GradeCenterUpdater");
    // Daemon, so a running update does not keep the JVM from exiting.
    thread.setDaemon(true);
    thread.start();
  }
}
