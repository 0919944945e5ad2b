package blackboard.platform.monitor.thread;

import blackboard.platform.monitor.Monitor;

/**
 * Watches the threads of the JVM and tells its listeners when threads deadlock.
 */
public interface ThreadMonitor extends Monitor<ThreadMonitorListener>
{
}
