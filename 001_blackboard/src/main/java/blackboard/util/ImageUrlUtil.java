package blackboard.util;

import blackboard.data.course.Course;
import blackboard.data.registry.SystemRegistryUtil;

/**
 * URLs of the icon images of course content and tools.
 */
public final class ImageUrlUtil
{
  /** Folder of the title bar icons. */
  public static final String TITLEBAR_ICON_PATH = "/images/ci/icons/";

  /** Folder of the content icon set. */
  public static final String ICON_SET_PATH = "/images/ci/icons/";

  /**
   * System registry key: when true, icons of the set are served as SVG files instead of GIF.
   */
  public static final String SVG_ICONS_REGISTRY_KEY = "icon_set_svg";

  private ImageUrlUtil()
  {
  }

  /**
   * @param serviceLevel the service level of the course (courses and organizations share the
   *          set)
   * @return the URL prefix of the content icon set, ending in "/"
   */
  public static String getIconSetStub(Course.ServiceLevel serviceLevel)
  {
    return CdnUtil.getCdnURL(ICON_SET_PATH);
  }

  /**
   * @return the icon file name with ".gif" replaced by ".svg" when the SVG icon set is switched
   *         on; otherwise the name unchanged
   */
  public static String convertIconSetImageNameToSvgIfNeeded(String imageName)
  {
    // The registry setting is read on each call. Only a lower-case ".gif" ending is replaced;
    // ".GIF" and null pass through unchanged.
    if (imageName != null && imageName.endsWith(".gif") && SystemRegistryUtil.getBoolean(SVG_ICONS_REGISTRY_KEY, false))
    {
      // "icon.gif" becomes "icon.svg".
      return imageName.substring(0, imageName.length() - ".gif".length()) + ".svg";
    }
    return imageName;
  }

  /**
   * @return the URL of a title bar icon given by file name
   */
  public static String getTitlebarIcon(String imageName)
  {
    // The name goes through the SVG switch before the CDN prefix is added, so title bar icons
    // follow the same setting as the icon set.
    return CdnUtil.getCdnURL(TITLEBAR_ICON_PATH + convertIconSetImageNameToSvgIfNeeded(imageName));
  }
}
