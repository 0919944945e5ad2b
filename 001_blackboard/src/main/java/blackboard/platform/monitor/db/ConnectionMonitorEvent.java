/*
 * Plain event of a connection monitor that carries only its source monitor; pool listeners receive
 * it when connections are acquired and released.
 */
package blackboard.platform.monitor.db;

import blackboard.platform.monitor.MonitorEvent;

/**
 * An event of a {@link ConnectionMonitor}.
 */
public class ConnectionMonitorEvent extends MonitorEvent<ConnectionMonitor>
{
  private static final long serialVersionUID = 1L;

  public ConnectionMonitorEvent(ConnectionMonitor monitor)
  {
    super(monitor);
  }
}
