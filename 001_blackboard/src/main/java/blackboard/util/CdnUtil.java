package blackboard.util;

import blackboard.platform.config.BbConfig;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.intl.BbLocale;

/**
 * Builds URLs of static resources (images, scripts, style sheets), served from a content
 * delivery network when one is configured (bb-config property
 * {@value blackboard.platform.config.BbConfig#BBCONFIG_APPSERVER_CDN_URL}), otherwise from the
 * application server itself.
 */
public final class CdnUtil
{
  private CdnUtil()
  {
  }

  /**
   * @param path a server-relative path such as "/images/ci/icons/reviewed_li.gif"
   * @return the CDN base URL followed by the path, or the path itself when no CDN is configured or
   *         the path is not server-relative
   */
  public static String getCdnURL(String path)
  {
    // Only server-relative paths get the CDN base. Null, full URLs and relative paths pass through
    // unchanged.
    if (path == null || !path.startsWith("/"))
    {
      return path;
    }
    String base = ConfigurationServiceFactory.getInstance().getBbProperty(BbConfig.BBCONFIG_APPSERVER_CDN_URL, "");
    if (StringUtil.isEmpty(base))
    {
      return path;
    }
    base = base.trim();
    // One trailing slash is dropped so base and path join with a single one. For example, base
    // "B/" and path "/img.gif" give "B/img.gif".
    return (base.endsWith("/") ? base.substring(0, base.length() - 1) : base) + path;
  }

  /**
   * URL of a static resource for pages in the given locale. Static resources are shared by all
   * locales here, so the locale does not change the URL.
   */
  public static String getCdnURL(String path, BbLocale locale)
  {
    return getCdnURL(path);
  }
}
