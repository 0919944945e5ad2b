/*
 * Turns authentication events into tracking events posted to the tracking event manager.
 * onAuthenticationEvent dispatches on the event type, and each handled type builds a TrackingEvent
 * with a type, status, data text and user or session details. A successful login also updates the
 * user's last login date. Event types without a case post nothing.
 */
package blackboard.platform.authentication.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.user.UserDbPersisterEx;
import blackboard.platform.authentication.AuthenticationEvent;
import blackboard.platform.authentication.AuthenticationListener;
import blackboard.platform.session.BbSession;
import blackboard.platform.tracking.TrackingEventManagerFactory;
import blackboard.platform.tracking.data.TrackingEvent;
import blackboard.util.StringUtil;

import java.util.Calendar;

/**
 * This implementation of the AuthenticationListener posts tracking events for authentication events.
 *
 */
public class TrackingEventAuthenticationListener implements AuthenticationListener
{
  /**
   * Extension id for this capability.
   */
  public static final String EXTENSION_ID = "blackboard.platform.trackingEventAuthListener";
  
  public TrackingEventAuthenticationListener()
  {
    super();
  }

  /**
   * @see blackboard.platform.authentication.AuthenticationListener#onAuthenticationEvent(blackboard.platform.authentication.AuthenticationEvent)
   */
  @Override
  public void onAuthenticationEvent(AuthenticationEvent event)
  {
    // Both failed-login kinds go to the same handler; any type not listed falls through the switch
    // with no effect.
    switch (event.getEventType()) {
      case Login:
      {
        trackLogin(event.getSession());
        break;
      }
      case FailedLogin_Password:
      {
        trackFailedLogin(event);
        break;
      }
      case FailedLogin_Username:
      {
        trackFailedLogin(event);
        break;
      }
      case Logout:
      {
        trackLogout(event.getSession());
        break;
      }
      case SessionExpire:
      {
        trackSessionExpired(event.getSession());
        break;
      }
    }
  }
  
  private void trackLogin(BbSession session)
  {
    try
    {
      TrackingEvent event = new TrackingEvent();
      event.setType(TrackingEvent.Type.LOGIN_ATTEMPT);
      event.setStatus(TrackingEvent.Status.SUCCESS);
      event.setData("Login succeeded.");
      event.setSessionId(session.getBbSessionKey());
      event.setUserId(session.getUserId());
      TrackingEventManagerFactory.getInstance().postTrackingEvent(event);
    }
    finally
    {
    	// Being in finally, the last login date is updated even if building or posting the
    	// tracking event throws; an exception thrown here replaces one from the try block.
    	try
    	{
    		UserDbPersisterEx.Default.getInstance().updateLastLoginDate(session.getUserId(), Calendar.getInstance());
    	}
    	catch ( Exception e )
    	{
    		// The cause's message is copied into the wrapper's message, and the cause is also
    		// attached.
    		String msg = String.format("Error updating user last login date. [%s]", e.getMessage());
    	    throw new PersistenceRuntimeException(msg, e);
    	}
    }
  }

  /** Records a failed login attempt.
   * 
   * @param ae
   */
  private void trackFailedLogin(AuthenticationEvent ae)
  {
	// The event's session supplies the user name, key and user id even though the login failed.
	BbSession session = ae.getSession();
    String eventData = "Login failed";
    String username = session.getUserName();
    // Missing parts are left out. User u1 with message "bad password" gives "Login failed for
    // userid u1 : bad password"; with neither, the data is just "Login failed".
    if (StringUtil.notEmpty(username))
    {
      eventData += " for userid " + username;
    }
    if (StringUtil.notEmpty(ae.getMessage()))
    {
      eventData += " : " + ae.getMessage();
    }
    
    TrackingEvent event = new TrackingEvent();
    event.setType(TrackingEvent.Type.LOGIN_ATTEMPT);
    event.setStatus(TrackingEvent.Status.FAILURE);
    event.setData(eventData);
    event.setSessionId(session.getBbSessionKey());
    event.setUserId(session.getUserId());
    TrackingEventManagerFactory.getInstance().postTrackingEvent(event);
  }

  private void trackSessionExpired(BbSession session)
  {
    TrackingEvent event = new TrackingEvent();
    event.setType(TrackingEvent.Type.SESSION_TIMEOUT);
    event.setStatus(TrackingEvent.Status.SUCCESS);
    // The data wraps the session key, so key 42 gives "_42_1".
    event.setData("_" + session.getBbSessionKey() + "_1");
    event.setSessionId(session.getBbSessionKey());
    event.setUserId(session.getUserId());
    TrackingEventManagerFactory.getInstance().postTrackingEvent(event);
  }
  
  private void trackLogout(BbSession session)
  {
    TrackingEvent event = new TrackingEvent();
    event.setType(TrackingEvent.Type.LOGOUT);
    event.setStatus(TrackingEvent.Status.SUCCESS);
    event.setData("Logout succeeded.");
    
    // Unlike the other handlers, logout sets no session id, and it sets the user id only when the
    // session has one.
    Id userId = session.getUserId();
    if (userId != null)
    {
      event.setUserId(userId);
    }
    TrackingEventManagerFactory.getInstance().postTrackingEvent(event);
  }
}
