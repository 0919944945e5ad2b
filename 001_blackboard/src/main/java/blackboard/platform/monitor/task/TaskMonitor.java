package blackboard.platform.monitor.task;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.monitor.Monitor;

/**
 * Watches the system's timer tasks: tells its listeners when a task starts and completes.
 */
@PublicAPI
public interface TaskMonitor extends Monitor<TaskMonitorListener>
{
}
