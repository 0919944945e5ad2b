/*
 * Builds the two launch_presentation parameters for a Basic LTI launch. The first is the document
 * target, either "window" or "iframe". The second is a return URL on the launchReturn action that
 * carries as many of the course and content IDs as the caller supplies.
 */
package blackboard.platform.blti.util;

import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import java.util.HashMap;
import java.util.Map;

public class BasicLTIReturnUrlUtility {
  private static String getReturnUrl(Course course, Content content, boolean fromGradeCenter)
  {
    String BASE_RETURN_URL = "/webapps/blackboard/execute/blti/launchReturn";
    String returnUrl;
    // Content takes precedence and also reads course.getId(), so a non-null content needs a
    // non-null course. toGC is written as "true" or "false".
    if (null != content) {
      //This return address will capture the course and content IDs
      String path = String.format(BASE_RETURN_URL + "?course_id=%s&content_id=%s&toGC=%s", course.getId().toExternalString(), content.getId().toExternalString(), fromGradeCenter);
      returnUrl = UrlUtil.calculateFullUrl(path);
    }
    else if(null != course)
    {
      //This return address will capture only the course ID
      returnUrl = UrlUtil.calculateFullUrl(String.format(BASE_RETURN_URL + "?course_id=%s", course.getId().toExternalString()));
    }
    else
    {
      //This return address will not capture any IDs
      returnUrl = UrlUtil.calculateFullUrl(BASE_RETURN_URL);
    }
    return returnUrl;
  }

  private static String getLaunchTarget(boolean launchNewWindow) {
    if (launchNewWindow)
      return "window";
    return "iframe";
  }

  public static Map<String, String> getLaunchPresentationMap(Course course, Content content, boolean fromGradeCenter,
                                                             boolean launchNewWindow, String targetOverride)
  {
    // The override can only switch a launch to a new window, and it is compared without case, so
    // "WINDOW" also forces it. Any other value, including "iframe", leaves launchNewWindow as
    // passed.
    if (StringUtil.isEqualIgnoreCase(targetOverride, "window"))
    {
      launchNewWindow = true;
    }

    // A new map holding only these two keys is built on each call.
    Map<String, String> result = new HashMap<String, String>();
    result.put("launch_presentation_document_target", getLaunchTarget(launchNewWindow));
    String returnUrl = getReturnUrl(course, content, fromGradeCenter);
    result.put("launch_presentation_return_url", returnUrl);

    return result;
  }
}
