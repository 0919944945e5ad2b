package blackboard.platform.monitor;

import blackboard.platform.api.PublicAPI;

/**
 * Watches one part of the system and tells its listeners about what happens there.
 *
 * @param <L> the kind of listener the monitor notifies
 */
@PublicAPI
public interface Monitor<L extends MonitorListener>
{
  /**
   * Adds a listener for notification.
   */
  void addMonitorListener(L listener);

  /**
   * Removes a listener from further notification.
   */
  void removeMonitorListener(L listener);

  /**
   * @return whether events are being sent: the monitor is open and has listeners
   */
  boolean isMonitoring();

  /**
   * @return the number of events sent so far
   */
  long getNumEvents();

  /**
   * @return the number of listeners
   */
  int getNumListeners();
}
