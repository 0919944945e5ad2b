package blackboard.platform.authentication.impl;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.platform.authentication.AuthenticationEvent;
import blackboard.platform.authentication.AuthenticationListener;
import blackboard.platform.authentication.EventType;
import blackboard.platform.authentication.log.AuthenticationLogger;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.queue.data.QueueTask;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.impl.SessionExpiredQueuedOperation;
import blackboard.platform.session.impl.SessionInvalidationAsyncConfig;
import blackboard.util.ExceptionUtil;

import java.util.Date;
import java.util.List;

/**
 * Used to notify the extension points when an authentication event occurs
 */
public class AuthenticationListenerHelper
{
  /**
   * Fire this authentication event to listeners
   * 
   * @param e
   */
  public void fireAuthenticationEvent(AuthenticationEvent e)
  {
    // Listeners are looked up on every event, in priority order, highest first.
    AuthenticationExtensionHelper authExtensionHelper = AuthenticationExtensionHelper.Factory.getInstance();
    List<AuthenticationListener> authListeners = authExtensionHelper.getAllAuthenticationListeners();
    for (AuthenticationListener authListener : authListeners)
    {
      // don't have one extension affect others
      try
      {
        authListener.onAuthenticationEvent(e);
      }
      catch (Throwable t)
      {
        // log an error with the handled error in the log so affected areas can be researched. 
        AuthenticationLogger.Factory.getInstance().logAuthenticationEvent(new AuthenticationEvent(EventType.Error, new Date(), e.getUsername(),
            t.getMessage(), e.getAuthenticationProviderId(), e.getSession(), e.getRequest()));
        // Rethrows ThreadDeath so that thread stop requests still propagate while other failures
        // are swallowed.
        ExceptionUtil.checkForThreadDeath(t);
      }
    }
  }
  
  /**
   * Queue session invalidation operation for given sessions
   * @param sessions - list of BbSessions to be invalidated
   * @return QueueTask
   * @throws Exception
   */
  public QueueTask queueSessionExpiredAsync(List<BbSession> sessions) throws Exception
  {
    // Only enqueues the sessions; listeners are notified later through
    // fireAuthenticationEventAsync.
    return SessionExpiredQueuedOperation.queueOperation(sessions);
  }

  /**
   * Fire event to call session invalidation async on registered listeners
   * 
   * @param sessions
   */
  public void fireAuthenticationEventAsync(List<SessionInvalidationAsyncConfig> sessions)
  {
    AuthenticationExtensionHelper authExtensionHelper = AuthenticationExtensionHelper.Factory.getInstance();
    List<AuthenticationListener> authListeners = authExtensionHelper.getAllAuthenticationListeners();
    for (AuthenticationListener authListener : authListeners)
    {
      // don't have one extension affect others
      try
      {
        authListener.onSessionExpiredAsync(sessions);
      } 
      catch (Throwable t)
      {
        // Logged to the general log rather than the authentication log, because no single event or
        // user identifies the failing batch.
        LogServiceFactory.getInstance().logError("Failed processing invalidated sessions for auth listener: " + authListener.toString(), t);
        ExceptionUtil.checkForThreadDeath(t);
      }

    }
  }

  public static final IFactory<AuthenticationListenerHelper> Factory = SingletonFactory.getFactory(AuthenticationListenerHelper.class);
}
