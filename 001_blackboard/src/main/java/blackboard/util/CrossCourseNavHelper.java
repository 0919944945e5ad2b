package blackboard.util;

import blackboard.persist.Id;
import blackboard.platform.security.authentication.HttpAuthUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * URLs of the cross-course navigation (the menu that jumps between a user's courses).
 */
public final class CrossCourseNavHelper
{
  /** Entry page of a course; it opens the course's home page. */
  public static final String COURSE_MAIN_URL = "/webapps/blackboard/execute/courseMain?course_id=";

  private CrossCourseNavHelper()
  {
  }

  /**
   * @param courseId the course
   * @return the URL that opens the course's home page
   */
  public static String getCourseHomepageUrl(Id courseId)
  {
    // A null course id still yields a URL, built from Id.UNSET_ID, instead of failing.
    return COURSE_MAIN_URL + (courseId == null ? Id.UNSET_ID.toExternalString() : courseId.toExternalString());
  }

  /**
   * Where to send a user whose access to a page failed: a visitor who is not logged in goes to the
   * login page, which brings them back afterwards; a logged-in user gets null (the caller shows the
   * access error).
   *
   * @param request the refused request
   * @param returnUrl the URL to come back to after login; null for the refused request's own URL
   * @return the redirect URL, or null
   */
  public static String getFailureRedirectUrl(HttpServletRequest request, String returnUrl)
  {
    // A logged-in user is not sent to the login page again; the caller shows the access error
    // instead.
    if (HttpAuthUtil.getCurrentUser() != null)
    {
      return null;
    }
    String back = returnUrl;
    if (back == null)
    {
      // getRequestURI has no query string, so it is added back; otherwise the parameters would be
      // lost when the login page returns.
      back = request.getRequestURI() + (request.getQueryString() == null ? "" : "?" + request.getQueryString());
    }
    return UrlUtil.generateLoginUrl(back, true);
  }
}
