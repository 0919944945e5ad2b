package blackboard.platform.monitor.memory;

import blackboard.platform.monitor.Monitor;

/**
 * Watches one memory pool of the JVM; the memory monitor update task sends its listeners the
 * pool's usage periodically.
 */
public interface MemoryMonitor extends Monitor<MemoryMonitorListener>
{
  /**
   * @return the name of the memory pool
   */
  String getPoolName();
}
