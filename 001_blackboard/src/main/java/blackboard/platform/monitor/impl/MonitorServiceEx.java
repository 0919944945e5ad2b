package blackboard.platform.monitor.impl;

import blackboard.platform.monitor.Monitor;
import blackboard.platform.monitor.MonitorService;

import java.util.List;

/**
 * A monitor service that also hands out the monitors it keeps.
 *
 * @param <M> the kind of monitor
 */
public interface MonitorServiceEx<M extends Monitor<?>> extends MonitorService<M>
{
  /**
   * @return the monitors added to the service, in the order they were added
   */
  List<M> getRegisteredMonitors();
}
