package blackboard.platform.log.impl;

import blackboard.platform.intl.BbLocale;
import blackboard.platform.log.LogService;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One message of a queued log, with its time, level and exception.
 */
public class LogEntry
{
  private final String _text;
  private final BbLocale _locale;
  private final Throwable _throwable;
  private final LogService.Verbosity _verbosity;
  private final long _timestamp;
  private boolean _useTimestamps = true;

  /**
   * @param text the message
   * @param locale the locale for the time stamp, or null for the default one
   * @param throwable the exception to record, or null
   * @param verbosity the level of the message
   */
  public LogEntry(String text, BbLocale locale, Throwable throwable, LogService.Verbosity verbosity)
  {
    _text = text;
    _locale = locale;
    _throwable = throwable;
    _verbosity = verbosity;
    // The time is taken when the entry is made, not when a sink writes it, so queued entries keep
    // the time they were logged.
    _timestamp = System.currentTimeMillis();
  }

  public String getText()
  {
    return _text;
  }

  public Throwable getThrowable()
  {
    return _throwable;
  }

  public LogService.Verbosity getVerbosity()
  {
    return _verbosity;
  }

  /** @return when the entry was made, in milliseconds since 1970 */
  public long getTimestamp()
  {
    return _timestamp;
  }

  /** @return true when {@link #toString()} starts with the time stamp */
  public boolean getUseTimestamps()
  {
    return _useTimestamps;
  }

  public void setUseTimestamps(boolean useTimestamps)
  {
    _useTimestamps = useTimestamps;
  }

  /**
   * @return the entry as a log line: time stamp (if used), level and message, followed by the stack
   *         trace of the exception
   */
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    if (_useTimestamps)
    {
      Locale locale = (_locale == null) ? Locale.getDefault() : _locale.getLocaleObject();
      // A new SimpleDateFormat is made on every call, so toString() can run on any thread. A null
      // locale means the JVM default.
      sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz", locale).format(new Date(_timestamp))).append(" - ");
    }
    // A null level leaves the level empty; with no time stamp, text "x" gives " - x".
    sb.append(_verbosity == null ? "" : _verbosity.toExternalString()).append(" - ").append(_text);
    if (_throwable != null)
    {
      StringWriter sw = new StringWriter();
      _throwable.printStackTrace(new PrintWriter(sw));
      // The stack trace begins on the next line, after the platform's line separator.
      sb.append(System.lineSeparator()).append(sw);
    }
    return sb.toString();
  }
}
