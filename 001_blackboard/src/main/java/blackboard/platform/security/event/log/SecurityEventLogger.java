package blackboard.platform.security.event.log;

import blackboard.base.InitializationException;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.log.impl.LogSink;
import blackboard.platform.log.impl.QueuableLog;
import blackboard.platform.log.impl.QueuedLogger;
import blackboard.platform.log.impl.RollableLogger;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.platform.security.event.SecurityEvent;
import blackboard.platform.security.event.SecurityEventConfig;
import blackboard.platform.security.event.SecurityEventType;
import blackboard.util.BbSystemWrapper;
import blackboard.util.PropertiesReader;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Properties;

/**
 * SecurityEventLog for SecurityEvents. Manages the writes to the log.
 */
public class SecurityEventLogger
{
  private boolean _initDone;
  private String _logName;
  private QueuableLog _delegate;

  public SecurityEventLogger()
  {
    // default hasn't been registered;
    this._logName = null;
  }

  public SecurityEventLogger(String logName)
  {
    this._logName = logName;
  }

  /**
   * Constructs log entry for logging and adds it.
   */
  public void logSecurityEvent(SecurityEvent event)
  {
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    SecurityEventLogEntry entry = new SecurityEventLogEntry(event.getMessage(), locale, null, event);
    addLogEntry(entry);
  }

  /**
   * Closes the underlying log file so that it may be safely read.
   */
  public void flush()
  {
    // Closes nothing if called before any event has been logged or twice in a row,
    // since _delegate is only set by init. Resetting _initDone makes the next event reopen the
    // log.
    if (this._delegate != null) {
      this._delegate.close();
    }
    this._delegate = null;
    this._initDone = false;
  }

  private void addLogEntry(SecurityEventLogEntry entry)
  {
    SecurityEventType eventType = entry.getEvent().getEventType();

    try {
      // Lazy initialization: the log file is opened on the first event, using that event's type to
      // choose the default file name.
      init(eventType);
    } catch (InitializationException e) {
      LogServiceFactory.getInstance().logError(
          "Failed to initialize logger; " + entry.toString(), e);
      // On initialization failure the entry is only reported, and init is attempted again on the
      // next event because _initDone stays false.
      return;
    }
    // If the delegate has been closed, the entry goes to standard output so it is not lost.
    if (_delegate.isOpen()) {
      _delegate.addEntry(entry);
    } else {
      BbSystemWrapper.println(entry.toString() + " (log closed)");
    }
  }

  /**
   * Mutable holder so the checked exception caught inside the PrivilegedAction, which cannot throw
   * it, can be rethrown after doPrivileged returns.
   */
  private static class InitializationExceptionHolder
  {
    /**
     * saved Initialization Exception for propagation back to parent method
     */
    public InitializationException _exception;

    public void setException(InitializationException exception)
    {
      this._exception = exception;
    }
  }

  /**
   * Initializes log file to write to.
   */
  private void init(SecurityEventType type) throws InitializationException
  {
    // Only a successful open sets _initDone, so a failed attempt is retried on every later call.
    if (this._initDone)
      return;

    // need to return to caller the InitializationException, so hold onto it
    final InitializationExceptionHolder the_ie = new InitializationExceptionHolder();

    // to do the initialization, need permissions

    AccessController.doPrivileged(new PrivilegedAction<Object>()
    {
      public Object run()
      {
        Properties props = new Properties();

        props.setProperty("logFile", getSinkName(type));
        props.setProperty("verbosity", LogService.Verbosity.DEFAULT
            .toExternalString());
        props.setProperty("copyToConsole", String.valueOf(false));

        final ConfigurationService cs = ConfigurationServiceFactory
            .getInstance();
        final BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
        final LogSink logSink = new SecurityEventLogSink();

        try {
          _delegate = new QueuedLogger("securityEventLogger", logSink,
              new PropertiesReader(props), cs, locale);
          // always do "rolling" log files
          _delegate = new RollableLogger(_delegate);
          _delegate.open();
          _initDone = true;
        } catch (InitializationException ie) {
          // pass it up by one level
          the_ie.setException(ie);
        }
        return null;
      }
    });

    if (the_ie._exception != null) {
      // rethrow to caller
      throw the_ie._exception;
    }
  }

  /**
   * Retrieves the log file name this initializer will manage logs under.
   */
  private String getSinkName(SecurityEventType eventType)
  {
    // no configuration to hold logName; default to logName provided by
    // SecurityEventConfig

    if (this._logName == null) {
      // The first event type seen fixes the name for a logger created without one; later
      // setLogName calls then throw.
      this._logName = SecurityEventConfig.getLogFileName(eventType);
    }
    return this._logName;
  }

  /**
   * Retrieves the log name this logger will manage events under.
   */
  public String getLogName()
  {
    return this._logName;
  }

  /**
   * Sets the log name associated to this logger; throws if the log name is
   * already set.
   * This is protected and for use by SecurityEventLogManager to prevent this
   * from being changed for a log
   * that is being managed by this security configuration system.
   */
  protected void setLogName(String name) throws BbSecurityException
  {
    // A name, once set, is permanent, even when the new value is the same; an unnamed logger
    // accepts exactly one assignment.
    if (this._logName != null) {
      throw new BbSecurityException(
          "SecurityEventLogger log files can not be changed once set.");
    }
    this._logName = name;
  }
}
