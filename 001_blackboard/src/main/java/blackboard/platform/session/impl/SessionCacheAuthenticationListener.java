/*
 * Clears cached per-session state whenever an authentication event is a logout. The session
 * manager service drops that session's keys and objects, and the session key manager flushes its
 * caches for it. Other event types change nothing.
 */
package blackboard.platform.session.impl;

import blackboard.platform.authentication.AuthenticationEvent;
import blackboard.platform.authentication.AuthenticationListener;
import blackboard.platform.authentication.EventType;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceExFactory;
import blackboard.platform.session.SessionKeyManager;

/**
 * Session cache clean up listener.
 *
 */
public class SessionCacheAuthenticationListener implements AuthenticationListener
{


  ////////////////////////////////////////////////////////////////////////////
  // public methods
  ////////////////////////////////////////////////////////////////////////////

  /* (non-Javadoc)
   * @see blackboard.platform.authentication.AuthenticationListener#getPriority()
   */
  @Override
  public int getPriority()
  {
    // Integer.MIN_VALUE is the lowest value an int priority can take, so no other listener can
    // report a lower one.
    return Integer.MIN_VALUE;
  }

  /* (non-Javadoc)
   * @see blackboard.platform.authentication.AuthenticationListener#onAuthenticationEvent(blackboard.platform.authentication.AuthenticationEvent)
   */
  @Override
  public void onAuthenticationEvent(AuthenticationEvent event)
  {
    BbSession session = event.getSession();

    //remove keys & objects, flush caches for specified session
    if (EventType.getIsLogout(event.getEventType()))
    {
      // All three clean-up calls act on the session carried by the event, and they run only for
      // logout events.
      BbSessionManagerServiceExFactory.getInstance().removeAllKeys(session);
      BbSessionManagerServiceExFactory.getInstance().removeAllObjects(session);
      SessionKeyManager.getInstance().flushAll(session);
    }
  }

}
