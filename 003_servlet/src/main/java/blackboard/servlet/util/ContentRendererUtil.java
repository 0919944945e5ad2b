package blackboard.servlet.util;

import blackboard.base.FormattedText;
import blackboard.base.GenericFieldComparator;
import blackboard.data.content.AbstractContentFile;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.data.content.ContentHandlerWrapper;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.CourseToolUtil;
import blackboard.data.navigation.CourseNavigationApplicationType;
import blackboard.data.navigation.CourseToc;
import blackboard.data.navigation.NavigationApplicationUtil;
import blackboard.data.navigation.Tab;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentFileDbLoader;
import blackboard.platform.ContentWrapperHelper;
import blackboard.platform.LicenseComponent;
import blackboard.platform.blti.BasicLTIContentManagerFactory;
import blackboard.platform.content.ContentFileHelper;
import blackboard.platform.content.CourseLinkHelper;
import blackboard.platform.contentsystem.manager.MetadataManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.contentsystem.service.ResourceUtil;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.course.CourseEntitlement;
import blackboard.platform.coursecontent.CourseContentManagerFactory;
import blackboard.platform.filesystem.FileSystemService;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.CourseContentFileManager;
import blackboard.platform.gradebook2.GradebookEntitlement;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.JsResource;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.itemanalysis.ItemAnalysisService;
import blackboard.platform.itemanalysis.ItemAnalysisServiceFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.ContentHandler;
import blackboard.platform.plugin.ContentHandlerInfo;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.PlugInManager;
import blackboard.platform.plugin.PlugInManagerFactory;
import blackboard.platform.proxytool.ProxyToolUtil;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.security.UrlParameterLock;
import blackboard.portal.servlet.TabPortalRequestContext;
import blackboard.servlet.data.AxContextMenu;
import blackboard.servlet.data.ContentFileLocation;
import blackboard.servlet.data.FileLocation;
import blackboard.servlet.data.WysiwygText;
import blackboard.servlet.data.ngui.ContextMenuItem;
import blackboard.servlet.renderer.ngui.ContextMenuRenderer;
import blackboard.servlet.renderer.ngui.ContextMenuRendererFactory;
import blackboard.servlet.tags.ngui.contentlist.ContentListTag;
import blackboard.text.content.ContentUtil;
import blackboard.text.html.EmbeddedObject;
import blackboard.util.BundleUtil;
import blackboard.util.CalendarUtil;
import blackboard.util.CdnUtil;
import blackboard.util.CollectionUtils;
import blackboard.util.RequestUtil;
import blackboard.util.StringUtil;
import blackboard.util.URLUTF8Encoder;
import blackboard.util.UnitUtil;
import blackboard.util.UrlUtil;
import blackboard.util.XSSUtil;
import blackboard.util.resolver.Resolver;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The Class ContentRendererUtil for rendering content.
 * 
 */
public class ContentRendererUtil
{

  /**
   * Matches the value of a doubly quoted href attribute.
   */
  private static final Pattern HREF_PATTERN = Pattern.compile("((?<=href=\\s?\")[^\"]*)", Pattern.CASE_INSENSITIVE);
  
  /**
   * This single-quoted counterpart is used only when the double-quoted pattern finds nothing.
   */
  private static final Pattern HREF_PATTERN_1 = Pattern.compile("((?<=href=\\s?')[^']*)", Pattern.CASE_INSENSITIVE);
  
  private static final Pattern ON_CLICK_PATTERN = Pattern.compile("onclick=", Pattern.CASE_INSENSITIVE);
  
  private static final Pattern LINK_PATTERN = Pattern.compile("<a.*?</a>", Pattern.CASE_INSENSITIVE);

  /**
   * Matches links that open in a new window.
   */
  private static final Pattern EXTERNAL_PATTERN = Pattern.compile("(target=\\s?\"(_new|_blank)\")|(window\\.open)",  Pattern.CASE_INSENSITIVE);

  /**
   * Without MULTILINE, '^' matches only at the start of the whole text.
   */
  private static final Pattern LEADING_SPACES_PATTERN = Pattern.compile("^([ \t]+)", Pattern.CASE_INSENSITIVE);

  private static final String VTBE_GENERATED_CLASS = "vtbegenerated";

  /**
   * Group 1 is the rest of the opening tag through '>', so any class beginning with the generated
   * class matches.
   */
  private static final Pattern VTBE_GENERATED_DIV_PATTERN = Pattern.compile("<div class=\"" + VTBE_GENERATED_CLASS + "([^>]*>)", Pattern.CASE_INSENSITIVE);

  private static final String VTBE_GENERATED_STR = "<div class=\"" + VTBE_GENERATED_CLASS + "\">";

  private static final Pattern LEADING_SPACES_VTBE_PATTERN = Pattern.compile(VTBE_GENERATED_STR + "([ \t]+)", Pattern.CASE_INSENSITIVE);

  private static final String BR_STR = "<br>";
  
  private static final Pattern LEADING_SPACES_BR_PATTERN = Pattern.compile(BR_STR + "([ \t]+)", Pattern.CASE_INSENSITIVE);

  private static final String VIDEO_END_TAG = "</video>";
  
  private static final String AUDIO_END_TAG = "</audio>";

  public static final String TARGET_NEW_WINDOW = "_blank";
  
  /**
   * The lookahead leaves "href=" in place, so the replacement only inserts text before it.
   */
  private static final Pattern DIRECT_DOWNLOAD_LEGACY_PATTERN = Pattern.compile("<a\\s+(?=href=)", Pattern.CASE_INSENSITIVE);
  
  private static final Pattern PTN_EMBED = Pattern.compile("(?i)EMBED");
  
  /**
   * Each of these reads one quoted attribute value from a single embed tag.
   */
  private static final Pattern PTN_EMBED_TYPE = Pattern.compile("\\<(?i)EMBED.*type=[\"|'](.+?)[\"|'].*?>");

  private static final Pattern PTN_EMBED_CONTROLLER = Pattern.compile("\\<(?i)EMBED.*controller=[\"|'](.+?)[\"|'].*?>");
  
  private static final Pattern PTN_EMBED_AUTOPLAY = Pattern.compile("\\<(?i)EMBED.*autoplay=[\"|'](.+?)[\"|'].*?>");
  
  private static final Pattern PTN_EMBED_LOOP = Pattern.compile("\\<(?i)EMBED.*loop=[\"|'](.+?)[\"|'].*?>");
  
  /**
   * Matches an embed opening tag directly followed by its closing tag. PTN_EMBED_FORMAT2 matches a
   * bare opening tag up to its first '>'.
   */
  private static final Pattern PTN_EMBED_FORMAT1 = Pattern.compile("\\<(?i)embed(.[^<]*?)>\\</(?i)embed\\>");
  
  private static final Pattern PTN_EMBED_FORMAT2 = Pattern.compile("\\<(?i)embed.[^<]*?>");
  
  /**
   * Different links will have different problems.
   */
  public static enum LinkProblem
  {
    /** The path is invalid or the link doesn't exist. */
    MISSING_FILE("common", "common.file.invalid.file"),

    /** The LTI link is invalid. */
    INVALID_LTI_LINK("common", "common.lti.link.invalid"),

    /** The tool is disabled. */
    TOOL_DISABLED("common", "common.link.disabled.tool"),

    /** No problem. */
    NONE(null, null);

    /** The bundle name. */
    private String bundleName;

    /** The message key. */
    private String messageKey;

    /**
     * Instantiates a new link problem object.
     * 
     * @param bundleName bundle name
     * @param messageKey message key
     */
    private LinkProblem(String bundleName, String messageKey)
    {
      this.bundleName = bundleName;
      this.messageKey = messageKey;
    }

    /**
     * Gets the bundle name.
     * 
     * @return the bundle name
     */
    public String getBundleName()
    {
      // NONE returns null here and from getMessageKey, so only the other values can be used for a
      // message lookup.
      return bundleName;
    }

    /**
     * Gets the message key.
     * 
     * @return the message key
     */
    public String getMessageKey()
    {
      return messageKey;
    }
  }

  /**
   * The class has only static members and is never instantiated.
   */
  private ContentRendererUtil()
  {
  }

  /**
   * Render main content block.
   * 
   * @param request
   *          the request
   * @param response
   *          the response
   * @param ctx
   *          the ctx
   * @param contentItem
   *          the content item
   * @param isControlPanel
   *          the is control panel
   * @return the string
   * @throws Exception
   *           the exception
   */
  public static String renderMainContentBlock(HttpServletRequest request, HttpServletResponse response, Context ctx, Content contentItem, boolean isControlPanel)
      throws Exception
  {
    StringBuilder sbOut = new StringBuilder();

    // Offline content comes first. isControlPanel is passed as edit mode, so the invalid-link
    // receipt appears only in the control panel.
    sbOut.append(renderOfflineContent(request, ctx, contentItem, isControlPanel));

    // the file body content if any
    if (!ContentHandlerInfo.BlankPage.getHandle().equals(contentItem.getContentHandler()))
    {
      sbOut.append(renderMainDataBlock(request, response, ctx, contentItem, isControlPanel));
    }
    
    String str = sbOut.toString();
    // Mixed-content date formatting runs over the whole output, offline block included, and only
    // for self and peer assessment items.
    if ( 
        ContentHandlerInfo.SelfAndPeerAssessment.getHandle().equals(contentItem.getContentHandler())) 
      str = CalendarUtil.formatMixedContentDate(str);
    return str;
  }
  
  /**
   * Add the "Options" ContextMenu above the content of the body of the Document object model-referenced by the String content parameter.
   * 
   * @param request     - HttpServletRequest
   * @param response    - HttpServletResponse
   * @param content         - the HTML content body to be updated
   * @param contentId   - the id of the content item
   * @return String     - the original HTML content body updated with the "Options" ContextMenu placed directly above it
   * @throws Exception
   *           the exception
   */
  
  public static String generateContentContextualMenu(HttpServletRequest request, HttpServletResponse response, String content, String contentId) throws Exception {
	  return ContentSystemServiceExFactory.getInstance().getNavigationManager().generateVTBEHTMLFileContextualMenu(request, response, content, contentId);
  }
  
  public static String renderHeaders(HttpServletRequest request, HttpServletResponse response, Context ctx, Content contentItem, List<Id> contentIdsWithRules, boolean isControlPanel) throws Exception { 
    Map<String, String> headers = getHeaders(request, response, ctx, contentItem, contentIdsWithRules, isControlPanel);
    // Headers with empty values are dropped first, so an item with nothing to show yields ""
    // rather than empty rows. Keys are content-bundle message keys, and values are appended as
    // markup unchanged.
    headers = removeEmptyHeaders(headers);

    if (headers.isEmpty()) return "";
    
    BbResourceBundle bundle = getContentBundle();
    StringBuilder attrs = new StringBuilder();

    for (Map.Entry<String, String> header : headers.entrySet()) {
      attrs.append("<div class=\"contextItemDetailsHeaders clearfix\">");

      String label = bundle.getString(header.getKey());
      attrs.append("<div class=\"detailsLabel u_floatThis-left\">").append(label).append("</div>");
      attrs.append("<div class=\"detailsValue u_floatThis-left\">").append(header.getValue()).append("</div>");
      attrs.append("</div>\n");
    }
    
    return attrs.toString();
  }
  
