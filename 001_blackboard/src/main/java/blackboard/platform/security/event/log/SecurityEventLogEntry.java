package blackboard.platform.security.event.log;

import blackboard.platform.intl.BbLocale;
import blackboard.platform.log.LogService;
import blackboard.platform.log.impl.LogEntry;
import blackboard.platform.security.event.SecurityEvent;

/**
 * A line of the security log: logged at audit level (never filtered out) and followed by the
 * event's type, action and request parameters.
 */
public class SecurityEventLogEntry extends LogEntry
{
  private final SecurityEvent _event;

  /**
   * @param message the text of the entry
   * @param locale the locale for the time stamp, or null for the default one
   * @param throwable the exception to record; when null, the event's own exception (if any)
   * @param event the event logged
   */
  public SecurityEventLogEntry(String message, BbLocale locale, Throwable throwable, SecurityEvent event)
  {
    // An explicit throwable takes precedence over the one on the event. AUDIT verbosity keeps the
    // entry from being filtered out by the log level.
    super(message, locale, throwable != null ? throwable : event.getThrowable(), LogService.Verbosity.AUDIT);
    _event = event;
  }

  public SecurityEvent getEvent()
  {
    return _event;
  }

  @Override
  public String toString()
  {
    StringBuilder details = new StringBuilder(" [type=").append(_event.getEventType()).append(", action=")
        .append(_event.getAction());
    if (!_event.getRequestParameters().isEmpty())
    {
      details.append(", parameters=").append(_event.getRequestParameters());
    }
    details.append(']');
    String line = super.toString();
    // The details belong to the message line, before any stack trace.
    int eol = line.indexOf(System.lineSeparator());
    // Example: "msg\n\tat X" becomes "msg [type=T(5), action=log]\n\tat X". A single-line entry
    // just gets the details appended.
    return eol < 0 ? line + details : line.substring(0, eol) + details + line.substring(eol);
  }
}
