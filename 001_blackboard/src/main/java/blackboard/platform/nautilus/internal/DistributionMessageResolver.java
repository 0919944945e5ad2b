/*
 * Answers macros registered under the "nautilus" key for one notification distribution. resolve
 * matches the method name, ignoring case, to a field of the wrapped distribution info or to a URL
 * or label built from it, and it throws for any name it does not know. The response URL is built
 * in steps: buildRedirectUrl picks the redirect path, the frame helper wraps it, it becomes the
 * login page's new_loc parameter, and it is made absolute with the user's branded host or the
 * cached default host. The settings URL, the context label and the announcement body are worked
 * out again on each call.
 */
package blackboard.platform.nautilus.internal;

import blackboard.data.announcement.Announcement;
import blackboard.data.announcement.ExtendedAnnouncement;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.platform.announcement.service.AnnouncementManagerFactory;
import blackboard.platform.branding.service.BrandingManager;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.nautilus.BaseSourceId;
import blackboard.platform.nautilus.service.impl.NautilusToolbox;
import blackboard.platform.ultra.UltraUiManager;
import blackboard.portal.view.FramesetUtil;
import blackboard.util.StringUtil;
import blackboard.util.URLUTF8Encoder;
import blackboard.util.UrlUtil;
import blackboard.util.resolver.ResolverComponent;

public class DistributionMessageResolver implements ResolverComponent
{
  private static final String ULTRA_REDIRECT_PATH = "/ultra/redirect";
  /**
   * Both Ultra redirects share one base path and differ only in redirectType. Like the classic
   * path, each already carries a query string, so buildRedirectUrl can append its parameters with
   * a leading '&'.
   */
  private static final String ULTRA_UI_REDIRECT_PATH = ULTRA_REDIRECT_PATH + "?redirectType=ui";
  private static final String ULTRA_NAUTILUS_REDIRECT_PATH = ULTRA_REDIRECT_PATH + "?redirectType=nautilus";
  private static final String CLASSIC_REDIRECT_PATH = "/webapps/blackboard/execute/nautilus/notificationResponse?action=dispatch";
  /**
   * This is static and shared by all instances. It holds only the default host; branded hosts are
   * looked up per user and never stored here.
   */
  private static String _hostName;

  /**
   * Every resolved value comes from this object. It is set once in the constructor and never
   * replaced.
   */
  protected final NotificationDistributionInfo _distribution;

  public DistributionMessageResolver(NotificationDistributionInfo notificationDistributionInfo)
  {
    this._distribution = notificationDistributionInfo;
  }

  @Override
  public String[] getKeys()
  {
    // This component claims only the single key "nautilus".
    return new String[]{"nautilus"};
  }

  @Override
  public String resolve(String method, String[] attributes)
  {
    // Each branch compares with equalsIgnoreCase, so "COURSE_ID" and "course_id" resolve alike.
    if ("title".equalsIgnoreCase(method))
    {
      return _distribution.getTitle();
    }
    else if ("course_name".equalsIgnoreCase(method))
    {
      return _distribution.getCourseName();
    }
    else if ("course_id".equalsIgnoreCase(method))
    {
      return _distribution.getCourseIdentifier();
    }
    else if("course_description".equalsIgnoreCase(method))
    {
      return _distribution.getCourseDescription();
    }
    else if("context".equalsIgnoreCase(method))
    {
      return getContextLabel(_distribution);
    }
    else if ("url".equalsIgnoreCase(method))
    {
      return buildNotificationResponseUrl(_distribution);
    }
    else if("settings_url".equalsIgnoreCase(method))
    {
      // Unlike url, this branch calls toExternalString on the user id directly, so it needs a
      // non-null user id.
      return buildSettingsUrl(_distribution.getUserId().toExternalString());
    }
    else if("owner".equalsIgnoreCase(method))
    {
      return _distribution.getOwner();
    }
    else if("start_date".equalsIgnoreCase(method))
    {
      return _distribution.getStartDate();
    }
    else if("end_date".equalsIgnoreCase(method))
    {
      return _distribution.getEndDate();
    }
    else if("due_date".equalsIgnoreCase(method))
    {
      return _distribution.getDueDate();
    }
    else if("senders_names".equalsIgnoreCase(method))
    {
      // senders_names gives the same owner value as the owner method.
      return _distribution.getOwner();
    }
    else if("announcement".equalsIgnoreCase(method))
    {
      // Stays an empty string if any step of loading the announcement or reading its body throws.
      // The error is logged with the notification title.
      String announcementBody = "";
      try
      {
        // The announcement id is rebuilt from the pk1 part of the distribution's source id.
        Id announcementId = Id.generateId(Announcement.DATA_TYPE, BaseSourceId.getPk1ExternalString(_distribution.getSourceId()));
        ExtendedAnnouncement announcement = AnnouncementManagerFactory.getInstance().getAnnouncement(announcementId);
        announcementBody = announcement.getAnnouncement().getBody().getFormattedText();
      }
      catch (Exception e)
      {
        NautilusToolbox.getLog().logError(
            "Could not get announcement body for email distribution notification. Notification title: " + _distribution
                .getTitle(), e);
      }
      return announcementBody;
    }
    // Any other method name ends resolve with a RuntimeException that names it.
    throw new RuntimeException(method + " is not defined");
  }