  /**
   * Gets the headers in the order they should be rendered. Only include those they are applicable to the content item.
   *
   * @return a map of the headers and header names 
   */
  private static Map<String,String> getHeaders(HttpServletRequest request, HttpServletResponse response, Context ctx,
      Content contentItem, List<Id> contentIdsWithRules, boolean isControlPanel) throws Exception {    
    // Get the headers in the order they should be rendered. Map of header message key -> header value
    Map<String,String> headers = new LinkedHashMap<>();
    
    // availability
    if (isControlPanel) {
     // Availability and enabled-flag rows exist only in the control panel. Either may be "", in
     // which case removeEmptyHeaders drops it.
     headers.put("content.label.availability", renderAvailability(contentItem));
     headers.put("content.label.enabled", renderEnabledFlags(ctx, contentItem, contentIdsWithRules));
    }
    
    // attachments
    String attachedFiles = renderAttachedContentInternal(request, response, ctx, contentItem);
    if (StringUtil.notEmpty(attachedFiles)) {
      // The list has no label item here, unlike in renderAttachedContent, because the header row
      // supplies the label.
      String fullAttachedFiles = "<ul class=\"attachments clearfix\">"
              + attachedFiles
              + "</ul>";
      
      headers.put("content.label.attached.files", fullAttachedFiles);
    }
    
    return headers;
  }
  
  /**
   * Removes empty headers based on header value.
   * 
   * @param headers the header map, of header names -> header values
   * @return a map of header names -> header values for only those headers containing a non empty value
   */
  private static Map<String, String> removeEmptyHeaders(Map<String, String> headers) {
    Map<String, String> result = new LinkedHashMap<>();
    
    for (Map.Entry<String, String> header : headers.entrySet()) {
      if (StringUtil.isEmpty(header.getValue())) continue;
      result.put(header.getKey(), header.getValue());
    }
    
    return result;
  }
  
  /**
   * Renders the content item's availability (not available, future start date, past end date)
	 *
   * @param contentItem
   */
  private static String renderAvailability(Content contentItem) {    
    String availability = "";
    Calendar now = Calendar.getInstance();
    BbResourceBundle bundle = getContentBundle();
    
    // An unavailable item reports only that. Otherwise a future start date takes precedence over a
    // past end date. An available item inside its window gives "". Dates use medium date and short
    // time in the current locale.
    if (!contentItem.getIsAvailable()) {
      availability = bundle.getString("content.status.item.notavailable");
     
    } else if (contentItem.getStartDate() != null && contentItem.getStartDate().after(now)) {
      availability = bundle.getString(
              "content.status.item.notavailable.futurestartdate",
              new String[] { LocaleManagerFactory.getInstance().getLocale()
                  .formatDateTime(contentItem.getStartDate()
                          .getTime(), BbLocale.Date.MEDIUM, BbLocale.Time.SHORT) });
      
    } else if (contentItem.getEndDate() != null && contentItem.getEndDate().before(now)) {
      availability = bundle.getString(
              "content.status.item.notavailable.pastenddate",
              new String[] { LocaleManagerFactory.getInstance().getLocale()
                  .formatDateTime(contentItem.getEndDate()
                          .getTime(), BbLocale.Date.MEDIUM, BbLocale.Time.SHORT) });
    }
    
    if (StringUtil.isEmpty(availability)) return "";
      
    return availability;
  }
  
  private static String renderEnabledFlags(Context ctx, Content contentItem, List<Id> contentIdsWithRules) {    
    List<String> flags = getEnabledFlags(ctx, contentItem, contentIdsWithRules);
        
    if (flags.isEmpty()) return "";
    
    return StringUtil.join(flags, ", ");
  }
  
  /**
   * Gets the enabled flags.
   * @return flags the list of enabled flags (Adaptive Release, Review, Tracking)
   */
  private static List<String> getEnabledFlags(Context ctx, Content contentItem, List<Id> contentIdsWithRules) {
    List<String> flags = new ArrayList<>();
    
    String bundle = "avlrule";
    String application = CourseNavigationApplicationType.ADAPTIVE_RELEASE.getApplicationString();
    
    // contentIdsWithRules must be non-null. Adaptive release is listed only when the tool is
    // enabled for the course and the item is in that list. Output order is adaptive release,
    // review, tracking.
    boolean bRulesEnabled = NavigationApplicationUtil.isCourseAppEnabled(application, ctx.getCourseId());
    if (bRulesEnabled && contentIdsWithRules.contains(contentItem.getId()))
      flags.add(LocalizationUtil.getBundleString(bundle, "adaptiverelease.label"));

    if (contentItem.getIsReviewable()) 
      flags.add(LocalizationUtil.getBundleString(bundle, "reviewstatus.review.label"));
    if (contentItem.getIsTracked()) 
      flags.add(LocalizationUtil.getBundleString("statistics", "stats.content.label"));
    
    return flags;
  }

  /**
   * Render the content title and link.
   * 
   * @param request
   *          the request
   * @param ctx
   *          the ctx
   * @param contentItem
   *          the content item
   * @param isControlPanel
   *          the is control panel
   * @return the string builder
   * @throws Exception
   *           the exception
   */
  public static StringBuilder renderContentTitle(HttpServletRequest request, Context ctx, Content contentItem, boolean isControlPanel) throws Exception
  {
    boolean hasValidLink = validateLink(contentItem) == LinkProblem.NONE;
    
    return renderContentTitle(request, ctx, contentItem, isControlPanel, false, hasValidLink);
  }

  /**
   * Render the content title and link.
   * @param request
   *          the request
   * @param ctx
   *          the ctx
   * @param contentItem
   *          the content item
   * @param isControlPanel
   *          the is control panel
   * @param isIndividualContent
   *          control whether the content should be an individual content
   * @param hasValidLink
   *          whether the content link has no problem
   * @return the string builder
   * @throws Exception
   *           the exception
   */
  public static StringBuilder renderContentTitle(HttpServletRequest request, Context ctx, Content contentItem, 
      boolean isControlPanel, boolean isIndividualContent, boolean hasValidLink) throws Exception
  {    
    ContentHandlerWrapper contentHandlerWrapper = ContentHandlerWrapper.getInstance(ctx.getCourse(), ctx.getGroup());
    // Render the link title
    StringBuilder sbOut = new StringBuilder();

    // Tab parameters are built only when both area and tab_id are present, and are appended only
    // for folders.
    String strArea = request.getParameter("area");
    String strTabId = request.getParameter("tab_id");
    
    // Append the area and tabid parameters if this content item
    // is a folder, otherwise hide them so that if the user
    // launches the content the portal tab will not be selected.
    String strHrefTabParams = (RequestUtil.isNotNull(strArea) && RequestUtil.isNotNull(strTabId)) ? ("&area=" + URLUTF8Encoder.encode(strArea) + "&tab_id=" + URLUTF8Encoder
        .encode(strTabId)) : "";

    // This is non-null only for a non-folder LINK item whose final target could be resolved.
    Content linkContent = getLinkContent(contentItem);
    
    // URL content
    
    // Icon-only view: link non-folder regular content to the individual content page.
    if (!isIndividualContent && DisplayModeUtil.isContentViewModeIconOnly() && !contentItem.getIsFolder()
        && contentItem.getRenderType() == Content.RenderType.REGULAR && contentItem.getBody() != null) {
      // This branch is skipped when the caller is already rendering the individual content page.
      String displayAction = "/webapps/blackboard/execute/displayIndividualContent?course_id="
        + contentItem.getCourseId().getExternalString() + "&content_id=" + contentItem.getId().toExternalString() + "&mode=reset";
      sbOut.append(displayAction);
    }
    else if (contentItem.getRenderType() == Content.RenderType.URL && !contentItem.getIsFolder()){
      
      String extLinkUrl = XSSUtil.escapeUntrusted(contentItem.getUrl());
      if (!contentItem.getLaunchInNewWindow()) {
        // All wrapper parameters, including the URL-encoded target, must be in place before
        // secureUrlParameters runs.
        extLinkUrl = "/webapps/blackboard/content/contentWrapper.jsp?content_id=" + contentItem.getId().getExternalString() + "&displayName=" + 
          URLUTF8Encoder.encode(contentItem.getTitle()) + "&course_id=" + ctx.getCourse().getId().getExternalString() + "&navItem=content&href="
          + URLUTF8Encoder.encode(contentItem.getUrl(), URLUTF8Encoder.Option.ALTERNATE_SPACE);
        extLinkUrl = UrlParameterLock.getInstance().secureUrlParameters(extLinkUrl);
        // The method returns only an href value, not a full anchor. Without new-window launch the
        // value is the escaped direct URL followed by `" onClick="this.href='<wrapper>';`. It
        // closes the href quote itself and leaves the onClick quote to the enclosing markup, so it
        // must be placed inside a double-quoted href attribute. The visible href stays the direct
        // URL, and a click switches it to the wrapper URL.
        extLinkUrl = XSSUtil.escapeUntrusted(contentItem.getUrl()) + "\" " + "onClick=\"this.href=\'" + extLinkUrl + "\';";
      }
      sbOut.append(extLinkUrl);
      
      if (contentItem.getIsFolder())
      {
        sbOut.append(strHrefTabParams);
      }
    }
    // Link content
    else if (getLinkDisplaysDirectly(linkContent)) {
      String extLinkUrl = XSSUtil.escapeUntrusted(linkContent.getUrl());
      
      if(!linkContent.getLaunchInNewWindow() ) {
        extLinkUrl = "/webapps/blackboard/content/contentWrapper.jsp?content_id=" + contentItem.getId().getExternalString() + "&displayName=" + 
            URLUTF8Encoder.encode(linkContent.getTitle()) + "&course_id=" + ctx.getCourse().getId().getExternalString() + "&navItem=content&href="
            + URLUTF8Encoder.encode(linkContent.getUrl(), URLUTF8Encoder.Option.ALTERNATE_SPACE);
        extLinkUrl = UrlParameterLock.getInstance().secureUrlParameters(extLinkUrl);
        extLinkUrl = XSSUtil.escapeUntrusted(linkContent.getUrl()) + "\" " + "onClick=\"this.href=\'" + extLinkUrl + "\';";
      }
      // This changes the caller's content item: its launch flag is overwritten with the target's,
      // so later rendering of the same object sees the target's setting.
      contentItem.setLaunchInNewWindow(linkContent.getLaunchInNewWindow());
      
      sbOut.append(extLinkUrl);
    }
    else if (isControlPanel && (contentHandlerWrapper.getCpViewUrl(contentItem) != null) && hasValidLink)
    {
      // This branch is reached only with a valid link and a control-panel view URL. An invalid
      // link or a missing URL falls through to an empty result.
      String href = contentHandlerWrapper.getCpViewUrl(contentItem);

      ContentHandler ch = contentHandlerWrapper.getContentHandler(contentItem);
      
      // Also wrap when the target of linked content needs wrapping.
      if(shouldWrapContentHref(ch, contentItem) || ContentWrapperHelper.contentNeedsWrapping(linkContent))
        href = wrapContentHref(contentItem, ctx.getCourse(), href);
      
      sbOut.append(href);
      
      // Append the area and tabid parameters if this content item
      // is a folder, otherwise hide them so that if the user
      // launches the content the portal tab will not be selected.
      if (contentItem.getIsFolder())
      {
        sbOut.append(strHrefTabParams);
      }
      else {
        // The wrap decision above read the item's own launch flag, and only after that is the flag
        // overwritten from the link target, again on the caller's object.
        if(null != linkContent )
          contentItem.setLaunchInNewWindow(linkContent.getLaunchInNewWindow());
      }
    }
    else if (!isControlPanel && (contentHandlerWrapper.getViewUrl(contentItem) != null) && hasValidLink)
    {
      String href = contentHandlerWrapper.getViewUrl(contentItem);

      // Also wrap when the target of linked content needs wrapping.
      ContentHandler ch = contentHandlerWrapper.getContentHandler(contentItem);
      
      if(shouldWrapContentHref(ch, contentItem) || ContentWrapperHelper.contentNeedsWrapping(linkContent))
        href = wrapContentHref(contentItem, ctx.getCourse(), href);
      
      sbOut.append(href);
      
      // Append the area and tabid parameters if this content item
      // is a folder, otherwise hide them so that if the user
      // launches the content the portal tab will not be selected.
      if (contentItem.getIsFolder())
      {
        sbOut.append(strHrefTabParams);
      }
    }
    // An empty builder means no link should be rendered.
    return sbOut;
  }

