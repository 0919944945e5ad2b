package blackboard.platform.monitor.db;

import blackboard.platform.monitor.MonitorListener;

/**
 * Base of the listeners of a {@link ConnectionMonitor}; implement {@link ConnectionPoolListener}
 * and/or {@link SQLExecutionListener}.
 */
public interface ConnectionMonitorListener extends MonitorListener
{
}
