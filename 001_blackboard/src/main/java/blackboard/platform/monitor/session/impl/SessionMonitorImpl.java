package blackboard.platform.monitor.session.impl;

import blackboard.platform.monitor.impl.AbstractMonitor;
import blackboard.platform.monitor.session.SessionMonitor;
import blackboard.platform.monitor.session.SessionMonitorEvent;
import blackboard.platform.monitor.session.SessionMonitorListener;
import blackboard.platform.session.BbSession;

/**
 * The {@link SessionMonitor}: the session code reports here, and the monitor tells the listeners.
 */
public class SessionMonitorImpl extends AbstractMonitor<SessionMonitorEvent, SessionMonitorListener>
  implements SessionMonitor
{
  /**
   * Reports that the session has ended. Callers check {@link #isMonitoring()} first, so that no
   * event is made when nobody listens.
   */
  public void handleSessionEnded(BbSession session)
  {
    // The event is built on the caller's thread, so the session is read before it goes away.
    // Whether anyone listens is for the caller to check.
    getMonitorSupport().fireEvent(new SessionMonitorEvent(this, session));
  }

  @Override
  public void fireEvent(SessionMonitorEvent event, SessionMonitorListener listener)
  {
    listener.sessionEnded(event);
  }
}