  private static boolean shouldWrapContentHref(ContentHandler ch, Content contentItem)
  {
    boolean ret = false;
    // Items that open in a new window are never wrapped. ch must be non-null. A plug-in handler is
    // wrapped only for the legacy UI, and the plug-in for its id must be loadable because the
    // result is used directly. A handler without a plug-in is wrapped only when it is Basic LTI or
    // has a valid LTI placement id.
    if(!contentItem.getLaunchInNewWindow())
    {
      Id pluginId = ch.getPlugInId();
      if( pluginId != null && pluginId.isSet())
      {
        PlugIn plugin = PlugInManagerFactory.getInstance().getPlugIn(pluginId);
        ret = plugin.isLegacyUi() ;
      }
      else
      {
        if( ContentHandlerInfo.BasicLTI.getHandle().equals(ch.getHandle()) || Id.isValid(ch.getBasicLTIPlacementId()) )
          ret = true;
      }
        
    }
    return ret;
  }
  
  private static String wrapContentHref(Content content, Course course, String href)
  {
    return ContentWrapperHelper.getContentWrapperLink( course.getId(), content, href);
  }

  /**
   * Some types of content may have a problem with the link that needs to be fixed. This will validate the link.
   * 
   * @param contentItem
   * @return LinkProblem the problem with the link
   */
  public static LinkProblem validateLink(Content contentItem)
  {
    LinkProblem isValid = LinkProblem.NONE;
    // The item's content handler must be non-null.
    if (contentItem.getContentHandler().equals(ContentHandlerInfo.ContentFile.getHandle()))
    {
      try
      {
        List<ContentFile> cFileList = ContentFileDbLoader.Default.getInstance().loadByContentId(contentItem.getId());
        // A null list, an empty list, or a first file in content-system storage that fails
        // verification all count as a missing file. Files after the first and non-CS files are not
        // checked. A persistence failure is treated the same way.
        if (cFileList == null || cFileList.isEmpty() || (cFileList
            .get(0).getStorageType() == AbstractContentFile.StorageType.CS 
            && !CourseContentManagerFactory.getInstance().verifyAttachedCSFile(cFileList.get(0))))
        {
          isValid = LinkProblem.MISSING_FILE;
        }
      }
      catch (PersistenceException pe)
      {
        isValid = LinkProblem.MISSING_FILE;
      }
    }
    else if (contentItem.getContentHandler().equals(ContentHandlerInfo.Chat.getHandle()) || contentItem.getContentHandler().equals(
        ContentHandlerInfo.VirtualClassroom.getHandle()))
    {
      try
      {
        // Chat and virtual classroom both depend on the collaboration tool, and a lookup failure
        // counts as disabled.
        if (!CourseToolUtil.isToolAvailableForCurrentCourseUser(CourseNavigationApplicationType.COLLAB.getApplicationString()))
          isValid = LinkProblem.TOOL_DISABLED;
      }
      catch (PersistenceException pe)
      {
        isValid = LinkProblem.TOOL_DISABLED;
      }
    }
    else if (contentItem.getContentHandler().equals(ContentHandlerInfo.BasicLTI.getHandle()))
    {
      try
      {
        // Any exception during the launchability check counts as an invalid link.
        if (!isLinkLaunchable(contentItem))
          isValid = LinkProblem.INVALID_LTI_LINK;
      }
      catch (Exception e)
      {
        isValid = LinkProblem.INVALID_LTI_LINK;
      }
    }
    return isValid;
  }
  
  private static boolean isLinkLaunchable(Content content)
  {
    return BasicLTIContentManagerFactory.getInstance().isLaunchable(content.getId(), content.getUrlHost());
  }

  /**
   * Render main data block.
   * 
   * @param request
   *          the request
   * @param response
   *          the response
   * @param ctx
   *          the ctx
   * @param contentItem
   *          the content item
   * @param isControlPanel
   *          the is control panel
   * @return the string
   * @throws Exception
   *           the exception
   */
  public static String renderMainDataBlock(HttpServletRequest request, HttpServletResponse response, Context ctx, Content contentItem, boolean isControlPanel)
      throws Exception
  {
    Course course = ctx.getCourse();

    FileLocation fileLocation = new ContentFileLocation(contentItem, ctx, request);

    FormattedText ftTextAtXAtResolved;

    String contentHandler = contentItem.getContentHandler();

    // Test if the content is displayed indirectly and send if off to the appropriate
    // plugin to render it.
    if (ContentHandlerInfo.IMS.getHandle().equals(contentHandler) || ContentHandlerInfo.NLN.getHandle().equals(contentHandler)
        || ContentHandlerInfo.Scorm.getHandle().equals(contentHandler) || ContentHandlerInfo.RusticiScorm.getHandle().equals(contentHandler))
    {
      PlugInManager pm = PlugInManagerFactory.getInstance();
      // Load the content handler information
      ContentHandler ch = pm.getContentHandler(contentHandler);

      // When no handler is registered, or it is unavailable, a localized notice replaces the body.
      // The notice keeps the body's text type so later steps treat it like the body.
      if (ch == null || !ch.isAvailable())
      {
        // Plugin to display this content type is not installed or doesn't work in this context
        BbResourceBundle contentBundle = getContentBundle();

        ftTextAtXAtResolved = new FormattedText(contentBundle.getString("content.plugins.contentplayer.non"), contentItem.getBody().getType());
      }
      else
      {
        // Get the formatted text
        String strBody = contentItem.getBody().getText();
        String clicktolaunch = contentItem.getExtendedData().getValue("Key_clicktolaunch");
        if (StringUtil.notEmpty(clicktolaunch))
        {
          // The click-to-launch markup is separated by "<br>" only when there is already body
          // text.
          strBody += (StringUtil.isEmpty(strBody) ? "" : BR_STR) + clicktolaunch;
        }
        ftTextAtXAtResolved = new FormattedText(Resolver.getDefaultResolver(contentItem).resolve(strBody), contentItem.getBody().getType());
      }
    }
    else
    {
      String bodyText = contentItem.getBody().getText();
      
      // Make the first legacy audio/video download link open in a new window.
      if (ContentHandlerInfo.Audio.getHandle().equals(contentHandler) || ContentHandlerInfo.Video.getHandle().equals(contentHandler))
      {
        // Only the first "<a" followed by whitespace and then directly "href=" gets
        // target="_blank". For example, <a href="x.mov"> becomes <a target="_blank" href="x.mov">,
        // and that target makes wrapLinks skip the link later. An anchor with another attribute
        // before href is not touched.
        Matcher aMatcher = DIRECT_DOWNLOAD_LEGACY_PATTERN.matcher(bodyText);
        bodyText = aMatcher.replaceFirst("<a target=\"_blank\" ");
      }
      
      // Get the formatted text
      ftTextAtXAtResolved = new FormattedText(Resolver.getDefaultResolver(contentItem).resolve(bodyText), contentItem.getBody().getType());

    }
    // Everything below works on the WysiwygText display text, not on ftTextAtXAtResolved directly.
    WysiwygText wt = new WysiwygText(ftTextAtXAtResolved, fileLocation, request, false);
    wt.setParentId(contentItem.getId());
    // checkValidation starts true only in the control panel and not for SafeAssign. It is switched
    // off when embed replacement changed the text in any way other than letter case, including
    // removal of controller, autoplay or loop attributes. If it is still true and the wysiwyg
    // parse found errors, the whole body is replaced by an error receipt near the end.
    boolean checkValidation = isControlPanel && !ContentHandlerInfo.SafeAssign.getHandle().equals(contentHandler);
    //Get the formatted text from wysiwyg
    FormattedText ftDisplayText = wt.getDisplayFormattedText();
    //Will replace embed tags with video or audio tag in HTML.

    //Get the string from formatted text
    String ftDisplayTextAsString = ftDisplayText.getText(); 
    //replace multiple embed tags
    String replacedFtDisplayTextAsString = replaceMultipleEmbedWithVideoOrAudioTag(ftDisplayTextAsString);  
    //If the string before replacement and after replacement are equal, don't do the replacement.           
    //If they are not equal, do the replacement.   
    if (!ftDisplayTextAsString.equalsIgnoreCase(replacedFtDisplayTextAsString) ) { 
    //skip the html markup validation once embed tags were replaced
    checkValidation=false; 
    //use the string after replacement, which replaces all the embed with audio or video                
        ftDisplayTextAsString=replacedFtDisplayTextAsString;
      }
    if (StringUtil.notEmpty(ftDisplayTextAsString))
    {
      
      // Try to parse Smart Text to keep white spaces indentation    
      if (ftDisplayText.getType().equals(FormattedText.Type.SMART_TEXT) || ftDisplayText.getType().equals(FormattedText.Type.PLAIN_TEXT))
      {
        //replace the leading spaces to html escape code
        //for the SmartText, match the leading spaces inside the VTBE div and keep the div in the replacement.
        if (ftDisplayText.getType().equals(FormattedText.Type.SMART_TEXT))
        {
          // For smart text, only spaces right after the generated div's opening tag count as
          // leading, and the div is written back ahead of them. For plain text the pattern has no
          // MULTILINE flag, so it matches only at the very start of the string. Spaces after any
          // <br>, matched in any case and written back as lowercase "<br>", are escaped for both
          // types.
          ftDisplayTextAsString = escapeLeadingSpaces(ftDisplayTextAsString, LEADING_SPACES_VTBE_PATTERN, VTBE_GENERATED_STR);
        }
        else {
          ftDisplayTextAsString = escapeLeadingSpaces(ftDisplayTextAsString, LEADING_SPACES_PATTERN, "");
        }
        //force escape the <br> with the spaces followed.
        ftDisplayTextAsString = escapeLeadingSpaces(ftDisplayTextAsString, LEADING_SPACES_BR_PATTERN, BR_STR);
      }
            
      // Update the href tags to ensure that the content wrapper is used
      boolean wrap = true;
      //check the mashup content, wraps them in the content wrapper
      PlugInManager pm = PlugInManagerFactory.getInstance();
      ContentHandler ch = pm.getContentHandler(contentHandler);
      
      // Wrapping is the default, so content with no handler, or with a handler that has no plug-in
      // id, is wrapped. A plug-in's content is wrapped only if the plug-in uses the legacy UI or
      // is one of the three listed mashups.
      Id pluginId = ch == null ? null : ch.getPlugInId();
      if (pluginId != null && pluginId.isSet())
      {
        PlugIn plugin = pm.getPlugIn(pluginId);
        if (plugin != null)
        {
          wrap = plugin.isLegacyUi() || plugin.getHandle().equals("mashups-flickr") || plugin.getHandle().equals("mashups-youtube") || plugin.getHandle().equals("mashups-slideshare");
        }
      }
      
      if (wrap)
      {
        String displayName = getContentBundle().getString("content.common.linkedfile");

        // The format fills in content_id and the encoded display name. "&href=" must stay last,
        // because wrapLinks appends the encoded target URL straight after it.
        String baseContentWrapperUrl = "/webapps/blackboard/content/contentWrapper.jsp?content_id=%s&displayName=%s&navItem=content&attachment=true";
        baseContentWrapperUrl = String.format(baseContentWrapperUrl, contentItem.getId().getExternalString(), URLUTF8Encoder.encode(displayName));

        if (course != null)
        {
          // Add the course id and the tab group to the wrapper url.
          String tabGroup = (course.getServiceLevelType() == Course.ServiceLevel.COMMUNITY) ? Tab.TabType.community.getExtRef() : Tab.TabType.courses.getExtRef();
          baseContentWrapperUrl = UrlUtil.addParameterToUrl(baseContentWrapperUrl, "course_id", course.getId().getExternalString(), false);
          baseContentWrapperUrl = UrlUtil.addParameterToUrl(baseContentWrapperUrl, TabPortalRequestContext.PortalUrlQueryKey.tab_group.name(), tabGroup, false);
        }

        baseContentWrapperUrl = baseContentWrapperUrl + "&href=";
        // Passing the wrapper page path as the prefix keeps links that already point at it from
        // being wrapped twice. The request's server name decides which links count as local.
        ftDisplayTextAsString = wrapLinks(ftDisplayTextAsString, "/webapps/blackboard/content/contentWrapper.jsp", baseContentWrapperUrl, null, request.getServerName());
      }

    }

    // Artifact and metadata expansion runs after link wrapping. A failure is logged as a warning,
    // and the text keeps whatever the steps before the failing call produced.
    if (LicenseComponent.ENTERPRISE_CONTENT_SYSTEM.isAvailable())
    {
      try
      {
        ftDisplayTextAsString = ContentSystemServiceExFactory.getInstance().getArtifactDocumentManager().getArtifactTextForLearningObject(ftDisplayTextAsString, true);
        MetadataManager mDataMgr = ContentSystemServiceExFactory.getInstance().getMetadataManager();
        ftDisplayTextAsString = mDataMgr.getMetadataAttributesContent(ftDisplayTextAsString);
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logWarning("Failed in loading metadata artifact content:", e);
      }

    }

    // This check runs after every other transform, so on invalid markup all text built above is
    // discarded in favour of the receipt.
    if (checkValidation && wt.hasErrors())
    {
      ftDisplayTextAsString = "<div class=\"receipt bad\">" + LocalizationUtil.getBundleString("wysiwyg", "wysiwyg.preview.invalid.html.markup") + "</div>";
    }
    
    // Put the contextual menu around the main body of the content when a response is available.
    if (StringUtil.notEmpty(ftDisplayTextAsString) && (null != response))
    {
      // The menu is added only when there is text and a response to render it with; a caller
      // passing a null response gets the bare text.
      ftDisplayTextAsString = generateContentContextualMenu(request, response, ftDisplayTextAsString, contentItem.getId().toExternalString());
    }
    
    return ftDisplayTextAsString;
  }