  private static String buildNotificationResponseUrl(NotificationDistributionInfo distribution)
  {
    // Each absent id stays null. buildRedirectUrl then appends a null user or course id as the
    // text "null", while a null content id becomes an empty value.
    String userId = distribution.getUserId() == null ? null : distribution.getUserId().toExternalString();
    String courseId = distribution.getCourseId() == null ? null : distribution.getCourseId().toExternalString();
    String contentId = distribution.getContentId() == null ? null : distribution.getContentId().toExternalString();
    String redirectUrl = buildRedirectUrl(userId, courseId, contentId, distribution);
    String frameUrl = NautilusToolbox.frameUrl(redirectUrl);

    StringBuilder responseUrl = new StringBuilder();
    // The framed redirect is URL-encoded and passed to the login page as its new_loc parameter.
    responseUrl.append("/webapps/login/?action=login");
    responseUrl.append("&");
    responseUrl.append("new_loc");
    responseUrl.append("=");
    responseUrl.append(UrlUtil.encodeUrl(frameUrl));
    return getFullUrlForUser(userId, responseUrl.toString());
  }

  /**
   * Method builds a redirect URL based on specified parameters.  The URL depends on whether the Ultra UI is enabled
   * and whether the notification's course is an Ultra course.
   *
   * @param userId the id of the user to get the notification
   * @param courseId id of the course the notification relates to
   * @param contentId id of the content for the notification
   * @param distribution the notification object
   * @return the complete URL for the redirect
   */
  private static String buildRedirectUrl(String userId, String courseId, String contentId, NotificationDistributionInfo distribution)
  {
    StringBuilder redirectUrl = new StringBuilder();
    // Parameters start with '&' because a path that already holds a query string is inserted in
    // front of them later. sourceId and parentId are UTF-8 URL-encoded, and the other values are
    // appended as they are.
    redirectUrl.append("&userId=").append(userId);
    redirectUrl.append("&courseId=").append(courseId);
    redirectUrl.append("&contentId=").append(StringUtil.valueOf(contentId, ""));
    redirectUrl.append("&sourceId=").append(URLUTF8Encoder.encode(distribution.getSourceId()));
    redirectUrl.append("&parentId=").append(URLUTF8Encoder.encode(distribution.getParentId()));
    redirectUrl.append("&sourceType=").append(distribution.getSourceType());
    redirectUrl.append("&eventType=").append(distribution.getEventType());

    // How the path is chosen: with Ultra UI off, the classic path is used. With it on, the Ultra
    // nautilus path is used when there is no course or the course is Ultra. A non-Ultra course, or
    // one that fails to load, gets the encoded classic URL as legacyUrl on the Ultra redirect.
    if (UltraUiManager.Factory.getInstance().isUltraUiEnabled())
    {
      if (distribution.getCourseId() != null)
      {
        try
        {
          Course course = CourseDbLoader.Default.getInstance().loadById(distribution.getCourseId());
          if(course.getUltraStatus().isUltra())
            return redirectUrl.insert(0, ULTRA_NAUTILUS_REDIRECT_PATH).toString();
        }
        catch (PersistenceException e)
        {
          // A failed load is logged and does not stop URL building; control falls through to the
          // legacyUrl form.
          NautilusToolbox.logWarning("Failed to load course " + courseId + " while generating notification URL", e);
        }
        redirectUrl.insert(0, CLASSIC_REDIRECT_PATH);
        String legacyUrl = UrlUtil.encodeUrl(redirectUrl.toString());
        
        // With course id X this yields /ultra/redirect?redirectType=nautilus&legacyUrl=<encoded
        // classic URL>&courseId=X. The other query parameters exist only inside legacyUrl.
        return  ULTRA_NAUTILUS_REDIRECT_PATH + "&legacyUrl=" + legacyUrl + "&courseId=" + courseId;
      }
      return redirectUrl.insert(0, ULTRA_NAUTILUS_REDIRECT_PATH).toString();
    }
    
    return redirectUrl.insert(0, CLASSIC_REDIRECT_PATH).toString();
  }

