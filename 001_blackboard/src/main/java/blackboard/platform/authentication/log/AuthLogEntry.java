package blackboard.platform.authentication.log;

import blackboard.platform.authentication.AuthenticationEvent;
import blackboard.platform.authentication.EventType;
import blackboard.platform.log.LogService;
import blackboard.platform.log.impl.LogEntry;

/**
 * A line of the authentication log: one {@link AuthenticationEvent}. Errors are logged at error
 * level, everything else at audit level, so that no login is filtered out.
 */
public class AuthLogEntry extends LogEntry
{
  /**
   * Kept so listeners of the log line can still read the typed event, not only its text.
   */
  private final AuthenticationEvent _event;

  public AuthLogEntry( AuthenticationEvent event )
  {
    // The event must not be null. Only EventType.Error logs at ERROR; every other type, a null
    // type too, logs at AUDIT.
    super( event.toString(), null, null,
           event.getEventType() == EventType.Error ? LogService.Verbosity.ERROR : LogService.Verbosity.AUDIT );
    _event = event;
  }

  public AuthenticationEvent getEvent()
  {
    return _event;
  }
}