  /**
   * ESCAPE the leading spaces to html nonbreaking space escape string.
   * @param inputText - original text 
   * @param p - the pattern for finding & escaping the leading white spaces to html nonbreaking space escape string
   * @param extraReplacement extra replacement string placed before the escaped leading white spaces, eg. the div of vtbe text. 
   * @return inputText with leading spaces escpaed
   */
  private static String escapeLeadingSpaces(String inputText, Pattern p, String extraReplacement) {
    //for the PatternMatcher
    String spacesStr = "";
    String leadingEscapedStr = "";
  
    // Null or empty text is returned as given.
    if (StringUtil.isEmpty(inputText))
    {
      return inputText;
    }
  
    // Each match is replaced by extraReplacement followed by one "&nbsp; " per space or tab in
    // group 1. With the <br> pattern, "<br>\t  x" becomes "<br>&nbsp; &nbsp; &nbsp; x". The
    // replacement is passed unquoted, so extraReplacement must not contain '$' or '\'.
    StringBuffer sb = new StringBuffer();
    Matcher leadingSpacesMatcher = p.matcher(inputText);
    while (leadingSpacesMatcher.find()) {
      spacesStr = leadingSpacesMatcher.group(1);
  
      leadingEscapedStr = getLeadingEscapedStr(spacesStr);
      leadingSpacesMatcher.appendReplacement(sb, extraReplacement + leadingEscapedStr);
    }
    leadingSpacesMatcher.appendTail(sb);
    return sb.toString();
  }

  /**
   * @param spacesStr -- original =strings
   * @return escaped string
   */
  private static String getLeadingEscapedStr(String spacesStr)
  {
    // The loop stops at the first character that is neither space nor tab; the patterns in this
    // class only capture spaces and tabs.
    StringBuilder leadingEscapedStr = new StringBuilder();
    for (int i = 0; i < spacesStr.length(); i++) {
      char theChar = spacesStr.charAt(i);
      if (theChar != ' ' && theChar != '\t') {
        break;
      }
      leadingEscapedStr.append("&nbsp; ");
    }
    return leadingEscapedStr.toString();
  }

  /**
   * Wraps links in the htmlText with the baseWrapperUrl so that they are launched in the LMS.
   * Only wrap non-local links that are not javascript, page anchor or mailto links. Don't wrap links that are marked
   * to launch in a new window or are already wrapped. 
   *
   * @param htmlText
   * @param wrapperPrefix
   * @param baseWrapperUrl
   * @param baseOuterWrapperUrl 
   * @param server
   * @return
   */
  protected static String wrapLinks(String htmlText, String wrapperPrefix, String baseWrapperUrl, String baseOuterWrapperUrl, String server)
  {
    StringBuffer result = new StringBuffer();
    Pattern prefixPattern = Pattern.compile("href=\\s?['\"]" + Pattern.quote(wrapperPrefix), Pattern.CASE_INSENSITIVE);
    
    // LINK_PATTERN has no DOTALL flag, so an anchor whose markup spans a line break is not matched
    // and passes through unchanged. Text outside matched anchors is copied verbatim by
    // appendReplacement and appendTail.
    Matcher linkMatcher = LINK_PATTERN.matcher(htmlText);

    while (linkMatcher.find())
    {
      String link = linkMatcher.group(0);
      String resultLink = link;
      
      // don't wrap links that have a target
      Matcher targetMatcher = EXTERNAL_PATTERN.matcher(link);
      Matcher wrappedAlreadyMatcher = prefixPattern.matcher(link);
      if (!targetMatcher.find() && !wrappedAlreadyMatcher.find()){
        
        StringBuffer newLink = new StringBuffer();
        String wrappedUrl = null;
        Matcher hrefMatcher = null;
        Matcher onClickMatcher = ON_CLICK_PATTERN.matcher(link);
        boolean hasOnClick = onClickMatcher.find();
        String urlString = "";
        // append doubly quoted href url
        hrefMatcher = HREF_PATTERN.matcher(link);

        if(hrefMatcher.find())
        {
          urlString = hrefMatcher.group(1);
        }
        else
        {
          //this maybe a href='' expression 
          hrefMatcher = HREF_PATTERN_1.matcher(link);
          if(hrefMatcher.find())
          {
            urlString = hrefMatcher.group(1);
          }
        }
        
        // confirm this is not a javascript link or page anchor
        if (StringUtil.notEmpty(urlString) && !urlString.contains("javascript:") && !urlString.startsWith("#") && !urlString.toLowerCase().startsWith("mailto:")) { 
          
          if (!UrlUtil.isLocal(server, urlString))
          {
            wrappedUrl = baseWrapperUrl + UrlUtil.encodeUrl(urlString);
            if (StringUtil.notEmpty(baseOuterWrapperUrl))
              wrappedUrl = baseOuterWrapperUrl + UrlUtil.encodeUrl(wrappedUrl);            
              
            // A link that already has an onclick keeps its handler, and the href value itself is
            // replaced by the wrapped URL. quoteReplacement stops '$' and '\' in the URL from
            // being read as group references.
            if (hasOnClick){
              hrefMatcher.appendReplacement(newLink, Matcher.quoteReplacement(wrappedUrl));
            }
          }
        }
            
        // Without an onclick, the visible href stays the original URL and a new onclick rewrites
        // it to the wrapper when clicked. For example, <a href="x"> becomes <a
        // onclick="this.href='W';" href="x">. Only the first "<a" or "<A" followed by whitespace
        // is replaced.
        if (!hasOnClick && StringUtil.notEmpty(wrappedUrl)){
          String onClick = String.format("<a onclick=\"this.href='%s';\" ", wrappedUrl);
          newLink.append(link.replaceFirst("<[Aa]\\s", onClick));
        }
        else{          
          // In every other case, appendTail copies the link from its start, or from just after the
          // swapped href value. The anchor is therefore emitted unchanged, or with only its href
          // replaced. hrefMatcher is never null here because one of the two href patterns has
          // always been assigned.
          hrefMatcher.appendTail(newLink);
        }          
            
        resultLink = newLink.toString();
      } 
      
      // The rebuilt link may contain '$' or '\', so it is quoted before being appended.
      linkMatcher.appendReplacement(result, Matcher.quoteReplacement(resultLink));
    }
    linkMatcher.appendTail(result);

    return result.toString();
  }

  /**
   * Generate a bullet list of items attached to this contents item.
   * 
   * @param request
   *          the request
   * @param response
   *          the response
   * @param ctx
   *          the ctx
   * @param contentItem
   *          the content item
   * @return String the formatted bullet list
   * @throws Exception
   *           the exception
   */
  public static String renderAttachedContent(HttpServletRequest request, HttpServletResponse response, Context ctx, Content contentItem) throws Exception
  { 
    String attachedFiles = renderAttachedContentInternal(request, response, ctx, contentItem);
    
    if (StringUtil.isEmpty(attachedFiles)) return "";
    
    String strAttachedFiles = getContentBundle().getString("content.common.attachedfiles");
    
    StringBuilder sbOut = new StringBuilder();

    sbOut.append("<ul class=\"attachments clearfix\"><li class=\"label\">" + strAttachedFiles + "</li>");
    
    sbOut.append(attachedFiles);
    
    sbOut.append("</ul>");
    
    return sbOut.toString();
  }
  
