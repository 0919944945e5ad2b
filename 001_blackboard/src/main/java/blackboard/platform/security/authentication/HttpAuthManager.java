package blackboard.platform.security.authentication;

import blackboard.platform.security.SecurityUtil;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers HTTP requests that fail authorization.
 */
public final class HttpAuthManager
{
  private HttpAuthManager()
  {
  }

  /**
   * Ends the request with "403 Forbidden" and the localized access-denied text. The caller must
   * not write to the response afterwards.
   *
   * @throws IOException when the response cannot be sent
   */
  public static void sendAccessDeniedRedirect(HttpServletRequest request, HttpServletResponse response)
      throws IOException
  {
    // Once the response is committed, no error can be sent, so the call returns without doing
    // anything. The request argument is not read.
    if (!response.isCommitted())
    {
      response.sendError(HttpServletResponse.SC_FORBIDDEN, SecurityUtil.getCommonAccessDeniedText());
    }
  }
}
