package blackboard.platform.log;

import blackboard.platform.BbServiceException;
import blackboard.platform.CorePlatformService;
import blackboard.platform.SingletonService;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.intl.BbLocale;
import blackboard.util.ExceptionUtil;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@PublicAPI
public interface LogService extends CorePlatformService, SingletonService, Log {

  /**
   * Class to store configuration information about a logging level.
   */
  public static final class Verbosity implements Serializable {
    /**
     * Changing this id would make previously serialized Verbosity instances fail to deserialize.
     */
    private static final long serialVersionUID = -4795530377106386796L;
    private final int _level;

    private Verbosity(final int level) {
      _level = level;
    }

    public static final Verbosity FATAL = new Verbosity(0);
    /**
     * AUDIT has the same level as FATAL, and equality compares only the level, so
     * AUDIT.equals(FATAL) is true. AUDIT therefore prints as "fatal" and deserializes as FATAL.
     */
    public static final Verbosity AUDIT = new Verbosity(0);
    public static final Verbosity ERROR = new Verbosity(1);
    public static final Verbosity WARNING = new Verbosity(2);
    public static final Verbosity INFORMATION = new Verbosity(3);
    public static final Verbosity DEBUG = new Verbosity(4);
    /**
     * Unknown names and levels fall back to DEBUG, the most verbose setting.
     */
    public static final Verbosity DEFAULT = Verbosity.DEBUG;
    /**
     * This lists AUDIT even though it is equal to FATAL, so the list holds two equal entries.
     */
    public static final List<Verbosity> VERBOSITIES = Collections.unmodifiableList(
        Arrays.asList(Verbosity.FATAL, Verbosity.AUDIT, Verbosity.ERROR, Verbosity.WARNING, Verbosity.INFORMATION, Verbosity.DEBUG));

    public int getLevelAsInt() {
      return _level;
    }

    /**
     * FATAL is tested first, so AUDIT also comes back as "fatal". Only a level outside 0 to 4
     * reaches the error, and the private constructor makes that impossible.
     */
    public String toExternalString() {
      if (this.equals(FATAL)) {
        return "fatal";
      }
      else if (this.equals(ERROR)) {
        return "error";
      }
      else if (this.equals(WARNING)) {
        return "warning";
      }
      else if (this.equals(INFORMATION)) {
        return "information";
      }
      else if (this.equals(DEBUG)) {
        return "debug";
      }
      throw new InternalError("Unknown enumeration element in Verbosity");
    }

    /**
     * A higher level means more output. For example, DEBUG (4) implies WARNING (2), but WARNING
     * does not imply DEBUG.
     */
    public boolean implies(Verbosity v) {
      return (getLevelAsInt() >= v.getLevelAsInt());
    }

    /**
     * Matching ignores case. A null, empty or unknown string returns DEFAULT (DEBUG) rather than
     * failing.
     */
    public static Verbosity fromExternalString(String s) {
      if ("warning".equalsIgnoreCase(s)) {
        return WARNING;
      }
      else if ("fatal".equalsIgnoreCase(s)) {
        return FATAL;
      }
      else if ("error".equalsIgnoreCase(s)) {
        return ERROR;
      }
      else if ("information".equalsIgnoreCase(s)) {
        return INFORMATION;
      }
      else if ("debug".equalsIgnoreCase(s)) {
        return DEBUG;
      }
      return Verbosity.DEFAULT;
    }

    /**
     * A level outside 0 to 4 returns DEFAULT (DEBUG). Level 0 always maps to FATAL, never to
     * AUDIT.
     */
    public static Verbosity fromInt(int i) {
      if (Verbosity.WARNING._level == i) {
        return WARNING;
      }
      else if (Verbosity.FATAL._level == i) {
        return FATAL;
      }
      else if (Verbosity.ERROR._level == i) {
        return ERROR;
      }
      else if (Verbosity.INFORMATION._level == i) {
        return INFORMATION;
      }
      else if (Verbosity.DEBUG._level == i) {
        return DEBUG;
      }
      return Verbosity.DEFAULT;
    }

    @Override
    public boolean equals(Object obj) {
      // Only the level is compared, which keeps equals consistent with hashCode.
      return (obj instanceof Verbosity && this._level == ((Verbosity) obj)._level);
    }

    @Override
    public int hashCode() {
      return _level;
    }

    /**
     * Deserialization swaps in the shared constant for the level, so the same level resolves to
     * the same instance. A stream holding AUDIT becomes FATAL.
     */
    Object readResolve() {
      return fromInt(_level);
    }
  }

