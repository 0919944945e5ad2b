package blackboard.platform.authentication.password;

import blackboard.persist.Id;
import blackboard.platform.authentication.SessionManagerEx;
import blackboard.platform.authentication.impl.SessionManagerImpl;
import blackboard.platform.lifecycle.event.ObjectLifecycleEventProperty;
import blackboard.platform.user.event.UserLifecycleEvent;
import blackboard.platform.user.event.UserLifecycleEventListener;

/**
 * PasswordChangeEventListener is responsible for listening to the 
 * UserLifecycleEvents and process them.  Currently this class is used
 * only to process a password changed update.
 */
public class PasswordChangeEventListener implements UserLifecycleEventListener
{
  /* (non-Javadoc)
   * @see blackboard.platform.lifecycle.event.ObjectLifecycleEventListener#processEvent(blackboard.platform.lifecycle.event.ObjectLifecycleEvent)
   */
  @Override
  public boolean processEvent(UserLifecycleEvent event) throws Exception
  {
    // Only UPDATE events are handled; every event is reported as processed by returning true.
    switch (event.getEventType())
    {
      case UPDATE:
        processUpdateUserEvent(event);
        break;

      default:
        // ignore the event
    }
    
    return true;
  }

  /**
   * Invalidates all the sessions for the user.
   * 
   * @param event
   */
  private void processUpdateUserEvent(UserLifecycleEvent event)
  {
    if (wasPasswordChanged(event))
    {
      Id userId = event.getUserId();
      Long sessionKey = null;
      // The sessionKey property names the session to keep; without it every session of the user is
      // invalidated.
      ObjectLifecycleEventProperty property = event.getProperty("sessionKey");
      if (null != property)
        sessionKey = Long.parseLong(property.getNewValue());

      SessionManagerEx sessionManager = SessionManagerImpl.Factory.getInstance();
      sessionManager.invalidateAllSessions(userId, sessionKey);
    }
  }

  /**
   * Determines if the password was changed based on the fact we have a
   * password update property.
   * 
   * @param event
   * @return boolean
   */
  private boolean wasPasswordChanged(UserLifecycleEvent event)
  {
    // The presence of a Password property alone counts as a change; its values are not compared.
    ObjectLifecycleEventProperty property = event.getProperty("Password");
    return (null != property);
  }
}
