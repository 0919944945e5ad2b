package blackboard.platform.monitor.thread;

import blackboard.platform.monitor.MonitorService;

import java.lang.management.ThreadInfo;
import java.util.List;

/**
 * Platform service giving thread dumps and the {@link ThreadMonitor}.
 */
public interface ThreadMonitorService extends MonitorService<ThreadMonitor>
{
  /**
   * @return the names of the live threads
   */
  List<String> getThreadNames();

  /**
   * @return information on every live thread, with its stack
   */
  List<ThreadInfo> getThreadDump();

  /**
   * @return information on the threads deadlocked on monitors (empty when none)
   */
  List<ThreadInfo> getDeadlockedThreads();

  /**
   * @return the thread monitor of this process
   */
  ThreadMonitor getMonitor();
}
