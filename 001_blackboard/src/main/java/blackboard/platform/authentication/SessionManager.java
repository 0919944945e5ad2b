package blackboard.platform.authentication;

import blackboard.base.IFactory;
import blackboard.data.user.User;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.session.BbSession;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Operations on user sessions for authentication providers and plug-ins: attaching a user who
 * logged in, logging out, and finding sessions. Login and logout fire {@link AuthenticationEvent}s
 * to the {@link AuthenticationListener}s.
 */
@PublicAPI
public interface SessionManager
{
  /**
   * The same instance as {@link SessionManagerEx#Factory}.
   */
  IFactory<SessionManager> Factory = new IFactory<SessionManager>()
  {
    @Override
    public SessionManager getInstance()
    {
      // Asks SessionManagerEx.Factory on every call instead of holding an instance. Both factories
      // therefore hand out one object, and this field does not need SessionManagerEx to be
      // initialised first.
      return SessionManagerEx.Factory.getInstance();
    }
  };

  /**
   * Authenticates the session as the user, records the provider on the session and fires a Login
   * event.
   *
   * @param user the user who logged in
   * @param provider the provider that authenticated the user, may be null
   * @param session the session to authenticate
   * @param logMessage text for the authentication log
   * @param request the login request
   */
  void attachUserToSession( User user, AuthenticationProvider provider, BbSession session, String logMessage,
                            HttpServletRequest request );

  /**
   * @return the provider the session's user logged in through, or null when none was recorded
   */
  AuthenticationProvider getLoginAuthenticationProvider( BbSession session );

  /**
   * Removes the session, firing a Logout event when its provider is known.
   *
   * @param request the current request, whose session binding is cleared; may be null
   */
  void removeSession( BbSession session, String logMessage, HttpServletRequest request );

  /**
   * Logs out the session of the current context, when it is authenticated, and kills its cookies.
   */
  void logoutSession( HttpServletRequest request, HttpServletResponse response, String logMessage );

  /**
   * @return the session of the current context, or null when there is none
   */
  BbSession getContextSession();

  /**
   * @return the request's session, made when there is none
   */
  BbSession getSession( HttpServletRequest request, HttpServletResponse response );

  /**
   * @return the session with the MD5 id, or null
   */
  BbSession getSessionByMd5Id( String sessionMd5Id );

  /**
   * @return the sessions whose global attribute has the value
   */
  List<BbSession> getSessionsByGlobalKey( String name, String shortValue );
}
