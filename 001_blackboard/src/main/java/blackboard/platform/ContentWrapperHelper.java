package blackboard.platform;

import blackboard.data.content.Content;
import blackboard.persist.Id;
import blackboard.platform.plugin.ContentHandler;
import blackboard.platform.plugin.ContentHandlerInfo;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.PlugInManager;
import blackboard.platform.plugin.PlugInManagerFactory;
import blackboard.platform.security.UrlParameterLock;
import blackboard.util.URLUTF8Encoder;

/**
 * Content that opens inside the course frame goes through the content wrapper page, which shows the
 * course's navigation around it. This helper decides when that is needed and builds the wrapper link.
 */
public final class ContentWrapperHelper
{
  /** The wrapper page. */
  public static final String CONTENT_WRAPPER_URL = "/webapps/blackboard/content/contentWrapper.jsp";

  private ContentWrapperHelper()
  {
  }

  /**
   * @param content a content item (the target of a course link), or null
   * @return true when the item opens in the same window and its handler is an LTI tool or belongs
   *         to a plug-in with the legacy UI; false for null
   */
  public static boolean contentNeedsWrapping(Content content)
  {
    // An item that opens in a new window is shown outside the course frame, so it never needs the
    // wrapper, whatever its handler.
    if (content == null || content.getLaunchInNewWindow())
    {
      return false;
    }
    PlugInManager pm = PlugInManagerFactory.getInstance();
    ContentHandler ch = pm.getContentHandler(content.getContentHandler());
    if (ch == null)
    {
      return false;
    }
    // Both the Basic LTI handler itself and any handler tied to a valid LTI placement count as LTI
    // tools.
    if (ContentHandlerInfo.BasicLTI.getHandle().equals(ch.getHandle()) || Id.isValid(ch.getBasicLTIPlacementId()))
    {
      return true;
    }
    Id pluginId = ch.getPlugInId();
    // A handler with no plug-in id, or an id that is not set, falls through to false.
    if (pluginId != null && pluginId.isSet())
    {
      PlugIn plugin = pm.getPlugIn(pluginId);
      return plugin != null && plugin.getLegacyUi();
    }
    return false;
  }

  /**
   * @param courseId the course the item belongs to
   * @param content the item
   * @param href the item's own link
   * @return the link that opens the item inside the wrapper page, with its parameters locked against
   *         tampering
   */
  public static String getContentWrapperLink(Id courseId, Content content, String href)
  {
    // Title and href are URL-encoded so that an & or = inside them cannot end their parameter
    // early. The ids go in as their external strings.
    String url = CONTENT_WRAPPER_URL + "?content_id=" + content.getId().toExternalString() + "&displayName="
                 + URLUTF8Encoder.encode(content.getTitle()) + "&course_id=" + courseId.toExternalString()
                 + "&navItem=content&href=" + URLUTF8Encoder.encode(href, URLUTF8Encoder.Option.ALTERNATE_SPACE);
    // The lock is applied to the finished URL, so every parameter must be added before this call.
    return UrlParameterLock.getInstance().secureUrlParameters(url);
  }
}
