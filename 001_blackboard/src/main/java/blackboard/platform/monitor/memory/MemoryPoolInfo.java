package blackboard.platform.monitor.memory;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.List;

/**
 * The state of one memory pool of the JVM at the time it was read.
 */
public class MemoryPoolInfo
{
  private final String _poolName;
  private final MemoryType _memoryType;
  private final MemoryUsage _memoryUsage;
  private final MemoryUsage _peakUsage;

  public MemoryPoolInfo(MemoryPoolMXBean bean)
  {
    _poolName = bean.getName();
    _memoryType = bean.getType();
    // The figures are read once here; this object does not follow later changes.
    _memoryUsage = bean.getUsage();
    _peakUsage = bean.getPeakUsage();
  }

  /**
   * @return the current state of every memory pool of the JVM
   */
  public static List<MemoryPoolInfo> readAll()
  {
    List<MemoryPoolInfo> pools = new ArrayList<MemoryPoolInfo>();
    // Makes one entry per pool, in the order the JVM lists them.
    for (MemoryPoolMXBean bean : ManagementFactory.getMemoryPoolMXBeans())
    {
      pools.add(new MemoryPoolInfo(bean));
    }
    return pools;
  }

  /**
   * @return the current state of the named pool, or null when the JVM has no such pool
   */
  public static MemoryPoolInfo forPool(String poolName)
  {
    for (MemoryPoolMXBean bean : ManagementFactory.getMemoryPoolMXBeans())
    {
      // The name must match exactly; the first pool with that name wins.
      if (bean.getName().equals(poolName))
      {
        return new MemoryPoolInfo(bean);
      }
    }
    // Null for an unknown name; MemoryMonitorEvent passes this on as its pool info.
    return null;
  }

  public String getPoolName()
  {
    return _poolName;
  }

  public MemoryType getMemoryType()
  {
    return _memoryType;
  }

  public MemoryUsage getMemoryUsage()
  {
    return _memoryUsage;
  }

  public MemoryUsage getPeakUsage()
  {
    return _peakUsage;
  }
}
