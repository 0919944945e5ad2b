package blackboard.platform.authentication;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.platform.authentication.impl.SessionManagerImpl;
import blackboard.platform.security.PluginPermission;
import blackboard.platform.session.BbSession;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Extended interface to <code>SessionManager</code>. Plugins should not use
 * this interface. Plugins should instead use <code>SessionManager</code>
 * directly.
 */
public interface SessionManagerEx extends SessionManager
{
  /*
   * Exposes some functionality that is normally only available to Authentication Providers. 
   */
  public static final IFactory<SessionManagerEx> Factory = SingletonFactory.getFactory(SessionManagerImpl.getInstance());

  /**
   * This API allows a Session Factory to associate an Anonymous Guest with a session. This is required for the
   * "onAnonymousGuestAccess" portion of an Auth provider. 
   * @param session - the BbSession to associate with the anonymous Guest.
   */
  @PluginPermission(type = "attribute", name = "sessionmanager", actions = "set")
  public void attachGuestToSession(BbSession session);  

  
  
  /**
   * The permission check above covers this method although it sits before the doc comment; moving
   * the annotation changes which caller may create sessions.
   */
  @PluginPermission(type = "attribute", name = "sessionmanager", actions = "get")
  /**
   * This API allows a Session Factory to create a session for an Authenticated user.
   * 
   * @param request - HTTPServletRequest for what needs to generate a session. 
   * @param response - HTTPServletResponse - typically used to add/rewrite Cookies. 
   * @param user - User object for which session is being created
   * @param authProvider - the AuthenticationProvider that authenticated user
   * @param browser - browser information for the session
   * @return BbSession or null if session creation failed
   */
  public BbSession createAuthenticatedSession(HttpServletRequest request, HttpServletResponse response, User user, AuthenticationProvider authProvider, String browser);   

  /**
   * Invalidate all sessions associated with the User
   * @param userId - the Bb User Id
   * @param newLastGlobalSessionInvalidationTime - the new global session invalidation time
   */
  public void invalidateAllSessions(Id userId, Long newLastGlobalSessionInvalidationTime);
  
}
