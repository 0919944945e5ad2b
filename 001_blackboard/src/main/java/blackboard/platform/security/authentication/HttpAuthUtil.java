package blackboard.platform.security.authentication;

import blackboard.data.user.User;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.util.UrlUtil;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Authentication helpers for servlet filters and servlets.
 */
public final class HttpAuthUtil
{
  private HttpAuthUtil()
  {
  }

  /**
   * @return the user of the current context, or null when the request is not logged in (no context,
   *         or the guest user)
   */
  public static User getCurrentUser()
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    // With no context, or a context without a user, there is no user to return.
    if (ctx == null || !ctx.hasUserContext())
    {
      return null;
    }
    User user = ctx.getUser();
    // The guest user counts as not logged in, so callers can treat null as "must log in".
    if (user == null || User.SystemRole.GUEST.equals(user.getSystemRole()))
    {
      return null;
    }
    return user;
  }

  /**
   * Sends the browser to the login page (the system registry's url_to_login), which brings the user
   * back to the requested URL after login. The caller must not write to the response afterwards.
   */
  public static void sendLoginRedirect(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    String requested = request.getRequestURI();
    // The query string is kept, so the login page can return to the exact URL. For example, "/a/b"
    // with "x=1" gives "/a/b?x=1".
    if (request.getQueryString() != null)
    {
      requested += "?" + request.getQueryString();
    }
    response.sendRedirect(UrlUtil.generateLoginUrl(requested, true));
  }
}