  /**
   * Generate a bullet list of items attached to this content item.
   *
   * @param request The request
   * @param response The response
   * @param ctx
   *          The current course context
   * @param contentItem
   *          The content item
   * @return The formatted bullet list
   * @throws Exception
   */
  private static String renderAttachedContentInternal(HttpServletRequest request, HttpServletResponse response, Context ctx, Content contentItem)
      throws Exception {
    List<ContentFile>  contentFiles = ContentFileDbLoader.Default.getInstance().loadByContentId(
        contentItem.getId(), null, true, false);
    
    // An item with no files yields "", so callers can test for emptiness.
    if (contentFiles.isEmpty()) return "";
    
    // sort by file name
    GenericFieldComparator<ContentFile> compLinkTitle = new GenericFieldComparator<ContentFile>(true, "getName",
        ContentFile.class);
    

    // Files are sorted by name ascending, in place in the loaded list.
    Collections.sort(contentFiles, compLinkTitle);
    
    String attachedFileImage = "<img src=\"" + CdnUtil.getCdnURL("/images/ci/ng/cal_year_event.gif") + "\" alt=\"" + BundleUtil.getMessage("common", "common.file")
        + "\" />";
    
    StringBuilder sbContent = new StringBuilder("");
    for (ContentFile cf : contentFiles)
    {
      // Link names are escaped in place on the loaded objects before any markup uses them.
      cf.setLinkName(XSSUtil.escapeUntrusted(cf.getLinkName()));
      if (cf.getAction() == ContentFile.Action.LINK)
      {
        if (cf.getStorageType() == AbstractContentFile.StorageType.CS)
        {
          if (CourseContentManagerFactory.getInstance().verifyAttachedCSFile(cf))
          {
            // For a verified content-system file the link is the WebDAV path. If the item opens in
            // the same window, a content-file URL for the item is used instead. The parent-id
            // token is inserted in both cases.
            String strURLToFile = getCSAttachmentUri(cf);
            if (!contentItem.getLaunchInNewWindow())
            {
              strURLToFile = UrlUtil.getContentFileUrl(request, contentItem, cf);
            }
            strURLToFile = ResourceUtil.insertParentIdToken(strURLToFile, contentItem.getId());
            sbContent.append("<li><a href=\"" + strURLToFile + "\" target=\"_blank\">" + attachedFileImage + "&nbsp;" + cf.getLinkName()+ "</a>");
            
            // The size comes from the stored document, looked up with an admin context, once per
            // file.
            long csFileSize = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().getDocumentWithAdminContext(cf.getName())
                .getFileSize();
            String dirAttrib = LocalizationUtil.getDirAttribute();
            sbContent.append(" (<span id=\""+cf.getName()+"_fileSize\""+dirAttrib+">" + UnitUtil.toUnitbytes(csFileSize) + "</span>) ");
            MetadataManager mDataMgr = ContentSystemServiceExFactory.getInstance().getMetadataManager();
            sbContent.append(mDataMgr.displayMetadata(cf.getId(), cf.getName(), MetadataManager.ContentArea.COURSECONTENT) + "</li>");
          }
          else
          {
            attachedFileImage = "<img src=\"" + CdnUtil.getCdnURL("/images/ci/ng/unsaved_changes.gif") + "\" " + "alt=\""
                + BundleUtil.getMessage("common", "common.file.broken.file.link") + "\" />";
            sbContent.append("<li class=\"brokenFileLink\">" + attachedFileImage + "&nbsp;" + cf.getLinkName() + BundleUtil.getMessage("common", "common.file.invalid.file") + "</li>");
          }
        }
        else
        {
          // A non-CS linked file uses its web-root path, or a content-file URL when the item does
          // not open in a new window. Its size comes from the file record.
          String directFileUrl = getNonCSAttachmentUri(request, cf, ctx.getCourse().getCourseId());
          if (!contentItem.getLaunchInNewWindow())
          {
            directFileUrl = UrlUtil.getContentFileUrl(request, contentItem, cf);
          }
          sbContent.append("<li><a href=\"" + directFileUrl + "\" target=\"_blank\">" + attachedFileImage + "&nbsp;" + cf.getLinkName()+ "</a>");
          sbContent.append(" (" + UnitUtil.toUnitbytes(cf.getSize()) + ") </li>");
        }
      }
      else if (cf.getAction() == ContentFile.Action.PACKAGE)
      {
        
        String strLunachFromRegistry = cf.getRegistry().getValue("launchinnewwindow");
        String strLaunchInNewWindow = "";

        // Only the exact registry value "Y" opens the package in a new window.
        if (strLunachFromRegistry != null && strLunachFromRegistry.equals("Y"))
        {
          strLaunchInNewWindow = "target='_blank'";
        }
        CourseContentFileManager cMgr = (CourseContentFileManager) FileSystemServiceFactory.getInstance().getFileManager(Content.DATA_TYPE);
        File contentDir = cMgr.getRootDirectory(ctx.getCourse(), contentItem.getId());
        String strFileName = ContentFileHelper.findPackageDirName(contentDir, cf);

        String webRootDir = cMgr.getWebRootDirectory(ctx.getCourse(), contentItem.getId());

        // Example: web root "/r/", directory "pkg" and entry_point "index.html" give
        // "/r/pkg/index.html" before escaping.
        String strURLToFile = webRootDir + strFileName + "/" + cf.getRegistry().getValue("entry_point");
        strURLToFile = UrlUtil.escapeContentFileUrl(request, strURLToFile);
        sbContent.append("<li><A " + strLaunchInNewWindow + " HREF=\"" + strURLToFile + "\">" + attachedFileImage + "&nbsp;" + cf.getLinkName()+ "</A>");
        sbContent.append(" ("+ getContentBundle().getString("content.common.packagefile") + ") </li>");
      }
      else if (cf.getAction() == ContentFile.Action.EMBED)
      {
        // An embedded file is listed only when it is in content-system storage, passes
        // verification and has non-empty metadata; any other embed adds nothing.
        if (cf.getStorageType() == AbstractContentFile.StorageType.CS && CourseContentManagerFactory.getInstance().verifyAttachedCSFile(cf))
        {
          MetadataManager mDataMgr = ContentSystemServiceExFactory.getInstance().getMetadataManager();
          String metadata = mDataMgr.displayMetadata(cf.getId(), cf.getName(), MetadataManager.ContentArea.COURSECONTENT);
          if (StringUtil.notEmpty(metadata))
          {
            sbContent.append("<li>" + attachedFileImage + "&nbsp;" + cf.getLinkName());
            sbContent.append(" (" + UnitUtil.toUnitbytes(cf.getSize()) + ") ");
            sbContent.append(metadata).append("</li>");
          }
        }
      }
    }
    
    String attachmentsStr = sbContent.toString();
    if (StringUtil.notEmpty(attachmentsStr)) {
      // The contextual menu is added only around a non-empty list.
      attachmentsStr = generateContentContextualMenu(request, response, attachmentsStr, contentItem.getId()
          .toExternalString());
    }
    return attachmentsStr;
  }
  
  /**
   * Different behavior for CS / non CS attachments.
   * 
   * @param contentFile
   *          the content file object
   * @param request
   *          the http servlet request
   * @param courseId 
   *          the course id
   * @return uri path to the attachment
   */
  public static String getAttachmentUri(ContentFile contentFile, HttpServletRequest request, String courseId)
  {
    if (contentFile.getStorageType() == AbstractContentFile.StorageType.CS)
    {
      return getCSAttachmentUri(contentFile);
    }
    else
    {
      return getNonCSAttachmentUri(request, contentFile, courseId);
    }
  }
  
  /**
   * Generates the non-CS attachment uri path.
   * 
   * @param request          HttpServletRequest
   * @param contentFile      ContentFile object
   * @param courseId         the course id
   * @return                 uri path from content root directory
   */
  private static String getNonCSAttachmentUri(HttpServletRequest request, 
      ContentFile contentFile, String courseId)
  {
    FileSystemService fss = FileSystemServiceFactory.getInstance();
    CourseContentFileManager cMgr = (CourseContentFileManager) fss.getFileManager(Content.DATA_TYPE);
    // The path is the web root for the course and the file's content item, plus the file name,
    // then escaped for this request.
    String strURLToFile = cMgr.getWebRootDirectory(courseId, contentFile.getContentId()) + contentFile.getName();
    return UrlUtil.escapeContentFileUrl(request, strURLToFile);
  }
  
  /**
   * Generates the CS attachment uri path.
   * 
   * @param contentFile      ContentFile object
   */
  private static String getCSAttachmentUri(ContentFile contentFile) {
    // A name with a colon keeps only the part after the last colon, without encoding; for example
    // "a:b:c" gives "c". Names without a colon are encoded path-safe.
    String strURLToFile = "";
    
    // drop everything up to the last colon of the file name
    if (contentFile.getName().contains(":"))
      strURLToFile = contentFile.getName().substring(contentFile.getName().lastIndexOf(":")+1);
    else
      strURLToFile = UrlUtil.encodePathSafeUrl(contentFile.getName());

    return ContentSystemServiceExFactory.getInstance().getNavigationManager().getRelativeWebDAVURI(strURLToFile);
  }

  /**
   * This overload always renders in non-edit mode, so the invalid-link receipt never appears.
   */
  @Deprecated
  private static String renderOfflineContent(HttpServletRequest request, Context ctx, Content contentItem)
  {
    return renderOfflineContent(request, ctx, contentItem, false);
  }
  
  /**
   * Path to the offline content item.
   * @param request
   * @param ctx
   * @param contentItem
   * @param isEditMode true when user is in edit content page
   * @return
   */
  private static String renderOfflineContent(HttpServletRequest request, Context ctx, Content contentItem, boolean isEditMode)
  {
    StringBuilder sbOut = new StringBuilder();

    // Nothing is rendered unless the item has an offline path.
    if (StringUtil.notEmpty(contentItem.getOfflinePath()))
    {
      if (isEditMode)
        sbOut.append("<div class=\"receipt bad\">" + getContentBundle().getString("error.invalidLink") + "</div>");
      
      HttpUserAgent userAgent = HttpUserAgent.getInstance(request);

      String strOfflineDrive;

      if (HttpUserAgent.OS.Windows == userAgent.getOS())
      {
        strOfflineDrive = "/" + ctx.getUser().getCDRomDrivePC() + ":";
      }
      else
      {
        strOfflineDrive = ctx.getUser().getCDRomDriveMac();
      }

      String strOfflinePath = null;
      if (StringUtil.isEmpty(strOfflineDrive))
      {
        strOfflinePath = "javascript:alert('" + JsResource.encode(getContentBundle().getString("content.common.nocdrom")) + "');";
      }
      else
      {
        strOfflinePath = "file://" + strOfflineDrive + contentItem.getOfflinePath();
      }
      
      String strAttachedFiles = getContentBundle().getString("content.common.offlinecontent");
      sbOut.append("<ul class=\"attachments clearfix\"><li class=\"label\">" + strAttachedFiles + "</li>");
      sbOut.append("<li><A HREF=\"" + strOfflinePath + "\">" + contentItem.getOfflineName() + "</A> ( " + getContentBundle().getString("content.common.offlinecontent") + " )</li>");
      sbOut.append("</ul>");
    }

    return sbOut.toString();
  }

