package blackboard.platform.monitor.session;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.monitor.Monitor;

/**
 * Watches the user sessions: tells its listeners when a session ends.
 */
@PublicAPI
public interface SessionMonitor extends Monitor<SessionMonitorListener>
{
}
