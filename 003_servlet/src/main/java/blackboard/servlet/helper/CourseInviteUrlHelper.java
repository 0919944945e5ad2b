package blackboard.servlet.helper;

import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * Provides helper utilities for handling course invitation URLs
 */
public class CourseInviteUrlHelper
{
  public static final String INVITE_ID_PARAM = "inviteId";
  public static final String COURSE_ID_PARAM = "course_id";
  public static final String REDIRECT_PARAM = "redirect";


  /**
   * Gets the query string to preserve user enrollment course invitation parameters
   * @param request the http servlet request object
   * @return the query string
   */
  public static String getEnrollInviteeInCourseQueryString(HttpServletRequest request)
  {
    StringBuilder builder = new StringBuilder();
    // Parameter order is fixed: redirect, course_id, then inviteId; course_id is added without URL
    // encoding.
    addQueryParameter(request, builder, REDIRECT_PARAM, true);
    addQueryParameter(request, builder, COURSE_ID_PARAM, false);
    addQueryParameter(request, builder, INVITE_ID_PARAM, true);

    String queryString = builder.toString();
    // Strips the leading '?' that may be added for the first parameter, so the result can be
    // appended to other query text.
    if (queryString.startsWith("?"))
    {
      queryString = queryString.substring(1);
    }

    return queryString;
  }

  private static void addQueryParameter(HttpServletRequest request, StringBuilder builder, String key,
      boolean urlEncodeValue)
  {
    final String value = request.getParameter(key);
    // Empty or missing parameters are left out instead of being sent with an empty value.
    if (StringUtil.notEmpty(value))
    {
      UrlUtil.addParameterToUrl(builder, key, value, urlEncodeValue);
    }
  }

  /**
   * returns true if the required params are found in the request for course invitation
   * @param request the http servlet request object
   * @return true if the required params are found
   */
  public static boolean isCourseInvite(HttpServletRequest request)
  {
    // All three parameters must be present and non-empty; any one missing means the request is not
    // a course invite.
    return StringUtil.notEmpty(request.getParameter(INVITE_ID_PARAM))
        && StringUtil.notEmpty(request.getParameter(REDIRECT_PARAM))
        && StringUtil.notEmpty(request.getParameter(COURSE_ID_PARAM));
  }
}
