package blackboard.platform.monitor;

import blackboard.platform.api.PublicAPI;

/**
 * A platform service that keeps the monitors of one kind.
 *
 * @param <M> the kind of monitor
 */
@PublicAPI
public interface MonitorService<M extends Monitor<?>>
{
  /**
   * Keeps the monitor, so that the service hands it out.
   */
  void addMonitor(M monitor);

  /**
   * Forgets the monitor.
   */
  void removeMonitor(M monitor);
}
