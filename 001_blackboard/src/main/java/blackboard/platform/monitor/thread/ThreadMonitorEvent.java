package blackboard.platform.monitor.thread;

import blackboard.platform.monitor.MonitorEvent;

import java.lang.management.ThreadInfo;
import java.util.List;

/**
 * Tells that threads are deadlocked, with their information.
 */
public class ThreadMonitorEvent extends MonitorEvent<ThreadMonitor>
{
  private final List<ThreadInfo> _threads;

  public ThreadMonitorEvent(ThreadMonitor monitor, List<ThreadInfo> threads)
  {
    super(monitor);
    // Stored as given, not copied; every listener gets this same list.
    _threads = threads;
  }

  /**
   * @return the deadlocked threads
   */
  public List<ThreadInfo> getThreads()
  {
    return _threads;
  }
}
