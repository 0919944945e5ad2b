package blackboard.platform.monitor.session;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.monitor.MonitorService;

/**
 * Platform service that keeps the {@link SessionMonitor}.
 */
@PublicAPI
public interface SessionMonitorService extends MonitorService<SessionMonitor>
{
  /**
   * @return the session monitor of this process
   */
  SessionMonitor getMonitor();
}
