package blackboard.platform.log.impl;

import blackboard.platform.log.Log;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;

/**
 * Log that writes to the platform's default (system) log. The default log is looked up on each
 * message, so a SystemLogger can be created before the log service has started; the verbosity is
 * the default log's.
 */
public class SystemLogger extends BaseLogger
{
  public SystemLogger()
  {
    super("system");
    setIsSystemLog(true);
  }

  /**
   * Looked up on every call; throws RuntimeBbServiceException while no log service is registered.
   */
  private Log getSystemLog()
  {
    return LogServiceFactory.getInstance().getDefaultLog();
  }

  @Override
  public LogService.Verbosity getVerbosityLevel()
  {
    // Verbosity is read from and set on the default log, so this logger's own level is never
    // consulted.
    return getSystemLog().getVerbosityLevel();
  }

  @Override
  public void setVerbosityLevel(LogService.Verbosity level)
  {
    getSystemLog().setVerbosityLevel(level);
  }

  @Override
  public boolean isDebugEnabled()
  {
    return getSystemLog().isDebugEnabled();
  }

  @Override
  public String getLogFileName()
  {
    return getSystemLog().getLogFileName();
  }

  @Override
  public void log(String text, LogService.Verbosity level)
  {
    // Not filtered here: the default log filters by its own level, so a message passes through
    // only one filter.
    doLogMessage(text, level);
  }

  @Override
  public void log(String text, Throwable ex, LogService.Verbosity level)
  {
    doLogMessage(text, ex, level);
  }

  @Override
  protected void doLogMessage(String text, LogService.Verbosity verbosity)
  {
    getSystemLog().log(text, verbosity);
  }

  @Override
  protected void doLogMessage(String text, Throwable ex, LogService.Verbosity verbosity)
  {
    getSystemLog().log(text, ex, verbosity);
  }
}
