/*
 * Log sink that turns each authentication log entry into a database record when its event type is
 * configured for logging. It saves that record through the log manager and always passes the entry
 * on to the inherited file sink.
 */
package blackboard.platform.authentication.impl;

import blackboard.base.InitializationException;
import blackboard.platform.authentication.AuthenticationLogEntry;
import blackboard.platform.authentication.AuthenticationLogManager;
import blackboard.platform.authentication.log.AuthLogEntry;
import blackboard.platform.log.impl.FileLogSinkImpl;
import blackboard.platform.log.impl.LogEntry;
import blackboard.util.StringUtil;

import java.util.Calendar;

/**
 * Writes the authLogEntry to a file/stdStream sink and to the database
 *
 */
public class AuthenticationLogSinkImpl extends FileLogSinkImpl
{
  /**
   * {@inheritDoc}
   */
  @Override
  protected void write(LogEntry entry)
  {
    try
    {
      // Assumes every entry here is an AuthLogEntry. Any other type throws ClassCastException, but
      // the finally block still writes the entry to the file.
      AuthLogEntry ale = (AuthLogEntry)entry;
      if(AuthenticationConfigProperties.logEvent(ale.getEvent().getEventType()))
      {
        AuthenticationLogEntry logEntry = new AuthenticationLogEntry();
        logEntry.setAuthProviderId(ale.getEvent().getAuthenticationProviderId());
        logEntry.setLogDate(Calendar.getInstance());
        logEntry.setEventType(ale.getEvent().getEventType());
        logEntry.setLogMessage(ale.toString());
        // Server, IP and user-agent fields are filled only when the event carries a request;
        // otherwise they stay unset.
        if(ale.getEvent().getRequest() != null)
        {
          logEntry.setDestinationServer(StringUtil.truncateStringReplaceEnd(ale.getEvent().getDestServer(), 255));
          logEntry.setIpAddress(StringUtil.truncateStringReplaceEnd(ale.getEvent().getOriginIp(), 255));
          logEntry.setUserAgent(StringUtil.truncateStringReplaceEnd(ale.getEvent().getUserAgent(), 1024));
        }
        logEntry.setAppserverId(StringUtil.truncateStringReplaceEnd(ale.getEvent().getAppserverId(), 255));
        logEntry.setUsername(StringUtil.truncateStringReplaceEnd(ale.getEvent().getUsername(), 255));
        AuthenticationLogManager.Factory.getInstance().save(logEntry);
      }
    }
    finally
    {
      // Runs even when building or saving the record throws; that exception still propagates after
      // the file write.
      super.write(entry);
    }
  }

  @Override
  public void initialize() throws InitializationException
  {
    // Parent initialization runs before the inherited _thread is marked as a daemon below.
    super.initialize();
    // Prevents JVM blocking on exit when log file system is still in use
    _thread.setDaemon(true);
  }
}
