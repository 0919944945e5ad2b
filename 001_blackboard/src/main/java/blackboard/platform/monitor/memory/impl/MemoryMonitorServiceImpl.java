package blackboard.platform.monitor.memory.impl;

import blackboard.platform.monitor.impl.AbstractMonitorService;
import blackboard.platform.monitor.memory.MemoryMonitor;
import blackboard.platform.monitor.memory.MemoryMonitorService;
import blackboard.platform.monitor.memory.MemoryPoolInfo;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.util.ArrayList;
import java.util.List;

/**
 * {@link MemoryMonitorService} with one {@link MemoryMonitorImpl} per memory pool, made when the
 * service is constructed.
 */
public class MemoryMonitorServiceImpl extends AbstractMonitorService<MemoryMonitor> implements MemoryMonitorService
{
  public MemoryMonitorServiceImpl()
  {
    for (MemoryPoolMXBean bean : ManagementFactory.getMemoryPoolMXBeans())
    {
      addMonitor(new MemoryMonitorImpl(bean.getName()));
    }
  }

  @Override
  public List<String> getMemoryPoolNames()
  {
    List<String> names = new ArrayList<String>();
    for (MemoryMonitor monitor : getRegisteredMonitors())
    {
      names.add(monitor.getPoolName());
    }
    return names;
  }

  @Override
  public MemoryMonitor getMonitor(String poolName)
  {
    for (MemoryMonitor monitor : getRegisteredMonitors())
    {
      if (monitor.getPoolName().equals(poolName))
      {
        return monitor;
      }
    }
    return null;
  }

  @Override
  public List<MemoryPoolInfo> getMemoryPools()
  {
    return MemoryPoolInfo.readAll();
  }
}