  /**
   * Render the content either body and attached files replacing the replaceables and handling the offline content.
   * 
   * @param request
   *          The current request
   * @param response
   *          The current response
   * @param ctx
   *          The course context
   * @param contentItem
   *          The content item to render
   * @return formatted body
   * @throws Exception
   */
  public static String renderContentBody(HttpServletRequest request, HttpServletResponse response, Context ctx, Content contentItem) throws Exception {

    StringBuilder sbOut = new StringBuilder();

    // Any exception is logged and swallowed, and the output of the steps that finished is still
    // returned. A failure in the body step therefore leaves only the offline and attachment
    // markup.
    try {
      // offline content
      sbOut.append(renderOfflineContent(request, ctx, contentItem));

      // attached files
      sbOut.append(renderAttachedContent(request, response, ctx, contentItem));

      // the file body content if any
      sbOut.append(renderMainDataBlock(request, response, ctx, contentItem, false));
    }
    catch (Exception e) {
      LogServiceFactory.getInstance().logError("renderContentBody: Error when rendering Content Body ", e);
    }

    return sbOut.toString();
  }

  /**
   * Renders individual content.
   * 
   * @param request
   *          thr http servlet request
   * @param response
   *          the http servlet response
   * @param content
   *          the content item
   * @param contentFile
   *          the content file to render
   * @return the string
   */
  public static String renderFileContentBody(HttpServletRequest request, HttpServletResponse response, Content content, ContentFile contentFile) throws Exception
  {
    StringBuilder html = new StringBuilder();

    String metadataInfo = renderAttachedContent(request, response, ContextManagerFactory.getInstance().getContext(), content);
    if (StringUtil.notEmpty(metadataInfo))
    {
      html.append("<div class=\"details\">").append(metadataInfo).append("</div>");
    }
    String fileName = contentFile.getLinkName();
    String srcUrl = ContentUtil.getContentFileUrl(request, content, contentFile);

    // Files the embed helper accepts are rendered inline and the method returns early; all other
    // files go into an iframe.
    if (ContentUtil.isValidContentForEmbed(fileName))
    {
      EmbeddedObject embObj = ContentUtil.getEmbedForFile(srcUrl, fileName);
      html.append(embObj.getHtml().toString());
      return html.toString();
    }
    // Android clients get the direct link, all others go through the download wrapper
    String userAgent = request.getHeader("User-Agent");
    // A missing User-Agent header is treated as non-Android, so the download wrapper is used.
    if (userAgent == null || !userAgent.contains("Android"))
    {
      srcUrl = "/webapps/blackboard/content/downloadWrapper.jsp?href=" + UrlUtil.encodeUrl(srcUrl);
    }

    html.append("<iframe src='").append(srcUrl).append("' id='cleanSlate' class='cleanSlate' onload='page.setIframeHeightAndWidth();' width='100%'>").append("</iframe>");

    return html.toString();
  }

  public static String renderContentToggleReviewedLink(Content content)
  {
    BbResourceBundle avlBundle = BundleManagerFactory.getInstance().getBundle("avlrule");
    Context ctx = ContextManagerFactory.getInstance().getContext();
    CourseMembership cm = ctx.getCourseMembership();

    StringBuilder bodyContents = new StringBuilder();

    // Nothing is rendered unless the item is reviewable, the user has a course membership and
    // review status is enabled. A recorded reviewed date offers markUnreviewed, otherwise
    // markReviewed.
    if (content.getIsReviewable() && cm != null)
    {
      String reviewStatusApplication = CourseNavigationApplicationType.REVIEW_STATUS.getApplicationString();
      boolean bReviewStatusEnabled = NavigationApplicationUtil.isCourseAppEnabled(reviewStatusApplication, ctx.getCourse().getId());
      if (bReviewStatusEnabled)
      {
        String contentIdStr = content.getId().getExternalString();

        if (content.getContentStatus() != null && content.getContentStatus().getReviewedDate() != null)
        {
          String reviewed = avlBundle.getString("reviewstatus.status.reviewed");
          bodyContents.append("<a href=\"javascript:markUnreviewed('" + contentIdStr + "')\" class=\"button-5\"><img border=\"0\" src=\""
              + CdnUtil.getCdnURL("/images/ci/icons/reviewed_li.gif") + "\" alt=\"\" /> " + reviewed + "</a>");
        }
        else
        {
          String needsReview = avlBundle.getString("reviewstatus.status.markreviewed");
          bodyContents.append("<a href=\"javascript:markReviewed('" + contentIdStr + "')\" class=\"button-5\"><img border=\"0\" src=\""
              + CdnUtil.getCdnURL("/images/ci/icons/needsreview_li.gif") + "\" alt=\"\" /> " + needsReview + "</a>");
        }
      }
    }

    return bodyContents.toString();
  }

