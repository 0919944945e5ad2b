package blackboard.platform.log.event;

/**
 * Receives log events. Listeners form a chain: a listener that returns true consumes the event, and
 * the listeners after it do not see it.
 */
public interface LogEventListener
{
  /**
   * @param event the event to process
   * @return true only if the event has been handled and should not continue along the listener chain
   */
  boolean onLogEvent(LogEvent event);
}
