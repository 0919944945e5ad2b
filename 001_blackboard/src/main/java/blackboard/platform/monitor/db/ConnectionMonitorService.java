package blackboard.platform.monitor.db;

import blackboard.platform.monitor.MonitorService;

import java.util.List;

/**
 * Keeps the connection monitor of each database.
 */
public interface ConnectionMonitorService extends MonitorService<ConnectionMonitor>
{
  /**
   * @return the names of the databases that have a monitor
   */
  List<String> getDatabaseNames();

  /**
   * @return the monitor of the database
   * @throws IllegalArgumentException when the database has no monitor
   */
  ConnectionMonitor getMonitor(String databaseName);
}
