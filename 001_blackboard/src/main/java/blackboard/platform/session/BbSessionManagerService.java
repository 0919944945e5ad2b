package blackboard.platform.session;

import blackboard.persist.Id;
import blackboard.platform.CorePlatformService;
import blackboard.platform.SingletonService;
import blackboard.platform.api.PublicAPI;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This is the interface for the session service. The session manages user specific information in between an
 * authenticated session.
 */

@PublicAPI
public interface BbSessionManagerService extends CorePlatformService, SingletonService
{
  /**
   * Returns the session currently associated with the request.
   * 
   * @param request the HttpServlet Request object
   * @return the current session
   */
  public BbSession getSession(HttpServletRequest request);

  /**
   * Returns the session currently associated with the request without any exceptions.
   *
   * @param request the HttpServlet Request object
   * @param response the HttpServlet Response object
   * @return the current session
   */
  @SuppressWarnings("deprecation")
  public BbSession safeGetSession(HttpServletRequest request, HttpServletResponse response);

  /**
   * @return A list of all of the currently active sessions
   */
  public List<BbSession> getActiveSessionList();

  /**
   * @param userId the user id
   * @param loadKeys whether to eager load all keys and objects on the session
   * @return A list of all of the currently stored sessions for the specified user
   */
  public List<BbSession> loadSessions(Id userId, boolean loadKeys);

}