  /**
   * Set the default log for the system to use.
   *
   * @param log
   *          New default Log implementation
   * @see #getDefaultLog()
   */
  public void setDefaultLog(Log log);

  /**
   * Get the configured default log.
   *
   * @return Default Log implementation
   * @see #setDefaultLog(Log)
   */
  public Log getDefaultLog();

  /**
   * Set the default log for the thread to use. This overrides the default log.
   *
   * @param log
   *          New default Log implementation
   * @see #getDefaultLog()
   */
  public void setDefaultThreadLog(Log log);

  /**
   * Get a log implementation that the platform has configured, based on the given configuration name.
   *
   * @param name
   *          Name which the Log has been defined.
   * @return A defined Log implementation, or null if no Log with the given name is defined.
   */
  public Log getConfiguredLog(String name);

  /**
   * Creates a new log in the configured log location and adds it to the configured logs for this context.
   *
   * @param name
   *          The name to call this log.
   * @param file
   *          Relative path in the log directory for which to store to.
   * @param verbosity
   *          The logging level to use for the new file.
   * @param append
   *          Whether to append the log lines to an existing file, or to overwrite them.
   * @throws BbServiceException
   *           can be thrown if there is a problem creating new file.
   */
  public void defineNewFileLog(String name, String file, Verbosity verbosity, boolean append) throws BbServiceException;

  /**
   * Creates a new log in the configured log location and adds it to the configured logs for this context.
   *
   * @param name
   *          The name to call this log.
   * @param file
   *          Relative path in the log directory for which to store to.
   * @param verbosity
   *          The logging level to use for the new file.
   * @param locale
   *          The locale to use for formating log lines for any date information.
   * @param append
   *          Whether to append the log lines to an existing file, or to overwrite them.
   * @throws BbServiceException
   *           can be thrown if there is a problem creating new file.
   */
  public void defineNewFileLog(String name, String file, Verbosity verbosity, BbLocale locale, boolean append) throws BbServiceException;

  /**
   * Creates a new log in the configured log location and adds it to the configured logs for this context.
   *
   * @param name
   *          The name to call this log.
   * @param file
   *          Relative path in the log directory for which to store to.
   * @param verbosity
   *          The logging level to use for the new file.
   * @param locale
   *          The locale to use for formating log lines for any date information.
   * @param append
   *          Whether to append the log lines to an existing file, or to overwrite them.
   * @param installMultiplexLogger
   *          Whether to install a multiplexing logger if a logger with the given name already exists.
   * @throws BbServiceException
   *           can be thrown if there is a problem creating new file.
   */
  public void defineNewFileLog(String name, String file, Verbosity verbosity, BbLocale locale, boolean append, boolean installMultiplexLogger)
      throws BbServiceException;

  /**
   * Logs an recurring {@link LogService.Verbosity#ERROR} level error. Logs will occur at most once per hour for the
   * given message and exception.
   *
   * @param msg
   *          the message to log
   * @return true if a logging event occurred
   *
   * @see #logRecurringError(String, Throwable, boolean)
   */
  default public boolean logRecurringError(String msg) {
    // The cast picks the Throwable overload.
    return logRecurringError(msg, (Throwable) null);
  }

  /**
   * Logs an recurring {@link LogService.Verbosity#ERROR} level error. Logs will occur at most once per hour for the
   * given message and exception.
   *
   * @param msg
   *          the message to log
   * @param t
   *          the {@link Throwable} to log
   * @return true if a logging event occurred
   *
   * @see #logRecurringError(String, Throwable, boolean)
   */
  default public boolean logRecurringError(String msg, Throwable t) {
    return logRecurringError(msg, t, false);
  }

  /**
   * Logs an recurring {@link LogService.Verbosity#ERROR} level error. Logs will occur at most once per
   * hour for the given message and exception.
   *
   * @param msg the message to log
   * @param t the {@link Throwable} to log
   * @param logUniqueMessages whether differing messages are tracked separately
   *
   * @return true if a logging event occurred
   */
  default public boolean logRecurringError(String msg, Throwable t, boolean logUniqueMessages) {
    // Throttles at ERROR level with a window of 3600 seconds (one hour).
    return ExceptionUtil.logRecurringException(msg, t, Verbosity.ERROR, TimeUnit.HOURS.toSeconds(1), logUniqueMessages);
  }

}
