package blackboard.platform.monitor.thread.impl;

import blackboard.platform.monitor.impl.AbstractMonitor;
import blackboard.platform.monitor.thread.ThreadMonitor;
import blackboard.platform.monitor.thread.ThreadMonitorEvent;
import blackboard.platform.monitor.thread.ThreadMonitorListener;

import java.lang.management.ThreadInfo;
import java.util.List;

/**
 * The {@link ThreadMonitor}: told about deadlocked threads, it tells its listeners.
 */
public class ThreadMonitorImpl extends AbstractMonitor<ThreadMonitorEvent, ThreadMonitorListener>
  implements ThreadMonitor
{
  /**
   * Reports deadlocked threads to the listeners; an empty list reports nothing.
   */
  public void handleDeadlockedThreads(List<ThreadInfo> threads)
  {
    // The list must not be null while monitoring is on; an empty list is dropped so listeners hear
    // only of actual deadlocks.
    if (isMonitoring() && !threads.isEmpty())
    {
      getMonitorSupport().fireEvent(new ThreadMonitorEvent(this, threads));
    }
  }

  @Override
  public void fireEvent(ThreadMonitorEvent event, ThreadMonitorListener listener)
  {
    // Every event goes to this one callback.
    listener.threadsDeadlocked(event);
  }
}
