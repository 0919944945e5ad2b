/*
 * Static access point to the connection monitor service; getInstance looks it up by interface in
 * the platform's service manager.
 */
package blackboard.platform.monitor.db;

import blackboard.platform.BbServiceManager;

/**
 * Hands out the registered {@link ConnectionMonitorService}.
 */
public final class ConnectionMonitorServiceFactory
{
  private ConnectionMonitorServiceFactory()
  {
  }

  public static ConnectionMonitorService getInstance()
  {
    return BbServiceManager.safeLookupService(ConnectionMonitorService.class);
  }
}
