package blackboard.platform.monitor.memory;

import blackboard.platform.monitor.MonitorEvent;

/**
 * The state of a memory pool, measured when the event is made.
 */
public class MemoryMonitorEvent extends MonitorEvent<MemoryMonitor>
{
  private final MemoryPoolInfo _pool;

  public MemoryMonitorEvent(MemoryMonitor monitor)
  {
    super(monitor);
    // The pool is read here, so the event carries the usage at firing time, not at delivery on the
    // event thread.
    _pool = MemoryPoolInfo.forPool(monitor.getPoolName());
  }

  /**
   * @return the pool's state when the event was made (null when the JVM no longer has the pool)
   */
  public MemoryPoolInfo getPoolInfo()
  {
    return _pool;
  }
}
