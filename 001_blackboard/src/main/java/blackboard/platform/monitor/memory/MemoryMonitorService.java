package blackboard.platform.monitor.memory;

import blackboard.platform.monitor.MonitorService;

import java.util.List;

/**
 * Platform service keeping one {@link MemoryMonitor} per memory pool of the JVM.
 */
public interface MemoryMonitorService extends MonitorService<MemoryMonitor>
{
  /**
   * @return the names of the JVM's memory pools
   */
  List<String> getMemoryPoolNames();

  /**
   * @return the monitor of the named pool, or null when there is no such pool
   */
  MemoryMonitor getMonitor(String poolName);

  /**
   * @return the current state of every memory pool
   */
  List<MemoryPoolInfo> getMemoryPools();
}
