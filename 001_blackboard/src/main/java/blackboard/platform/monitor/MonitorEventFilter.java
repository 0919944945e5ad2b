package blackboard.platform.monitor;

import blackboard.platform.api.PublicAPI;

/**
 * Implemented by a {@link MonitorListener} that wants only some of its monitor's events.
 *
 * @param <E> the kind of event
 */
@PublicAPI
public interface MonitorEventFilter<E extends MonitorEvent<?>>
{
  /**
   * @return true when the listener is to receive the event
   */
  boolean accepts(E event);
}
