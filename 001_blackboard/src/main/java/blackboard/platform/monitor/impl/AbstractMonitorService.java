package blackboard.platform.monitor.impl;

import blackboard.platform.CorePlatformService;
import blackboard.platform.SingletonService;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.monitor.Monitor;
import blackboard.platform.monitor.MonitorService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the monitor services: keeps the monitors added to it and closes them on shutdown. The
 * service is registered under the interface of its class that extends {@link MonitorService}.
 *
 * @param <M> the kind of monitor
 */
public abstract class AbstractMonitorService<M extends Monitor<?>>
  implements MonitorServiceEx<M>, CorePlatformService, SingletonService
{
  /**
   * Copy-on-write, so serviceShutdown and getRegisteredMonitors iterate without a lock while
   * monitors are added or removed. Each change copies the list.
   */
  private final List<M> _monitors = new CopyOnWriteArrayList<M>();

  @Override
  public void addMonitor(M monitor)
  {
    // Null and a monitor already present (by equals) are ignored.
    if (monitor != null && !_monitors.contains(monitor))
    {
      _monitors.add(monitor);
    }
  }

  @Override
  public void removeMonitor(M monitor)
  {
    _monitors.remove(monitor);
  }

  @Override
  public List<M> getRegisteredMonitors()
  {
    // A copy, so callers cannot change the service's list and later adds do not show in it.
    return Collections.unmodifiableList(new ArrayList<M>(_monitors));
  }

  /**
   * The monitors are made when the service is constructed; there is nothing more to read.
   */
  @Override
  public void serviceInit(ConfigurationService config)
  {
    MonitorOverride.log(getClass().getSimpleName() + " started with " + _monitors.size() + " monitor(s)", null,
                        blackboard.platform.log.LogService.Verbosity.DEBUG);
  }

  /**
   * Closes the monitors that can be closed, so their event threads stop.
   */
  @Override
  public void serviceShutdown()
  {
    // Closed monitors stay in the list.
    for (M monitor : _monitors)
    {
      if (monitor instanceof AbstractMonitor)
      {
        ((AbstractMonitor<?, ?>) monitor).close();
      }
    }
  }

  /**
   * @return the first interface of the class (or its super classes) that extends MonitorService
   */
  @Override
  public Class<?> getServiceInterface()
  {
    // Walks up from the concrete class; the first matching interface in declaration order wins.
    // For LogMonitorServiceImpl this is LogMonitorService, while the MonitorServiceEx of its super
    // class is skipped.
    for (Class<?> cls = getClass(); cls != null; cls = cls.getSuperclass())
    {
      for (Class<?> iface : cls.getInterfaces())
      {
        if (MonitorService.class.isAssignableFrom(iface) && iface != MonitorService.class
            && iface != MonitorServiceEx.class)
        {
          return iface;
        }
      }
    }
    // Falls back to the class itself when no such interface is found.
    return getClass();
  }
}