  private String buildSettingsUrl(String userId)
  {
    // In Ultra mode the link opens the email notification settings screen through the UI redirect,
    // on the user's branded host or the default host.
    if (UltraUiManager.Factory.getInstance().isUltraUiEnabled())
    {
      // In Ultra mode the settings screen uses the user's branded host, or the default host.
      return getFullUrlForUser(userId, ULTRA_UI_REDIRECT_PATH + "&screen=email-notifications-settings");
    }

    String host;
    // Otherwise a non-empty user id picks that user's first available branded host, and an empty
    // one picks the configured front-end full host name.
    if (StringUtil.notEmpty(userId))
    {
      BrandingManager brandingManager = BrandingManager.Factory.getInstance();
      host = brandingManager.getFirstAvailableBrandedHostName(userId);
    }
    else
    {
      host = ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.frontend.fullhostname");
    }
    String notificationsUrl = "/webapps/blackboard/execute/nautilus/notificationSettingsCaret?action=display&user_id=" + userId;
    // The classic settings page is wrapped in the default tab frameset before being made absolute.
    String framesetUrl = FramesetUtil.getDefaultTabUrl(notificationsUrl);
    return UrlUtil.calculateFullUrl(host, framesetUrl, false, false, true);
  }

  /**
   * Converts a link into a fully valid url.
   *
   * @param url the url to convert
   * @return the valid url
   */
  private static String getFullUrl(String url)
  {
    // The default host is looked up only if it has not been cached by an earlier call.
    if (_hostName == null)
    {
      // The default host is fetched once and kept in the static field for all instances. If the
      // lookup returns null, it is repeated on the next call.
      _hostName = UrlUtil.getHostName(null);
    }
    return UrlUtil.calculateFullUrl(_hostName, url, false, false, true);
  }

  private static String getFullUrlForUser(String userId, String url)
  {
    // The branded host is used for this user only; the default host is used when none is found.
    String hostName = StringUtil.notEmpty(userId) ? BrandingManager.Factory.getInstance().getFirstAvailableBrandedHostName(userId) : null;
    // An empty user id, or a user with no branded host, falls back to the cached default host.
    return hostName == null ? getFullUrl(url) : UrlUtil.calculateFullUrl(hostName, url, false, false, true);
  }

  private static String getContextLabel(NotificationDistributionInfo distribution){
    // Get the localized bundle name
    String bundleName = BundleManagerFactory.getInstance().getBundle("nautilus").getBundleName();

    // Now get the friendly string
    String localeName = LocaleManagerFactory.getInstance().getDefaultLocale().getLocale();
    // The bundle is loaded by its resolved name for the system default locale, not the recipient's
    // locale.
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle(bundleName, localeName);

    // Only the COMMUNITY service level gives the organization label. Every other level, including
    // null, gives the course label.
    if (distribution.getCourseServiceLevel() == Course.ServiceLevel.COMMUNITY)
    {
      return bundle.getString("nautilus.distribution.org");
    }
    else
    {
      return bundle.getString("nautilus.distribution.course");
    }
  }
}
