/*
 * Builds one MemoryMonitorImpl for each memory pool the JVM reports at construction and keeps them
 * in the inherited list. Name and monitor queries answer from that list, so the set of pools is
 * fixed at that point. getMemoryPools instead reads live JVM state on every call.
 */
package blackboard.platform.monitor.memory.impl;

import blackboard.platform.config.ConfigurationService;
import blackboard.platform.monitor.impl.AbstractMonitorService;
import blackboard.platform.monitor.memory.MemoryMonitor;
import blackboard.platform.monitor.memory.MemoryMonitorService;
import blackboard.platform.monitor.memory.MemoryPoolInfo;
import blackboard.util.memory.PanicRoom;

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

  /**
   * Also starts the low-memory watcher of the process (PanicRoom), once.
   */
  @Override
  public void serviceInit(ConfigurationService config)
  {
    // The base class logs the monitor count, which the constructor has already filled.
    super.serviceInit(config);
    PanicRoom panicRoom = PanicRoom.getInstance();
    // This check keeps a second init from starting the watcher again.
    if (panicRoom.getState() == Thread.State.NEW)
    {
      panicRoom.start();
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

  /**
   * Returns null for an unknown name, including any pool the JVM reports only after construction.
   */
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

  /**
   * Reads the JVM afresh, so the result may include pools that have no registered monitor.
   */
  @Override
  public List<MemoryPoolInfo> getMemoryPools()
  {
    return MemoryPoolInfo.readAll();
  }
}
