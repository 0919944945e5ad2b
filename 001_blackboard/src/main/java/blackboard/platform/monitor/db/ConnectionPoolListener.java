package blackboard.platform.monitor.db;

/**
 * Told when a connection is taken from or given back to a database's pool.
 */
public interface ConnectionPoolListener extends ConnectionMonitorListener
{
  /**
   * The event carries only the monitor; read usage and pool bounds from it.
   */
  void connectionAcquired(ConnectionMonitorEvent event);

  void connectionReleased(ConnectionMonitorEvent event);
}
