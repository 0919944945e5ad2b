package blackboard.platform.ws;

import blackboard.platform.BbServiceException;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Singleton front for webservice logging; the target log is chosen on every call from the
 * WebserviceContext of the current thread, not fixed at construction.
 */
public final class WebserviceLogger
{
  /** Webservices log directory name <i>ws</i>. */
  public static final String WS = "ws";

  /** Log file extension <i>.log</i>. */
  public static final String LOG_EXT = ".log";

  /** Filename for the common log file <i>WS_common.log</i>. */
  public static final String COMMON_LOG_NAME = "WS_common" + LOG_EXT;

  /** Prefix for log file names <i>logs/ws/</i>. */
  private static final String WEBSERVICE_LOG = "logs/" + WS + "/";

  /** Common webservices log file <i>logs/ws/WS_common.log</i>. */
  private static final String WEBSERVICE_COMMON_LOG = WEBSERVICE_LOG + COMMON_LOG_NAME;

  /** Info prefix. */
  private static final String INFO = "Info: ";

  /** Error prefix. */
  private static final String ERROR = "Error:";

  /** Debug prefix. */
  private static final String DEBUG = "Debug:";

  /** Global log service. */
  private static final LogService _logService = LogServiceFactory.getInstance();

  /** Instance of <i>this</i>. */
  private static final WebserviceLogger _instance = new WebserviceLogger();

  /**
   * No-op constructor.
   */
  private WebserviceLogger()
  {
  }

  /**
   * Return the instance of <i>this</i>. <br>
   * Note that context information is taken from the thread.
   * @return instance of <i>this</i>
   */
  public static WebserviceLogger getInstance()
  {
    return _instance;
  }

  /**
   * Initalizes server log file for a webservice. A log for the webservice is created as well
   * as a common log file for all webservices. Will not overwrite existing log file.
   * @param webservice - a Webservice name in configuration
   */
  public static void initializeLogging(final String webservice)
  {
    // Paths are built as logs/ws/ + name + .log, so "grade" gives logs/ws/grade.log; getLogger
    // looks up the same path later, so the two must stay in step.
    initializeOneLogfile(WEBSERVICE_LOG + webservice + LOG_EXT);
    // The common log is requested on every call, but initializeOneLogfile leaves it alone once it
    // is configured.
    initializeOneLogfile(WEBSERVICE_COMMON_LOG);
  }

  private static void initializeOneLogfile(final String logFile)
  {
    // An existing configured log is left untouched; only a missing one is defined, with default
    // verbosity.
    Log log = _logService.getConfiguredLog(logFile);
    try
    {
      if (log == null)
        _logService.defineNewFileLog(logFile, logFile, LogService.Verbosity.DEFAULT, false);
    }
    catch (BbServiceException bse)
    {
      // The failure is logged to the default log and swallowed, so setting up a service never
      // fails because of its log file.
      _logService.getDefaultLog().logError("Failed to create webservice log file " + logFile, bse);
    }
  }

  /**
   * Get logger to use for logging current webservice.<br>
   * Gets the {@link WebserviceContext} from the current thread. Then based on configuration decides
   * if webservice specific log or common log is returned.
   * @return server log to be used for logging
   */
  private Log getLogger()
  {
    final WebserviceContext ws = WebserviceContext.getFromThread();
    final String webservice = ws.getWebservice();
    final PerService.LogType logType = WebserviceConfiguration.getLogType(webservice);
    // Runs with this class's own permissions, so callers whose protection domain lacks file or
    // logging rights can still resolve and adjust the log.
    final Log logger = AccessController.doPrivileged((PrivilegedAction<Log>) () ->
    {
      Log foundLogger = null;
      // Any type but Common uses the service's own log, unless the service is "Unknown"; Common or
      // "Unknown" use the common log. Type None yields null here, which the caller turns into the
      // default log.
      if (logType != PerService.LogType.Common && !webservice.equals("Unknown"))
        if (logType != PerService.LogType.None)
          foundLogger = _logService.getConfiguredLog(WEBSERVICE_LOG + webservice + LOG_EXT);
      else
        foundLogger = null;
      else
      {
        foundLogger = _logService.getConfiguredLog(WEBSERVICE_COMMON_LOG);
      }

      if (foundLogger != null)
      {
        // The level is read from configuration on every call, so a changed setting applies from
        // the next message.
        LogService.Verbosity verbosity = WebserviceConfiguration.getLogLevel(webservice);
        foundLogger.setVerbosityLevel(verbosity);
      }
      return foundLogger;
    });

    // When nothing is configured for the path, for example before initializeLogging has run, the
    // default log is used.
    if (logger == null)
    {
      return LogServiceFactory.getInstance().getDefaultLog();
    }
    return logger;
  }

  /**
   * Output Message based on this form:<br>
   * <i>Prefix WS[</i>client id<i>]{</i>session id<i>}(</i>webservice operation<i>) + msg</i><br>
   * For example,<br>
   * {@code Debug: WS[BBLEARN]{f998fae970187dffa4a39fe7d3582973}(login3) Logged in /coursemgr.<br>}
   * @param prefix Info, Debug or Error
   * @param message - message content
   * @return message wrapped in webservice context information
   */
  private String constructMessage(String prefix, String message)
  {
    final WebserviceContext ws = WebserviceContext.getFromThread();
    return (prefix + ws.toString() + " " + message);
  }

  /**
   * Logs the <tt>message</tt> at INFO verbosity.<br>
   * This output gives client, session and operation information.
   * @param message - message content
   */
  public void logInfo(String message)
  {
    logInfo(message, null);
  }

  /**
   * Logs the <tt>message</tt> and <tt>error</tt> at INFO verbosity<br>
   * This output gives client, session and operation information.
   * @param message - message content
   * @param error - exception
   */
  public void logInfo(String message, Throwable error)
  {
    final Log log = getLogger();
    // getLogger already falls back to the default log, so this returns only when that is null too.
    if (log == null) return;
    message = constructMessage(INFO, message);
    if (error == null)
      log.logInfo(message);
    else
      log.logInfo(message, error);
  }

  /**
   * Logs the <tt>message</tt> at ERROR verbosity<br>
   * This output gives client, session and operation information.
   * @param message - message content
   */
  public void logError(String message)
  {
    logError(message, null);
  }

  /**
   * Logs the <tt>message</tt> and <tt>error</tt> at ERROR verbosity<br>
   * This output gives client, session and operation information.
   * @param message - message content
   * @param error - exception
   */
  public void logError(String message, Throwable error)
  {
    final Log log = getLogger();
    if (log == null) return;
    message = constructMessage(ERROR, message);
    if (error == null)
      log.logError(message);
    else
      log.logError(message, error);
  }

  /**
   * Logs the <tt>message</tt> at DEBUG verbosity<br>
   * This output gives client, session and operation information.
   * @param message - message content
   */
  public void logDebug(String message)
  {
    logDebug(message, null);
  }

  /**
   * Logs the <tt>message</tt> and <tt>error</tt> at DEBUG verbosity<br>
   * This output gives client, session and operation information.
   * @param message - message content
   * @param error - exception
   */
  public void logDebug(String message, Throwable error)
  {
    final Log log = getLogger();
    if (log == null) return;
    message = constructMessage(DEBUG, message);
    if (error == null)
      log.logDebug(message);
    else
      log.logDebug(message, error);
  }
}