  /**
   * Gets the context menu items for a piece of content.
   * @param request                          HttpServletRequest - the HttpServletRequest used to retrive the current user's peronal details,
   *                                               e.g. preferred language
   * @param content                          Content - the Content item to build the custom context menu for.
   * @param strCourseId                 String - the id of the current course
   * @param isTabContent                boolean - boolean specifying whether the current content is tab content
   * @param strArea                          String - the current area (will be empty if isTabContent == false)
   * @param strTabId                    String - the current tab id (will be empty if isTabContent == false)
   * @param renderEditHtmlOption    boolean - set this true to render contextual menu item 'Edit HTML"
   * @param designer    boolean - set this true if the menu is to be rendered by item designer
   * @param xythosIdForSingleContentAttachment String - contains the Xythos ID if the content has a single attachment
   * @param renderAllyMenuItems         boolean - set this to true true if ally menu items are required
   * @return List<ContextMenuItem> - the list of ContextMenuItem objects for the given content
   * @throws Exception
   */
  public static List<ContextMenuItem> getContextMenuItems(HttpServletRequest request, Content content, String strCourseId, boolean isTabContent, String strArea, String strTabId,
                                                          boolean renderEditHtmlOption, boolean designer, String xythosIdForSingleContentAttachment, boolean renderAllyMenuItems) throws Exception {
    BbResourceBundle csCommonBundle = BundleManagerFactory.getInstance().getBundle("cs_content");
    List<ContextMenuItem> contextMenuItems = new ArrayList<ContextMenuItem>();

    // Everything except the extension items at the end is built only for the designer.
    if (designer)
    {
      BbResourceBundle commonBundle = BundleManagerFactory.getInstance().getBundle("common");
      BbResourceBundle assessmentBundle = BundleManagerFactory.getInstance().getBundle("assessment");
      BbResourceBundle gradingBundle = BundleManagerFactory.getInstance().getBundle("gradebook2");
      ContentHandlerWrapper contentHandlerWrapper = ContentHandlerWrapper.getDefaultInstance();
      boolean canCopy = true;
      boolean canRemove = true;
      boolean canModify = true;
      boolean forceRemove = false;

      ContentHandler ch = contentHandlerWrapper.getContentHandler(content);

      // A missing handler still lets the item be removed through forceRemove. Proxy tool states
      // below narrow permissions further.
      if (ch == null)
      {
        // Specifically note the that the plugin is missing. The user must be able to remove the
        // content item, but cannot copy or update the item.
        canCopy = false;
        canModify = false;
        canRemove = false;
        forceRemove = true;
      }
      else
      {
        String ptState = ProxyToolUtil.getInstance().getProxyToolState(ch);
        if (ptState != null)
        {
          // State names are compared ignoring case. A null or unknown state keeps the defaults.
          if (ptState.equalsIgnoreCase("unavailable"))
          {
            // The proxy tool is unavailable. The user can still remove the
            // content item, but cannot copy or update it.
            canCopy = false;
            canModify = false;
          }
          else if (ptState.equalsIgnoreCase("inactive"))
          {
            // The proxy tool is inactive. The user cannot copy, remove
            // nor update the item.
            canCopy = false;
            canModify = false;
            canRemove = false;
          }
          else if (ptState.equalsIgnoreCase("doesnotexists"))
          {
            // Specifically note the that the plugin is missing. The user must be able to remove the
            // content item, but cannot copy or update the item.
            canCopy = false;
            canModify = false;
            canRemove = false;
            forceRemove = true;
          }
        }
      }

      // The delete entitlement is enforced only for non-tab content, and it also cancels
      // forceRemove.
      if (!isTabContent)
      {
        if (!CourseEntitlement.DELETE_COURSE_CONTENT.isEntitled())
        {
          canRemove = false;
          forceRemove = false;
        }
      }
      if (!CourseEntitlement.COPY_COURSE_CONTENT.isEntitled())
      {
        canCopy = false;
      }
      String contentIdStr = content.getId().getExternalString();

      // Append the area and tabid parameters for tab content.
      String strHrefTabParams = "";
      if (isTabContent)
      {
        strHrefTabParams = "&area=" + URLUTF8Encoder.encode(strArea) + "&tab_id=" + URLUTF8Encoder.encode(strTabId);
      }

      // Only offer the edit menu items when the content can be modified.
      if (canModify)
      {
        // handler is non-null here, because canModify is false whenever the first lookup returned
        // null.
        ContentHandler handler = contentHandlerWrapper.getContentHandler(content);
        String handlerType = handler.getHandle();
        if (handlerType.equals(ContentHandlerInfo.Test.getHandle()) || handlerType.equals(ContentHandlerInfo.Survey.getHandle()))
        {
          String strTitleModify = null;
          String strTitleModifyOptions = null;

          if (handlerType.equals(ContentHandlerInfo.Test.getHandle()))
          {
            strTitleModify = assessmentBundle.getString("caret.label_modify.test");
            strTitleModifyOptions = assessmentBundle.getString("caret.label_options.test");
          }
          else if (handlerType.equals(ContentHandlerInfo.Survey.getHandle()))
          {
            strTitleModify = assessmentBundle.getString("caret.label_modify.survey");
            strTitleModifyOptions = assessmentBundle.getString("caret.label_options.survey");
          }

          if (CourseEntitlement.MODIFY_ASSESSMENT.isEntitled())
          {
            ContextMenuItem modifyTest = new ContextMenuItem();
            modifyTest.setTitle(strTitleModify);
            modifyTest.setUrl(contentHandlerWrapper.getModifyUrl(content) + strHrefTabParams + "&method=modifyAssessment");
            modifyTest.setId("edit_assessment");
            contextMenuItems.add(modifyTest);

          }
          if (CourseEntitlement.DEPLOY_ASSESSMENT.isEntitled())
          {
            ContextMenuItem modifyOption = new ContextMenuItem();
            modifyOption.setTitle(strTitleModifyOptions);
            modifyOption.setId("edit_options");
            modifyOption.setUrl(contentHandlerWrapper.getModifyUrl(content) + strHrefTabParams + "&method=modifyOptions");
            contextMenuItems.add(modifyOption);
          }

          if (handlerType.equals(ContentHandlerInfo.Test.getHandle()))
          {
            if (GradebookEntitlement.ModifyGradebook.isEntitled())
            {
              ItemAnalysisService iaService = ItemAnalysisServiceFactory.getInstance();

              if (iaService.isAvailable())
              {
                ContextMenuItem item = (ContextMenuItem) iaService.getContextMenuItem();
                if (item != null)
                {
                  // The resolver replaces the @X@ token for this item before the URL is used.
                  item.setUrl(Resolver.getDefaultResolver(content).resolve(item.getUrl() + "&content_id=@X@content.pk_string@X@"));
                  contextMenuItems.add(item);
                }
              }
            }
          }

        }
        else
        {
          if (handlerType.equals("resource/x-bb-wiki") && SecurityUtil.userHasEntitlement("course.wiki.CREATE"))
          {
            ContextMenuItem editWikiProperties = new ContextMenuItem();
            editWikiProperties.setTitle(commonBundle.getString("action.edit.properties"));
            editWikiProperties.setUrl(contentHandlerWrapper.getModifyUrl(content) + strHrefTabParams + "&method=editProperties");
            editWikiProperties.setId("edit_options");
            contextMenuItems.add(editWikiProperties);
          }

          // Tab content gets Modify without the MODIFY_COURSE_CONTENT entitlement.
          if (isTabContent || CourseEntitlement.MODIFY_COURSE_CONTENT.isEntitled())
          {
            String url = contentHandlerWrapper.getModifyUrl(content) + strHrefTabParams;

            Id pluginId = handler.getPlugInId();
            if (pluginId != null && pluginId.isSet())
            {
              PlugIn plugin = PlugInManagerFactory.getInstance().getPlugIn(pluginId);
              // The plug-in for the id must exist. Legacy UI plug-ins open their modify page
              // inside the content wrapper.
              if (plugin.isLegacyUi())
              {
                String wrappedUrl = "/webapps/blackboard/content/contentWrapper.jsp?content_id=" + content.getId().getExternalString() + "&course_id=" + strCourseId
                    + "&navItem=content";

                wrappedUrl = wrappedUrl + "&href=" + URLUTF8Encoder.encode(url, URLUTF8Encoder.Option.ALTERNATE_SPACE);
                url = wrappedUrl;
              }
            }
            
            ContextMenuItem modifyItem = new ContextMenuItem();
            modifyItem.setTitle(commonBundle.getString("action.modify"));
            modifyItem.setUrl(url);
            modifyItem.setId("edit");
            contextMenuItems.add(modifyItem);
          }
        }


        if (CourseEntitlement.MODIFY_COURSE_CONTENT_AVAILABILITY.isEntitled())
        {
          // The menu text names the opposite of the current state.
          String menuTextKey = (content.getIsAvailable() ? "action.unavailable" : "action.available");
          String url = contentHandlerWrapper.getAvailabilityUpdateUrl(content);
          // The @hrefTabParams@ placeholder gets the tab parameters, or is removed when they are
          // empty.
          url = url.replaceAll("@hrefTabParams@", strHrefTabParams);

          ContextMenuItem toggleAvailability = new ContextMenuItem();
          toggleAvailability.setTitle(commonBundle.getString(menuTextKey));
          toggleAvailability.setUrl(url);
          toggleAvailability.setId("availability_toggle");
          contextMenuItems.add(toggleAvailability);
        }

        Id gradebookItemId = content.getGradebookItemId();

        if (null != gradebookItemId)
        {
          if (GradebookEntitlement.ModifyGradebookItemDueDate.isEntitled())
          {
            String strTitleModifyDueDate = gradingBundle.getString("gradingOptions.modifyDueDate");
            ContextMenuItem modifyGradebookItemDueDate = new ContextMenuItem();
            modifyGradebookItemDueDate.setTitle(strTitleModifyDueDate);
            modifyGradebookItemDueDate.setId("edit_duedate");
            modifyGradebookItemDueDate.setUrl("/webapps/gradebook/do/instructor/modifyItemDueDate?course_id=" + strCourseId + "&id=" + gradebookItemId.toExternalString()
                + "&returnUrl=" + URLUTF8Encoder.encode(RequestUtil.createReturnURI(request)));
            contextMenuItems.add(modifyGradebookItemDueDate);
          }
        }

        if (renderEditHtmlOption && handlerType.equals(ContentHandlerInfo.ContentFile.getHandle()))
        {
          List<ContentFile> contentFiles = ContentFileDbLoader.Default.getInstance().loadByContentId(content.getId(), null, true, false);
          // Only the first attached file decides editability. The title is placed inside
          // single-quoted JavaScript.
          if (contentFiles.size() > 0 && ContentSystemServiceExFactory.getInstance().getSecurityManagerEx().isContentFileEditable(request, content, contentFiles.get(0)))
          {
            ContextMenuItem modifyItem = new ContextMenuItem();
            String href = "/webapps/blackboard/execute/content/file?cmd=editHtml&mode=designer&content_id=" + contentIdStr + "&course_id=" + strCourseId + "&isLightbox=true";
            String title = csCommonBundle.getString("content.edit.tool.name");
            modifyItem.setTitle(title);
            modifyItem.setUrl("#");
            modifyItem.setId("edit_html");
            modifyItem.setOnClick("page.openLightbox(this,'" + title + "','" + href + "');return false;");

            contextMenuItems.add(modifyItem);
          }
        }
      }

      // Copy and move are never offered for tab content. Move depends only on canCopy, not on the
      // handler's canCopy.
      if (! isTabContent && canCopy)
      {
        if (contentHandlerWrapper.canCopy(content))
        {
          ContextMenuItem copyItem = new ContextMenuItem();
          copyItem.setTitle(commonBundle.getString("action.copy"));
          copyItem.setId("copy");
          // bIsTabContent is always "false" here.
          copyItem.setUrl("/webapps/blackboard/content/copyItem.jsp?course_id=" + strCourseId + "&content_id=" + contentIdStr + "&bIsTabContent=" + String.valueOf(isTabContent));
          contextMenuItems.add(copyItem);
        }

        ContextMenuItem moveItem = new ContextMenuItem();
        moveItem.setTitle(commonBundle.getString("action.move"));
        moveItem.setId("move");
        moveItem.setUrl("/webapps/blackboard/content/copyItem.jsp?course_id=" + strCourseId + "&content_id=" + contentIdStr + "&bIsTabContent=" + String.valueOf(isTabContent)
            + "&bIsMove=" + "true");
        contextMenuItems.add(moveItem);
      }

      if (canRemove || forceRemove)
      {
        String removeUrl = contentHandlerWrapper.getRemoveUrl(content);

        // A handler with no remove URL yields no item, even with forceRemove.
        if (removeUrl != null)
        {
          ContextMenuItem removeItem = new ContextMenuItem();
          removeItem.setTitle(commonBundle.getString("action.remove"));
          
          removeUrl = removeUrl.replaceAll("@hrefTabParams@", strHrefTabParams);
          removeItem.setUrl(removeUrl);
          removeItem.setId("remove");
          contextMenuItems.add(removeItem);
        }
      }

      // add in optional menu items (e.g. align to standards from the goal tool artifact)
      ContentListTag.DisplayMode displayMode = getDisplayMode();
      if(displayMode == ContentListTag.DisplayMode.text || displayMode == ContentListTag.DisplayMode.iconAndText) {
        Map<String,Object> attributeMap = new HashMap<String,Object>();
        attributeMap.put("contentID", content.getId());
        attributeMap.put("contentMenuItemList", contextMenuItems);
        attributeMap.put("strCourseId", strCourseId);
        // The adaptor receives the menu list object itself, not a copy.
        IExternalTagAdaptor adaptor = IExternalTagAdaptor.Factory.getInstance("blackboard.plugin.goal.tag.AlignmentContextMenuItemExternalTagAdaptor");
        adaptor.setAttributeMap(attributeMap);
        adaptor.render();
      }
    }
    
    // Extension items are added regardless of designer, only with the flag and a non-empty id, and
    // always last.
    if (renderAllyMenuItems && StringUtil.notEmpty(xythosIdForSingleContentAttachment)) {
      Collection<AxContextMenu> menuExtensions = AxContextMenu.Factory.getInstances();

      for (AxContextMenu extension : menuExtensions)
        for (ContextMenuItem menuItem : extension.getMenuItems(xythosIdForSingleContentAttachment))
          contextMenuItems.add(menuItem);
    }

    return contextMenuItems;
  }
  
  public static ContentListTag.DisplayMode getDisplayMode() throws Exception {
    // Any value other than icon-only or text-only maps to icon-and-text. The view mode must be
    // non-null.
    String contentViewMode = DisplayModeUtil.getCurrentContentViewMode();
    if (contentViewMode.equals(Content.ContentView.ICON_ONLY.toFieldName()))
    {
      return ContentListTag.DisplayMode.icon;
    }
    else if (contentViewMode.equals(Content.ContentView.TEXT_ONLY.toFieldName()))
    {
      return ContentListTag.DisplayMode.text;
    }
    else {
      return ContentListTag.DisplayMode.iconAndText;
    }
  }
    
  /**
   * Renders a custom context menu for a piece of content.
   * @param request                                               HttpServlerequest - The HttpServletRequest used to retrive the current
   *                                                              user's personal details,
   *                                                              e.g. preferred language
   * @param content                                       Content - The Content item to build the custom context menu for.
   * @param strCourseId                                   String - the id of the current course
   * @param isTabContent                                  boolean - boolean specifying whether the current content is tab content
   * @param strArea                                       String - the current area (will be empty if isTabContent == false)
   * @param strTabId                                      String - the current tab id (will be empty if isTabContent == false)
   * @param designer    boolean - set this true if the menu is to be rendered by item designer
   * @param xythosIdForSingleContentAttachment            String - contains the Xythos ID if the content has a single attachment
   * @param renderAllyMenuItems                           boolean - set this to true true if ally menu items are required
   * @return String - the HTML for the custom context menu.
   * @throws Exception
   */
  public static String renderContentContextMenu(HttpServletRequest request,
                                                Content content,
                                                String strCourseId,
                                                boolean isTabContent,
                                                String strArea,
                                                String strTabId,
                                                boolean designer,
                                                String xythosIdForSingleContentAttachment,
                                                boolean renderAllyMenuItems) throws Exception
  {
    List<ContextMenuItem> contextMenuItems = getContextMenuItems(request, content, strCourseId, isTabContent, strArea, strTabId, true, designer, xythosIdForSingleContentAttachment, renderAllyMenuItems);
    // Returns null, not "", when there are no items. renderEditHtmlOption is always true from
    // here.
    if (CollectionUtils.isEmpty(contextMenuItems)) return null;

    String contentIdStr = content.getId().getExternalString();

    String menuItemOrder = ContextMenuOrderUtil.getInstance().getOrder("webapps.blackboard.content.list.menu");
    String contentItemContextParams = "course_id=" + strCourseId + "&content_id=" + contentIdStr + "&bIsTabContent=" + String.valueOf(isTabContent);

    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("ng_tags");
    String menuLinkTitle = bundle.getString("contextmenu.named.item.alt", content.getTitle());
    ContextMenuRenderer menuRenderer = ContextMenuRendererFactory
        .getContextMenuRenderer(ContextMenuRendererFactory.Type.DEFAULT_CONTEXT_MENU,
            contextMenuItems, menuLinkTitle, "/webapps/blackboard/execute/courseInfoBasedContextMenuGenerator", null, contentItemContextParams,
            menuItemOrder, false);
    
    return menuRenderer.render();
  }
  
