/*
 * Answers portal questions about a user's enrollment count and catalog links. Numeric limits are
 * registry strings parsed with Integer.parseInt, so a non-numeric value throws
 * NumberFormatException. Each catalog getter loads one navigation item by its internal handle and
 * returns its href. checkForOverEnrollment combines these: it compares the user's course count
 * against the display limit and publishes the outcome as request attributes for the page to read.
 */
package blackboard.platform.module;

import blackboard.data.course.Course;
import blackboard.data.navigation.NavigationItem;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.navigation.NavigationItemDbLoader;
import blackboard.platform.context.Context;
import blackboard.portal.servlet.CMSCourseUtil;

import javax.servlet.http.HttpServletRequest;

public class ModuleUtil
{
  public static boolean userHasTooManyEnrollments(Id userId, Course.ServiceLevel serviceLevel)
    throws PersistenceException
  {
    int nCourses = CMSCourseUtil.getCourseOrgCount(userId, serviceLevel);
    // check total number of courses
    int maxDisplay = getMaxNumberOfEnrollmentsToDisplay();

    // The test is strictly greater than: with the default limit of 100, a user with 100 courses
    // gets false and a user with 101 gets true.
    if (nCourses > maxDisplay)
    {
      return true;
    }
    return false;
  }

  public static int getMaxNumberOfEnrollmentsToDisplay()
  {
    return Integer.parseInt(SystemRegistryUtil.getString("portal_max_course_enrollments_to_display",
        "100"));
  }

  public static int getMaxNumberOfNotificationsToDisplay()
  {
    return Integer.parseInt(SystemRegistryUtil.getString("portal_max_notifications_to_display",
        "500"));
  }

  public static String getCourseCatalogUrl()
    throws KeyNotFoundException, PersistenceException
  {
    NavigationItemDbLoader navItemLoader = NavigationItemDbLoader.Default.getInstance();
    // The four catalog getters differ only in the handle they load; each can throw
    // KeyNotFoundException when no item has that handle.
    NavigationItem navItem = navItemLoader.loadByInternalHandle("classic_course_catalog");
    return navItem.getHref();
  }

  public static String getMyCoursesCatalogUrl()
    throws KeyNotFoundException, PersistenceException
  {
    NavigationItemDbLoader navItemLoader = NavigationItemDbLoader.Default.getInstance();
    NavigationItem navItem = navItemLoader.loadByInternalHandle("my_course_catalog");
    return navItem.getHref();
  }

  public static String getOrgCatalogUrl()
    throws KeyNotFoundException, PersistenceException
  {
    NavigationItemDbLoader navItemLoader = NavigationItemDbLoader.Default.getInstance();
    NavigationItem navItem = navItemLoader.loadByInternalHandle("classic_club_catalog");
    return navItem.getHref();
  }

  public static String getMyOrgsCatalogUrl()
    throws KeyNotFoundException, PersistenceException
  {
    NavigationItemDbLoader navItemLoader = NavigationItemDbLoader.Default.getInstance();
    NavigationItem navItem = navItemLoader.loadByInternalHandle("my_club_catalog");
    return navItem.getHref();
  }

  public static void checkForOverEnrollment(HttpServletRequest request, Context context)
      throws KeyNotFoundException, PersistenceException
  {
    // The cache key includes the user's external id, so the count query runs at most once per user
    // per request.
    String key = "overEnroll__" + context.getUserId().getExternalString();
    Boolean flag = (Boolean)request.getAttribute(key);

    if (flag == null)
    {
      flag = Boolean.FALSE;

      // In a course or group context the flag stays false and is not stored, so it is re-derived
      // on each call.
      if (!context.hasCourseContext() && !context.hasGroupContext())
      {
        flag = userHasTooManyEnrollments(context.getUserId(), Course.ServiceLevel.FULL);
        request.setAttribute(key, flag);
      }
    }
    request.setAttribute("overEnrolled", flag);
    // maxCourses and catalogUrl are set only when the user is over the limit.
    if (flag.booleanValue())
    {
      request.setAttribute("maxCourses", getMaxNumberOfEnrollmentsToDisplay());
      request.setAttribute("catalogUrl", getMyCoursesCatalogUrl());
    }
  }
}
