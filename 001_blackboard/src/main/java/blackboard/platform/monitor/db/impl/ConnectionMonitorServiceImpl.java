package blackboard.platform.monitor.db.impl;

import blackboard.platform.CorePlatformService;
import blackboard.platform.SingletonService;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.monitor.db.ConnectionMonitor;
import blackboard.platform.monitor.db.ConnectionMonitorService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the connection monitors by database name. A {@link ConnectionMonitorImpl} adds itself when
 * it is made (one per connection pool).
 */
public class ConnectionMonitorServiceImpl implements ConnectionMonitorService, CorePlatformService, SingletonService
{
  private final Map<String, ConnectionMonitor> _monitors = new LinkedHashMap<>();

  @Override
  public synchronized void serviceInit(ConfigurationService config)
  {
    _monitors.clear();
  }

  /**
   * Closes the monitors, so that their event threads stop.
   */
  @Override
  public void serviceShutdown()
  {
    List<ConnectionMonitor> monitors;
    synchronized (this)
    {
      monitors = new ArrayList<>(_monitors.values());
      _monitors.clear();
    }
    for (ConnectionMonitor monitor : monitors)
    {
      if (monitor instanceof ConnectionMonitorImpl && !((ConnectionMonitorImpl) monitor).isClosed())
      {
        ((ConnectionMonitorImpl) monitor).close();
      }
    }
  }

  @Override
  public Class<?> getServiceInterface()
  {
    return ConnectionMonitorService.class;
  }

  @Override
  public synchronized List<String> getDatabaseNames()
  {
    return new ArrayList<>(_monitors.keySet());
  }

  @Override
  public synchronized ConnectionMonitor getMonitor(String databaseName)
  {
    ConnectionMonitor monitor = _monitors.get(databaseName);
    if (monitor == null)
    {
      throw new IllegalArgumentException("No connection monitor for database " + databaseName);
    }
    return monitor;
  }

  @Override
  public synchronized void addMonitor(ConnectionMonitor monitor)
  {
    if (monitor != null)
    {
      _monitors.put(monitor.getDatabaseName(), monitor);
    }
  }

  @Override
  public synchronized void removeMonitor(ConnectionMonitor monitor)
  {
    if (monitor != null && _monitors.get(monitor.getDatabaseName()) == monitor)
    {
      _monitors.remove(monitor.getDatabaseName());
    }
  }
}
