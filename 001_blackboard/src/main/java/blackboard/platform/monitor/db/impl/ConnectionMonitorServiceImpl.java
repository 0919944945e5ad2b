package blackboard.platform.monitor.db.impl;

import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.platform.CorePlatformService;
import blackboard.platform.SingletonService;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.monitor.db.ConnectionMonitor;
import blackboard.platform.monitor.db.ConnectionMonitorService;
import blackboard.platform.service.ServiceNotifications;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the connection monitors by database name. A {@link ConnectionMonitorImpl} adds itself when
 * it is made (one per connection pool): each data store's {@link ConnectionManager} makes its
 * monitor, at the latest when start-up is complete, so that listeners added then (the request
 * tracing filter's SQL count) find every registered database.
 */
public class ConnectionMonitorServiceImpl
    implements ConnectionMonitorService, CorePlatformService, SingletonService, ServiceNotifications
{
  /**
   * Insertion order keeps getDatabaseNames in the order the monitors were added. There is one
   * monitor per database name.
   */
  private final Map<String, ConnectionMonitor> _monitors = new LinkedHashMap<>();

  @Override
  public synchronized void serviceInit(ConfigurationService config)
  {
    // Any monitor added before init is dropped here.
    _monitors.clear();
  }

  /**
   * Makes the monitors of the data stores registered during start-up.
   */
  @Override
  public void learnStartupComplete()
  {
    // Calling getConnectionMonitor makes the monitor, which adds itself to this service; the
    // returned value is not needed.
    for (BbDatabase db : BbDatabase.getAllInstances())
    {
      ConnectionManager cm = db.getConnectionManager();
      // Data stores without a connection manager get no monitor.
      if (cm != null)
      {
        cm.getConnectionMonitor();
      }
    }
  }

  /**
   * Closes the monitors, so that their event threads stop.
   */
  @Override
  public void serviceShutdown()
  {
    List<ConnectionMonitor> monitors;
    // Copy and clear under the lock, then close after releasing it, so the lock is not held while
    // each monitor closes.
    synchronized (this)
    {
      monitors = new ArrayList<>(_monitors.values());
      _monitors.clear();
    }
    for (ConnectionMonitor monitor : monitors)
    {
      // Only ConnectionMonitorImpl can be closed, and already closed ones are skipped.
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
      // A second monitor for the same database name replaces the first one. Null is ignored.
      _monitors.put(monitor.getDatabaseName(), monitor);
    }
  }

  @Override
  public synchronized void removeMonitor(ConnectionMonitor monitor)
  {
    // Removes only the monitor currently registered under its name, so removing a replaced monitor
    // leaves its successor in place.
    if (monitor != null && _monitors.get(monitor.getDatabaseName()) == monitor)
    {
      _monitors.remove(monitor.getDatabaseName());
    }
  }
}
