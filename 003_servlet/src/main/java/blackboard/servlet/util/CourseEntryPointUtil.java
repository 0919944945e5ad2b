package blackboard.servlet.util;

import blackboard.data.BbFile;
import blackboard.data.course.Course;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.CourseFileManager;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;
import blackboard.util.TextFormat;

/**
 * Markup shown on a course's entry point page (the page the course opens to).
 */
public final class CourseEntryPointUtil
{
  /** System registry key of the footer markup shown on every course entry point (empty for none). */
  public static final String COURSE_ENTRY_FOOTER_KEY = "course_entry_point_footer";

  private CourseEntryPointUtil()
  {
  }

  /**
   * @return an image of the context course's banner, or null when the course has none
   */
  public static String getCourseBannerHtml()
  {
    Course course = ContextManagerFactory.getInstance().getContext().getCourse();
    // No course in the context gives null, not an error.
    if (course == null)
    {
      return null;
    }
    BbFile banner = course.getBannerImageFile();
    // A banner with no file set or an empty path counts as no banner.
    if (banner == null || !banner.getIsSet() || StringUtil.isEmpty(banner.getPath()))
    {
      return null;
    }
    try
    {
      CourseFileManager mgr = (CourseFileManager) FileSystemServiceFactory.getInstance().getFileManager(Course.DATA_TYPE);
      // Backslashes in the stored path become slashes for the URL, e.g. "img\top.png" becomes
      // "img/top.png" after the web root.
      String src = mgr.getWebRootDirectory(course) + banner.getPath().replace('\\', '/');
      String alt = TextFormat.escape(course.getBannerAltText() == null ? "" : course.getBannerAltText());
      return "<img src=\"" + TextFormat.escape(src) + "\" alt=\"" + alt + "\" />";
    }
    catch (FileSystemException e)
    {
      // Logged; the page then shows without a banner.
      LogServiceFactory.getInstance().logError("Could not find the banner of course " + course.getId(), e);
      return null;
    }
  }

  /**
   * @return the footer markup configured for course entry points, or null when none is set
   */
  public static String getCourseFooterHtml()
  {
    String footer = SystemRegistryUtil.getString(COURSE_ENTRY_FOOTER_KEY, null);
    // An empty registry value counts as none, so callers only test for null. The footer is markup
    // and is returned as stored.
    return StringUtil.isEmpty(footer) ? null : footer;
  }
}
