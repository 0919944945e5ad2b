package blackboard.platform.security.event.log;

import blackboard.platform.log.impl.FileLogSinkImpl;

/**
 * Writes security log entries to the security log file (the logFile property the
 * {@link SecurityEventLogger} gives its queued log).
 */
public class SecurityEventLogSink extends FileLogSinkImpl
{
}
