/*
 * Runs the platform's log service: serviceInit opens a file log for the default log and one for
 * each name in the configured list, keeping them by name in a concurrent map, and serviceShutdown
 * closes every file log opened through openFileLog. Logs added later with defineNewFileLog go
 * through the same openFileLog, so they are closed at shutdown too, and may replace or be combined
 * with a log already held under their name. The service's own logging calls are forwarded to
 * current(), which picks the calling thread's log over the default log at each call, so a thread
 * log redirects only its own thread.
 */
package blackboard.platform.log.impl;

import blackboard.base.InitializationException;
import blackboard.platform.BbServiceException;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogService;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Log service writing to files in the log folder of the home folder.
 * <p>
 * Parameters (service name <code>log</code>):
 * <ul>
 * <li><code>blackboard.service.log.param.logdir</code>: log folder, relative to the home folder
 * (default <code>logs</code>)</li>
 * <li><code>blackboard.service.log.param.logfile</code>: file of the default log, relative to the log
 * folder (default <code>bb-services-log.txt</code>)</li>
 * <li><code>blackboard.service.log.param.verbosity</code>: verbosity of the default log (fatal, error,
 * warning, information or debug; default warning)</li>
 * <li><code>blackboard.service.log.param.copyToConsole</code>: true to print the default log's messages
 * on standard output as well</li>
 * <li><code>blackboard.service.log.param.logs</code>: names of further logs, separated by commas, each
 * with <code>blackboard.service.log.param.log.&lt;name&gt;.file</code> and
 * <code>.verbosity</code></li>
 * </ul>
 * The service's own logging methods write to the thread's log when one is set with
 * {@link #setDefaultThreadLog(Log)}, otherwise to the default log.
 */
public class LogServiceImpl implements LogService
{
  public static final String PARAM_PREFIX = "blackboard.service.log.param.";
  /**
   * Key under which serviceInit registers the default log in _logs; setDefaultLog changes
   * _defaultLog but not this entry, so getConfiguredLog("default") keeps returning the log opened
   * at start.
   */
  public static final String DEFAULT_LOG_NAME = "default";

  /**
   * Logs by name, read and written from any thread; defineNewFileLog replaces or wraps the entry
   * for a name already present.
   */
  private final Map<String, Log> _logs = new ConcurrentHashMap<String, Log>();
  private final ThreadLocal<Log> _threadLog = new ThreadLocal<Log>();
  /**
   * Every FileLogger opened through openFileLog, including ones later replaced in _logs, so
   * serviceShutdown can close them all; guarded by synchronizing on the list itself.
   */
  private final List<FileLogger> _files = new ArrayList<FileLogger>();
  /**
   * Volatile so a log set by setDefaultLog on one thread is seen by current() on the others.
   */
  private volatile Log _defaultLog;
  private File _logDir;
  /** The platform's home folder: logs defined at run time name their files relative to it ("logs/..."). */
  private File _homeDir;
  /**
   * Locale for the time stamps of the logs opened in serviceInit and of those defined without a
   * locale; taken once when the service is made.
   */
  private Locale _locale = Locale.getDefault();

  @Override
  public void serviceInit(ConfigurationService config) throws InitializationException
  {
    _logDir = config.resolveFile(config.getBbProperty(PARAM_PREFIX + "logdir", "logs"));
    _homeDir = config.getBlackboardDir();
    String fileName = config.getBbProperty(PARAM_PREFIX + "logfile", "bb-services-log.txt");
    // The default log's level also becomes the default level of each further named log read below.
    Verbosity verbosity = Verbosity.fromExternalString(config.getBbProperty(PARAM_PREFIX + "verbosity", "warning"));
    boolean copyToConsole = Boolean.parseBoolean(config.getBbProperty(PARAM_PREFIX + "copyToConsole", "false"));
    try
    {
      _defaultLog = openFileLog(DEFAULT_LOG_NAME, fileName, verbosity, _locale, true, copyToConsole);
      _logs.put(DEFAULT_LOG_NAME, _defaultLog);
      String names = config.getBbProperty(PARAM_PREFIX + "logs", "");
      // Doubled or trailing commas and an empty list give blank names, which the trim and skip
      // below ignore, so "a,,b," defines the logs a and b.
      for (String name : names.split(","))
      {
        name = name.trim();
        if (name.length() == 0)
        {
          continue;
        }
        // A log with no file property gets its name plus "-log.txt" in the log folder, so the log
        // "ws" writes ws-log.txt.
        String file = config.getBbProperty(PARAM_PREFIX + "log." + name + ".file", name + "-log.txt");
        Verbosity v = Verbosity.fromExternalString(config.getBbProperty(PARAM_PREFIX + "log." + name + ".verbosity",
                                                                        verbosity.toExternalString()));
        _logs.put(name, openFileLog(name, file, v, _locale, true, false));
      }
    }
    catch (IOException e)
    {
      // Closes the logs opened before the failure so no file stays open; _logs still holds them,
      // and a closed FileLogger prints its messages to standard output instead.
      serviceShutdown();
      throw new InitializationException("Unable to open log files in " + _logDir, e);
    }
  }

  private FileLogger openFileLog(String name, String file, Verbosity verbosity, Locale locale, boolean append,
                                 boolean copyToConsole) throws IOException
  {
    // Absolute paths are used as given and relative ones are taken in the log folder, so
    // serviceInit must have set _logDir before this runs.
    File f = new File(file);
    if (!f.isAbsolute())
    {
      f = new File(_logDir, file);
    }
    FileLogger log = new FileLogger(name, f, verbosity, locale, append, copyToConsole);
    // The list is a plain ArrayList shared with serviceShutdown and with later defineNewFileLog
    // calls on other threads, hence the lock.
    synchronized (_files)
    {
      _files.add(log);
    }
    return log;
  }

  @Override
  public void serviceShutdown()
  {
    synchronized (_files)
    {
      // Only the files are closed; the logs stay in _logs and _defaultLog, and messages sent to
      // them afterwards go to standard output.
      for (FileLogger log : _files)
      {
        log.close();
      }
      _files.clear();
    }
  }

  @Override
  public Class<?> getServiceInterface()
  {
    return LogService.class;
  }

  @Override
  public void setDefaultLog(Log log)
  {
    // A null log is ignored, so once a default is set it cannot be cleared.
    if (log != null)
    {
      _defaultLog = log;
    }
  }

  @Override
  public Log getDefaultLog()
  {
    return _defaultLog;
  }

  @Override
  public void setDefaultThreadLog(Log log)
  {
    if (log == null)
    {
      // Removing the value rather than storing null drops the thread's entry, after which
      // current() falls back to the default log.
      _threadLog.remove();
    }
    else
    {
      _threadLog.set(log);
    }
  }

  @Override
  public Log getConfiguredLog(String name)
  {
    // A null name returns null here because ConcurrentHashMap.get throws on a null key.
    return (name == null) ? null : _logs.get(name);
  }

  @Override
  public void defineNewFileLog(String name, String file, Verbosity verbosity, boolean append) throws BbServiceException
  {
    defineNewFileLog(name, file, verbosity, null, append, false);
  }

  @Override
  public void defineNewFileLog(String name, String file, Verbosity verbosity, BbLocale locale, boolean append)
      throws BbServiceException
  {
    defineNewFileLog(name, file, verbosity, locale, append, false);
  }

  @Override
  public void defineNewFileLog(String name, String file, Verbosity verbosity, BbLocale locale, boolean append,
                               boolean installMultiplexLogger) throws BbServiceException
  {
    FileLogger log;
    try
    {
      // Callers name files relative to the platform's home folder, such as logs/ws/WS_common.log.
      String path = (_homeDir != null && !new File(file).isAbsolute()) ? new File(_homeDir, file).getPath() : file;
      // Example: with the home folder /usr/local/bb, "logs/ws/WS_common.log" becomes
      // /usr/local/bb/logs/ws/WS_common.log, which openFileLog uses as given because it is
      // absolute; a null locale falls back to the service's locale.
      log = openFileLog(name, path, verbosity, (locale == null) ? _locale : locale.getLocaleObject(), append, false);
    }
    catch (IOException e)
    {
      // On failure the name is not defined, and any log already held under it stays unchanged.
      throw new BbServiceException("Unable to create log " + name + " in " + file, e);
    }
    Log existing = _logs.get(name);
    // With multiplexing, messages go to both the log already held and the new one; otherwise the
    // new log replaces the old one in _logs, while the old FileLogger stays in _files until
    // serviceShutdown closes it.
    if (existing != null && installMultiplexLogger)
    {
      _logs.put(name, new MultiplexLogger(name, existing, log));
    }
    else
    {
      _logs.put(name, log);
    }
  }

  private Log current()
  {
    // Read on every call, so each forwarded method below follows whichever thread log is set at
    // that moment.
    Log log = _threadLog.get();
    return (log != null) ? log : _defaultLog;
  }

  @Override
  public String getLogName()
  {
    return current().getLogName();
  }

  @Override
  public String getLogFileName()
  {
    return current().getLogFileName();
  }

  @Override
  public Verbosity getVerbosityLevel()
  {
    return current().getVerbosityLevel();
  }

  @Override
  public void setVerbosityLevel(Verbosity level)
  {
    current().setVerbosityLevel(level);
  }

  @Override
  public boolean isDebugEnabled()
  {
    return current().isDebugEnabled();
  }

  @Override
  public void log(String text, Verbosity level)
  {
    current().log(text, level);
  }

  @Override
  public void log(String text, Throwable ex, Verbosity level)
  {
    current().log(text, ex, level);
  }

  @Override
  public void logAudit(String text)
  {
    current().logAudit(text);
  }

  @Override
  public void logAudit(String text, Throwable ex)
  {
    current().logAudit(text, ex);
  }

  @Override
  public void logDebug(String text)
  {
    current().logDebug(text);
  }

  @Override
  public void logDebug(String text, Throwable ex)
  {
    current().logDebug(text, ex);
  }

  @Override
  public void logError(String text)
  {
    current().logError(text);
  }

  @Override
  public void logError(String text, Throwable ex)
  {
    current().logError(text, ex);
  }

  @Override
  public void logFatal(String text)
  {
    current().logFatal(text);
  }

  @Override
  public void logFatal(String text, Throwable ex)
  {
    current().logFatal(text, ex);
  }

  @Override
  public void logInfo(String text)
  {
    current().logInfo(text);
  }

  @Override
  public void logInfo(String text, Throwable ex)
  {
    current().logInfo(text, ex);
  }

  @Override
  public void logWarning(String text)
  {
    current().logWarning(text);
  }

  @Override
  public void logWarning(String text, Throwable ex)
  {
    current().logWarning(text, ex);
  }

  @Override
  public void logSqlWarnings(String text, SQLWarning warning) throws SQLException
  {
    current().logSqlWarnings(text, warning);
  }

  @Override
  public void logSqlWarnings(ResultSet rs) throws SQLException
  {
    current().logSqlWarnings(rs);
  }

  @Override
  public void logSqlWarnings(Connection con) throws SQLException
  {
    current().logSqlWarnings(con);
  }

  @Override
  public void logSqlWarnings(Statement stat) throws SQLException
  {
    current().logSqlWarnings(stat);
  }

  @Override
  public void logSqlWarnings(Connection con, Statement stat, ResultSet rs) throws SQLException
  {
    current().logSqlWarnings(con, stat, rs);
  }

  /**
   * Sends each message to two logs: the one that was defined first under a name and the one defined
   * later under the same name.
   */
  private static class MultiplexLogger extends BaseLogger
  {
    private final Log _first;
    private final Log _second;

    MultiplexLogger(String name, Log first, Log second)
    {
      super(name);
      _first = first;
      _second = second;
      // The combined log reports the newer log's file name.
      setLogFileName(second.getLogFileName());
      // Takes the first log's level when it implies the second's, otherwise the second's, so the
      // combined level is always one of the two.
      setVerbosityLevel(first.getVerbosityLevel().implies(second.getVerbosityLevel()) ? first.getVerbosityLevel()
                                                                                        : second.getVerbosityLevel());
    }

    @Override
    protected void doLogMessage(String text, Verbosity verbosity)
    {
      // Each message goes through the inner logs' own log methods, the earlier log first and then
      // the newer one.
      _first.log(text, verbosity);
      _second.log(text, verbosity);
    }

    @Override
    protected void doLogMessage(String text, Throwable ex, Verbosity verbosity)
    {
      _first.log(text, ex, verbosity);
      _second.log(text, ex, verbosity);
    }
  }
}
