package blackboard.platform.log.event;

import java.util.Date;

/**
 * Something that happened and is handed to the {@link LogEventListener}s.
 */
public interface LogEvent
{
  /**
   * @return when the event happened
   */
  Date getTime();
}
