package blackboard.platform.monitor.session;

import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.monitor.MonitorEvent;
import blackboard.platform.session.BbSession;

/**
 * A change of a user session, as seen by a {@link SessionMonitor}. It keeps the session's key and
 * user, so it stays meaningful after the session is gone.
 */
@PublicAPI
public class SessionMonitorEvent extends MonitorEvent<SessionMonitor>
{
  /**
   * The event is serializable; keep this value while the serialized form stays compatible.
   */
  private static final long serialVersionUID = 1L;

  private final long _endedSessionKey;
  private final Id _endedUserId;
  private final String _endedUserName;

  /**
   * @param monitor the monitor sending the event
   * @param session the session the event is about
   */
  public SessionMonitorEvent(SessionMonitor monitor, BbSession session)
  {
    super(monitor);
    // The values are copied now, so the event keeps them after the session is gone. A null session
    // throws here.
    _endedSessionKey = session.getBbSessionKey();
    _endedUserId = session.getUserId();
    _endedUserName = session.getUserName();
  }

  /**
   * @return the key of the session the event is about (not the session of the thread that sent
   *         it, see {@link #getSessionKey()})
   */
  public long getEventSessionKey()
  {
    // This is the ended session's key, which may differ from the sending thread's session.
    return _endedSessionKey;
  }

  /**
   * @return the id of the session's user
   */
  public Id getEventUserId()
  {
    return _endedUserId;
  }

  /**
   * @return the user name of the session's user
   */
  public String getEventUserName()
  {
    return _endedUserName;
  }
}
