package blackboard.util;

import blackboard.data.registry.SystemRegistryUtil;

/**
 * Locations and switch of course themes (style sheets that instructors pick for a course).
 */
public final class CourseThemeUtil
{
  /** Web folder holding the course theme style sheets. */
  public static final String COURSE_THEMES_PATH = "/branding/coursethemes/";

  /** System registry key switching course themes on for the whole system. */
  public static final String ENABLED_REGISTRY_KEY = "course_themes_enabled";

  private static final String CSS = ".css";
  private static final String RTL_SUFFIX = "_rtl";

  private CourseThemeUtil()
  {
  }

  /**
   * @return true when course themes are switched on for the system (the default)
   */
  public static boolean isCourseThemeSysEnabled()
  {
    return SystemRegistryUtil.getBoolean(ENABLED_REGISTRY_KEY, true);
  }

  /**
   * @param cssPath the theme's style sheet, relative to the course theme folder (a leading "/" is
   *          ignored)
   * @return the web path of the style sheet
   */
  public static String getCssFullPath(String cssPath)
  {
    // Only one leading "/" is dropped, so "/blue/theme.css" and "blue/theme.css" both give
    // "/branding/coursethemes/blue/theme.css".
    String relative = cssPath.startsWith("/") ? cssPath.substring(1) : cssPath;
    return COURSE_THEMES_PATH + relative;
  }

  /**
   * @return the web path of the right-to-left variant of the style sheet: "_rtl" before ".css"
   */
  public static String getCssFullPath_rtl(String cssPath)
  {
    String full = getCssFullPath(cssPath);
    // The ".css" check is case-sensitive: "blue/theme.css" gives
    // "/branding/coursethemes/blue/theme_rtl.css", while any other ending just gets "_rtl"
    // appended.
    if (full.endsWith(CSS))
    {
      return full.substring(0, full.length() - CSS.length()) + RTL_SUFFIX + CSS;
    }
    return full + RTL_SUFFIX;
  }

  /**
   * @return the web folder of the theme's style sheet, which relative URLs in it are resolved
   *         against (ends with "/")
   */
  public static String getBaseLocation(blackboard.data.course.CourseTheme courseTheme)
  {
    String full = getCssFullPath(courseTheme.getCssPath());
    // The prefix always holds a '/', so lastIndexOf is never -1 here; "blue/theme.css" gives
    // "/branding/coursethemes/blue/".
    return full.substring(0, full.lastIndexOf('/') + 1);
  }

  /**
   * @return true when course themes are on for the system and the request's user may change the
   *         course's design (picking a theme changes it)
   */
  public static boolean canShowThemePicker(javax.servlet.http.HttpServletRequest request)
  {
    // The registry is checked first, so the entitlement is not looked up when themes are off.
    return isCourseThemeSysEnabled()
           && blackboard.platform.security.SecurityUtil.userHasEntitlement(
               blackboard.platform.course.CourseEntitlement.MODIFY_COURSE_DESIGN.getEntitlementUid());
  }
}
