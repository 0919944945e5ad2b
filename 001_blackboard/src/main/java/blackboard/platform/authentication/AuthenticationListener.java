package blackboard.platform.authentication;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.session.impl.SessionInvalidationAsyncConfig;

import java.util.List;

@PublicAPI
/**
 * Interface used to listen to login and logout events. Any class that 
 * implements this interface should only write the authentication event to the database or cache.  
 * The event operation should not apply post validation on login. <br><br>
 * It is recommended to use a fast, asynchronous method of storage.
 */
public interface AuthenticationListener
{
  /**
   * Authentication event
   * @param e
   */
  public void onAuthenticationEvent(AuthenticationEvent e);

  /**
   * Called after a session has been invalidated (i.e. expired or logged out). This method should post the invalidation data to
   * an async queue (e.g. a topic)
   * 
   * @param sessions - session config being invalidated
   */
  public default void onSessionExpiredAsync(List<SessionInvalidationAsyncConfig> sessions)
  {
  }
  
  /**
   * Extension point id under which listeners are registered; AuthenticationExtensionHelper looks
   * listeners up by this exact string, so renaming it drops every registered listener.
   */
  public static final String EXTENSION_POINT = "blackboard.platform.authListener";

  /**
   * Priority used by listeners that do not override {@link #getPriority()}
   */
  static final int DEFAULT_PRIORITY = 0;

  /**
   * Get the priority of this AuthenticationListener. This will determine the relative priority of AuthenticationListener
   * implementations; i.e. which listeners will receive the authentication event first. The default is
   * {@value #DEFAULT_PRIORITY}.
   * 
   * @return the priority of the listener. The higher the number, the higher the priority
   */
  default public int getPriority()
  {
    // Listeners sharing this value keep no defined order among themselves; the sort only separates
    // different priorities.
    return DEFAULT_PRIORITY;
  }

}
