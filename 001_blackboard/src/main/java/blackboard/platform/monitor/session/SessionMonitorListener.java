package blackboard.platform.monitor.session;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.monitor.MonitorListener;

/**
 * Receives the events of a {@link SessionMonitor}.
 */
@PublicAPI
public interface SessionMonitorListener extends MonitorListener
{
  /**
   * A session has ended (it expired or was invalidated).
   */
  void sessionEnded(SessionMonitorEvent event);
}