  /*
   * Sets the request attributes flagging which content view mode the given value stands for.
   */
  public static void setViewModeOnEditPage(String strViewMode, HttpServletRequest request) {
    
        boolean bIconOnly = false;
        boolean bTextOnly = false;
        boolean bIconTextOnly = false;
        
        // Field names and the one-letter codes are both accepted. An unmatched value sets all
        // three attributes false. strViewMode must be non-null.
        if ((strViewMode.equals(Content.ContentView.ICON_ONLY.toFieldName())) || (strViewMode.equals("I"))) {
          bIconOnly = true;
        } else if ((strViewMode.equals(Content.ContentView.TEXT_ONLY.toFieldName())) || (strViewMode.equals("T"))) {
          bTextOnly = true;
        } else if ((strViewMode.equals(Content.ContentView.TEXT_ICON_ONLY.toFieldName())) || (strViewMode.equals("X"))) {
          bIconTextOnly = true;
        }
        request.setAttribute("bIconOnly", bIconOnly);
        request.setAttribute("bTextOnly", bTextOnly);
        request.setAttribute("bIconTextOnly", bIconTextOnly);
    }
  
  
  private static boolean getLinkDisplaysDirectly(Content linkContent) {
    // A URL target also needs a non-empty URL to be linked directly.
    if (linkContent != null && linkContent.getRenderType() == Content.RenderType.URL && !linkContent.getIsFolder()
            && !StringUtil.isEmpty(linkContent.getUrl())) {
      return true;
    } else {
      return false;
    }
  }

  private static Content getLinkContent(Content contentItem) {
    if (contentItem.getRenderType() == Content.RenderType.LINK && !contentItem.getIsFolder()) {
      // Any failure resolving the final target yields null, as for non-link items.
      try {
        CourseLinkHelper clh = new CourseLinkHelper(contentItem);
        return clh.getFinalTargetContentItem();
      } catch (Exception e) {
        return null;
      }
    } else {
      return null;
    }
  }
  
  private static BbResourceBundle getContentBundle() {
    return BundleManagerFactory.getInstance().getBundle("content");
  }
  
  /**
   * Wraps the htmlText with vtbegenerated class div. Result will be a html text that looks like this:</br>
   * <code>&ltdiv class="vtbegenerated $[extraClasses]"&gt[htmlText]&lt/div&gt</code>
   * 
   * @param htmlText  the string to wrap in a div
   * @param extraClasses  a space separated string of classes to append to the div
   * @return the original htmlText wrapped with the vtbegenerate div
   */
  public static String wrapWithVtbeGeneratedDiv(String htmlText,  String extraClasses)
  {

    // The check is case-insensitive and matches any class value starting with "vtbegenerated", so
    // a text starting with <div class="vtbegenerated foo"> is returned unchanged. Only the first
    // match is examined. Otherwise "x" with extraClasses "a b" becomes <div class="vtbegenerated a
    // b">x</div>.
    Matcher matcher = VTBE_GENERATED_DIV_PATTERN.matcher(htmlText);
    boolean leadingDivTagFound = false;
    if (matcher.find())
    {
      if (htmlText.indexOf(matcher.group(0)) == 0)
      {
        leadingDivTagFound = true;
      }
    }
    if (!leadingDivTagFound)
    {
      return "<div class=\"" + VTBE_GENERATED_CLASS + (StringUtil.notEmpty(extraClasses) ? " " + extraClasses : "") + "\">" + htmlText + "</div>";
    }
    return htmlText;
  }

  public static String stripVtbeGeneratedDiv(String htmlText)
  {

    StringBuffer output = new StringBuffer();
    Matcher matcher = VTBE_GENERATED_DIV_PATTERN.matcher(htmlText);

    boolean leadingDivTagStripped = false;

    // Any opening tag whose exact text first occurs at index 0 is removed. The trailing "</div>"
    // is dropped only if a tag was removed and the text ends with it, so <div
    // class="vtbegenerated">x</div> becomes "x".
    while (matcher.find())
    {
      if (htmlText.indexOf(matcher.group(0)) == 0)
      {
        matcher.appendReplacement(output, "");
        leadingDivTagStripped = true;
      }
    }
    matcher.appendTail(output);
    htmlText = output.toString();

    // Drop the closing tag of the stripped leading div.
    if (htmlText.endsWith("</div>") && leadingDivTagStripped)
    {
      htmlText = htmlText.substring(0, htmlText.lastIndexOf("</div>"));
    }

    return htmlText;
  }

  /**
   * @param htmlText the original text may contains embed tag(s)
   * @return the original text when no embed tag; the text with embed tag(s) replaced with Video or audio tag when embed tag(s) is found. 
   * One EMBED tag would be like: <EMBED height=50 width=600 type=video/quicktime controller=true autoplay=true src=\"somedocument.mov\"></EMBED> 
   * eg. <EMBED height=50 width=600 type=video/quicktime controller=true autoplay=true src="somedocument.mov"></EMBED>.
   *     <EMBED height=50 width=600 type=video/quicktime controller=true autoplay=true src="somedocument.mov"/>.
   */
  public static String replaceMultipleEmbedWithVideoOrAudioTag(String htmlText)
  {    
    // This first records which of the two embed shapes occur at all. With neither, the input
    // string itself is returned.
    List<Pattern> embed_ptn_list=new ArrayList<Pattern>();
    Pattern[] embed_format_ptn_list=new Pattern[]{PTN_EMBED_FORMAT1,PTN_EMBED_FORMAT2};
    for(Pattern formatPtn: embed_format_ptn_list){
      if(formatPtn.matcher(htmlText).find()){
        embed_ptn_list.add(formatPtn);
      }
    }
    if(embed_ptn_list.size()==0){
      return htmlText;
    }
    
    //===to replace embed tag(s) with single embed tag actual replacement is done in replaceSingleEmbedWithVideoOrAudioTag
    String replacementHtmlText=htmlText;    
    // Pairs (<embed ...></embed>) are handled before bare opening tags, so a pair is converted as
    // one unit together with its closing tag. Each matcher scans the text as it stood when the
    // matcher was created. String.replace rewrites every identical occurrence at once, so a later
    // hit on an already replaced duplicate changes nothing.
    for(Pattern embed_ptn:embed_ptn_list){
      Matcher mch_embed = embed_ptn.matcher(replacementHtmlText);//search pattern embed tag for different format
      while (mch_embed.find()) {
        String oldEmbedStr = mch_embed.group(0);       
        String newHtmlStr = replaceSingleEmbedWithVideoOrAudioTag(oldEmbedStr);
        replacementHtmlText = replacementHtmlText.replace(oldEmbedStr, newHtmlStr);
      }       
    }
    return replacementHtmlText;
    
  }
  
  /*
   * @param embedText The string holding one EMBED tag
   * @return                      "Normalized" html Code with EMBED Tag replaced by audio or video tag. The following attributes are handled: 
   *                                                  1). for audio tag: controls; autoplay; loop
   *                                                  2). for video tag: controls; autoplay; loop 
   */
  private static String replaceSingleEmbedWithVideoOrAudioTag(String embedText){  
    if(!PTN_EMBED.matcher(embedText).find()){//nothing to replace without an EMBED tag
      return embedText;
    } 
    
    String oldEmbedStr = embedText;
    // parse controller
    boolean isAudio = false;
    boolean isVideo = false;
    boolean isController = false;
    boolean isAutoplay = false;
    boolean isLoop = false;
    // Attributes are read only when their values are quoted; an unquoted value such as
    // type=video/quicktime leaves every flag false. A type containing "audio" gives an audio
    // element and one containing "video" a video element; audio wins if both appear. Any other
    // type keeps the embed tag name.
    Matcher mch_type = PTN_EMBED_TYPE.matcher(oldEmbedStr);
    if(mch_type.find()){
      isAudio = mch_type.group(1).contains("audio");
      isVideo = mch_type.group(1).contains("video");
    }      
    Matcher mch_controller = PTN_EMBED_CONTROLLER.matcher(oldEmbedStr);
    if(mch_controller.find()){
      isController  = mch_controller.group(1).equalsIgnoreCase("true");                
    }       
    Matcher mch_autoplay = PTN_EMBED_AUTOPLAY.matcher(oldEmbedStr);
    if(mch_autoplay.find()){
      isAutoplay = mch_autoplay.group(1).equalsIgnoreCase("true");
    }  
    Matcher mch_loop = PTN_EMBED_LOOP.matcher(oldEmbedStr);
    if(mch_loop.find()){
      isLoop = mch_loop.group(1).equalsIgnoreCase("true");
    }
    ///end parse old EMBED tag
          
    String newHtmlStr = oldEmbedStr;
    //normalized old <EMBED> with <audio> or <video>
    if (isAudio || isVideo) {
      // turn a self-closing tag into an opening tag
      newHtmlStr = StringUtil.replace(newHtmlStr, "/>", ">"); //The end tag must also be swapped
      
      // change first part of <EMBED> to <audio> or <video>
      //?i make the searching case-insensitive
      if (isAudio) {
        // Every "embed" in the fragment, in any case, becomes "audio", which renames both the
        // opening tag and any closing </embed>. A missing end tag is appended, so a bare or
        // self-closing embed becomes a full element. Example: <embed type="audio/mpeg"
        // src="a.mp3"/> becomes <audio type="audio/mpeg" src="a.mp3"></audio>.
        newHtmlStr = newHtmlStr.replaceAll("(?i)EMBED", "audio");
        if (!newHtmlStr.contains(AUDIO_END_TAG)) {
          newHtmlStr += AUDIO_END_TAG;
        }
      } else {
        newHtmlStr = newHtmlStr.replaceAll("(?i)EMBED", "video");
        if (!newHtmlStr.contains(VIDEO_END_TAG)) {
          newHtmlStr += VIDEO_END_TAG;
        }
      }
    }

    // add or remove the appropriate attributes to replaced EMBED to <audio> or <video>
    if (!isController) {
      // These attribute edits run even when the tag stayed an embed, so controller="false" is
      // removed from a non-media embed too and the text changes. controller="true" becomes the
      // bare controls attribute. autoplay and loop stay as written when true and are removed
      // otherwise.
      newHtmlStr = newHtmlStr.replaceAll("(?i)controller=[\"|'](.+?)[\"|']", "");
    } else {
      newHtmlStr = newHtmlStr.replaceAll("(?i)controller=[\"|'](.+?)[\"|']", " controls ");
    }

    if (!isAutoplay) {
      newHtmlStr = newHtmlStr.replaceAll("(?i)autoplay=[\"|'](.+?)[\"|']", "");
    }

    if (!isLoop) {
      newHtmlStr = newHtmlStr.replaceAll("(?i)loop=[\"|'](.+?)[\"|']", "");
    }

    //final formatted code
    return newHtmlStr;
  }

  
  /**
   * @param tocList a list of <code>CourseToc</code> object
   * @return a list of string identifications of CourseToc object
   */
  public static List<String> getTocIdList(List<CourseToc> tocList){
    List<String> tocIdList = new ArrayList<String>();   
    // A null list gives an empty result. Only content, content-item and module targets are kept.
    if(null!=tocList){
      for(CourseToc toc: tocList){
        if(toc.getTargetType() == CourseToc.Target.CONTENT || toc.getTargetType() == CourseToc.Target.CONTENT_ITEM || toc.getTargetType() == CourseToc.Target.MODULE){
          tocIdList.add(toc.getId().toExternalString());
        }
      }
    }
    return   tocIdList;
  }

  /**
   * CS's NavigationManager provides: parseWebDavVTBETextList(textList);
   * @param vtbeText
   * @return Set<String>
   */
  public static Set<String> parseWebDavVTBETextList(String vtbeText)
  {
    return ContentSystemServiceExFactory.getInstance().getNavigationManager().parseWebDavVTBETextList(vtbeText);
  }
  
}
