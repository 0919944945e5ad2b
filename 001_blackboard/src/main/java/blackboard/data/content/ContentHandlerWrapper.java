package blackboard.data.content;

import blackboard.data.course.Course;
import blackboard.data.course.Group;
import blackboard.data.navigation.CourseToolSettings;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.navigation.ToolSettingsManager;
import blackboard.persist.navigation.ToolSettingsManagerFactory;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.JsResource;
import blackboard.platform.plugin.ContentHandler;
import blackboard.platform.plugin.ContentHandlerType;
import blackboard.platform.plugin.PlugInManager;
import blackboard.platform.plugin.PlugInManagerFactory;
import blackboard.platform.plugin.impl.ContentHandlerTypeDAO;
import blackboard.util.CdnUtil;
import blackboard.util.ImageUrlUtil;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;
import blackboard.util.resolver.ContentResolver;
import blackboard.util.resolver.CourseResolver;
import blackboard.util.resolver.GroupResolver;
import blackboard.util.resolver.Resolver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * This class can be used to execute functionality provided by the
 * {@link ContentHandler} registered with a course 
 */
@PublicAPI
public final class ContentHandlerWrapper
{

  /**
   * The context attribute key under which getDefaultInstance caches one wrapper per context.
   */
  private static final String CONTENT_HANDLER_WRAPPER_ON_CONTEXT = "blackboard.data.content.ContentHandlerWrapper:Default";
  private final Course _course;
  private final Group _courseGroup;

  private ContentHandlerWrapper(Course crs, Group grp)
  {
    _course = crs;
    _courseGroup = grp;
  }

  /**
   * Call to obtain an instance of ContentHandlerWrapper
   * @param crs
   * @param grp
   * @return a ContentHandlerWrapper object
   */
  public static ContentHandlerWrapper getInstance(Course crs, Group grp)
  {
    return new ContentHandlerWrapper(crs, grp);
  }
  
  /**
   * Retrieve the ContentHandlerWrapper based on the context
   * @return default instance for the current course/group
   */
  public static ContentHandlerWrapper getDefaultInstance()
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    // The first call in a context builds the wrapper from the context's course and group and
    // stores it. Later calls in the same context reuse it, even if the context's course has
    // changed since.
    ContentHandlerWrapper chw = (ContentHandlerWrapper) ctx.getAttribute(CONTENT_HANDLER_WRAPPER_ON_CONTEXT);
    if (null == chw)
    {
      chw = new ContentHandlerWrapper(ctx.getCourse(), ctx.getGroup());
      ctx.setAttribute(CONTENT_HANDLER_WRAPPER_ON_CONTEXT, chw);
    }
    return chw;
  }

  /**
   * Get the list of available content handlers for this course
   * @return a List of ContentHandler objects for this course
   */
  public List<ContentHandler> getAvailableContentHandlers()
  {
    List<ContentHandler> handlers = new ArrayList<ContentHandler>();
    try {
      List<Id> ids = new ArrayList<Id>();

      ToolSettingsManager tsm = ToolSettingsManagerFactory.getInstance();
      // Each handler's id is collected in the same pass so that all their types load in one query
      // instead of one query per handler.
      List<CourseToolSettings> settings = tsm.loadAllCourseToolSettings(_course.getId(), CourseToolSettings.CourseToolType.ContentHandler, true);
      for (CourseToolSettings setting : settings)
      {
        handlers.add(setting.getContentHandler());
        ids.add(setting.getContentHandler().getId());
      }

      Map<Id, List<ContentHandlerType>> typeMap = new ContentHandlerTypeDAO().loadByContentHandlerIds(ids);
      for (ContentHandler ch : handlers)
      {
        // A handler with no entry in the map gets null from typeMap.get, so its types are set to
        // null, not to an empty list.
        ch.setTypes(typeMap.get(ch.getId()));
      }
    }
    catch (PersistenceException pe)
    {
      // The persistence failure is rethrown unchecked, so callers never get a partial list.
      throw new RuntimeException(pe);
    }
    return handlers;
  }

  /**
   * @return handler name
   * @param ch
   */
  public String getName(ContentHandler ch)
  {
    String url = ch.getName();
    return resolveWithCourseGroup(url);
  }

  /**
   * Returns the create url with resolved tokens 
   * @param ch the <code>ContentHandler</code> object
   * @param parent the parent content where this content should be created
   * @return create url
   */
  public String getCreateUrl(ContentHandler ch, Content parent)
  {
    String url = ch.getHttpActionCreate();
    return resolveWithContent(url, parent);
  }

  /**
   * Returns the icon toolbar url, suitable for a contentHandler 
   * @param ch 
   * @return a url for the content handler's icon toolbar
   */
  public String getIconToolbarUrl(ContentHandler ch)
  {
    // A null icon name throws NullPointerException on the next line.
    String url = ch.getIconToolbar();
    // absolute paths are resolved; plain names come from the action bar image folder
    if (url.startsWith("/")) {
      return CdnUtil.getCdnURL(resolveWithCourseGroup(url));
    }
    
    return CdnUtil.getCdnURL("/images/ci/actionbar/") + url;
  }

  /**
   * @return a gif select for the icon of the <code>ContentHandler</code> url
   * @param cnt
   */
  public String getIconListUrl(Content cnt)
  {
    String strContentHandler = cnt.getContentHandler();
    String url = null;
    // strContentHandler must not be null, because equals is called on it.
    if(strContentHandler.equals("resource/x-bb-courselink")
        || strContentHandler.equals("resource/x-bb-toollink"))
    {
      // use the target icon for content links and tool links
      url = resolveWithContent(cnt.getLinkTargetIconUrl(), cnt);
    }
    if(null == url)
    {
      ContentHandler ch = getContentHandler(strContentHandler);
      if(ch == null)
      {
        url = "document_non.gif";
      }
      else
      {
        url = resolveWithContent(ch.getIconList(), cnt);
      }
    }
    // A handler that resolves to an empty icon falls back to the "on" icon. That name can still be
    // switched to its "_non" form below.
    if (url == null || url.equals(""))
      url = "document_on.gif";
    // deactivate the icon if content is not available 
    Calendar now = Calendar.getInstance();
    if(!cnt.getIsAvailable() 
        || (cnt.getStartDate() != null && cnt.getStartDate().after(now)) 
        || (cnt.getEndDate() != null && cnt.getEndDate().before(now)))
    {
      // This relies on icon names having an "_on" part. For example "document_on.gif" becomes
      // "document_non.gif"; a name without "_on" stays the same.
      url = StringUtil.replace(url, "_on", "_non");
    } 
    // if the icon is not fully qualified, then use the course icon set stub 
    if (!url.startsWith("/") && !url.startsWith("http://") && !url.startsWith("https://")) {
      String iconStub = ImageUrlUtil.getIconSetStub(_course.getServiceLevelType());
      url = iconStub + ImageUrlUtil.convertIconSetImageNameToSvgIfNeeded(url);
    }
    return url;
  }

  /**
   * @return url for modify action
   * @param cnt
   */
  public String getModifyUrl(Content cnt)
  {
    ContentHandler ch = getContentHandler(cnt.getContentHandler());
    String url = "";
    if(ch == null)
    {
      // With no registered handler, the link points to the plug-in types admin page for the
      // unknown handler name.
      url = "/webapps/blackboard/admin/plugin_types.jsp?content-handler=" + cnt.getContentHandler();
    }
    else
    {
      url = ch.getHttpActionModify();
      url = resolveWithContent(url, cnt);
    }
    return url;
  }

  /**
   * @return true if the object can be copied
   * @param cnt
   */
  public boolean canCopy(Content cnt)
  {
    ContentHandler ch = getContentHandler(cnt.getContentHandler());
    return ch != null ? ch.canCopy() : false;
  }
  
  /**
   * Utility method to generate a view URL for a content item
   * @param content the Content object for which the URL will be generated.
   * @param user the user object where the Id will be used to provide "user_id" request parameter specifying the user context when observers/advisors are involved.
   * @return a view URL for a Content item or folder
   */
  public String getContentViewUrl(Content content, User user)
  {
    if (content.getIsFolder())
    {
      return getFolderViewUrl(content, user.getId());
    }
    else
    {
      return getContentItemViewUrl(content, user.getId());
    }
  }
  
  /**
   * Utility method to generate a view URL for a content item based on the current user context
   * @param content the Content object for which the URL will be generated.
   * @return a view URL for a Content item or folder
   */
  public String getContentViewUrl(Content content)
  {
    if (content.getIsFolder())
    {
      return getFolderViewUrl(content, null);
    }
    else
    {
      return getContentItemViewUrl(content, null);
    }
  }
  
  private String getFolderViewUrl(Content content, Id userId) 
  {
    return getContentViewUrl(content.getCourseId(), content.getId(), null, userId);
  }

  private String getContentItemViewUrl(Content content,Id userId)
  {
    Id contentId = content.getId();
    Id parentId = content.getParentId();
    Id targetContentId = parentId;
    // An item is shown in its parent folder's listing with an anchor on itself. A top-level item
    // with no parent lists itself instead.
    if (!content.getParentId().isSet())
      targetContentId = contentId;
    return getContentViewUrl(content.getCourseId(), targetContentId, contentId,userId);
  }
  
  private String getContentViewUrl(Id courseId, Id contentId, Id anchorId, Id userId)
  {
    StringBuilder urlBuf = new StringBuilder("/webapps/blackboard/content/listContent.jsp");
    Map<String, String> queryStringParams = new Hashtable<String, String>();
    queryStringParams.put("course_id", courseId.toExternalString());
    queryStringParams.put("content_id", contentId.toExternalString());
    if (userId != null)
    {
      queryStringParams.put("user_id", userId.toExternalString());
    }
    String queryString = UrlUtil.getQueryString(queryStringParams);
    // The separator is added only if getQueryString did not already start with one, so the URL
    // never gets "??".
    if (queryString.startsWith("?") == false)
      urlBuf.append("?");
    urlBuf.append(queryString);
    // The fragment is added only for a set anchor, so folder views (null anchor) get no "#".
    if (null != anchorId && anchorId.isSet())
    {
      urlBuf.append("#");
      urlBuf.append(anchorId.toExternalString());
    }
    return urlBuf.toString();
  }

  /**
   * @param cnt
   * @return a url for cpview action 
   */
  public String getCpViewUrl(Content cnt)
  {
    ContentHandler ch = getContentHandler(cnt.getContentHandler());
    if (ch == null)
      return null;
    String url = ch.getHttpActionCpView();
    if (StringUtil.isEmpty(url))
      return null;
    return resolveWithContent(url, cnt);
  }

  /**
   * @param cnt
   * @return a url for htmlview action 
   */
  public String getViewUrl(Content cnt)
  {
    ContentHandler ch = getContentHandler(cnt.getContentHandler());
    if (ch == null)
      return null;
    String url = ch.getHttpActionView();
    if (StringUtil.isEmpty(url))
      return null;
    return resolveWithContent(url, cnt);
  }

  /**
   * @param cnt
   * @return a url for removing the item
   */
  public String getRemoveUrl(Content cnt)
  {
    ContentHandler ch = getContentHandler(cnt.getContentHandler());
    String url = null;
    if(null != ch)
    {
      // only handlers without a plug-in supply their own remove action
      if(!ch.getPlugInId().isSet())
        url = ch.getHttpActionRemove();
    }
    if (StringUtil.isEmpty(url))
      url = "/webapps/blackboard/execute/content/removeItem?cmd=remove&content_id=@X@content.pk_string@X@&course_id=@X@course.pk_string@X@";

    url = resolveWithContent(url, cnt);
    // Any "%" is escaped to "%25" before HTML encoding. For example "50% off" becomes "50%25 off",
    // so the title is not read as a percent-escape when it is put into the javascript: URL.
    String jsTitle = JsResource.encodeHTML(cnt.getTitle().replace("%", "%25"));
    boolean isFolder = cnt.getIsFolder();
    
    // "@hrefTabParams@" is left in place for later token replacement and is not resolved here.
    return "javascript:submitContentItemRemovalForm('" + url + "@hrefTabParams@','" + jsTitle + "'," + isFolder + ")";
  }

  /**
   * Url for updating availability (visibility/deployment)
   * @param cnt
   * @return url for toggle action
   */
  public String getAvailabilityUpdateUrl(final Content cnt)
  {
    String url = "/webapps/blackboard/execute/content/toggleAvailability?cmd=toggle"
                  + "&content_id=@X@content.pk_string@X@&course_id=@X@course.pk_string@X@";
    url = resolveWithContent(url, cnt);

    String jsTitle = JsResource.encodeHTML(cnt.getTitle().replace("%", "%25"));

    return "javascript:submitContentItemForm('" + url + "@hrefTabParams@', '" + jsTitle + "')";
  }


  private String resolveWithContent(String strToResolve, Content cnt)
  {
    // A new resolver is built on every call, so the course, content and group components from one
    // call never carry over to the next.
    Resolver resolver = Resolver.getBaseResolver();
    resolver.registerResolverComponent(new CourseResolver(_course));
    resolver.registerResolverComponent(new ContentResolver(_course, cnt));
    resolver.registerResolverComponent(new GroupResolver(_courseGroup));
    return resolver.resolve(strToResolve);
  }

  private String resolveWithCourseGroup(String strToResolve)
  {
    Resolver resolver = Resolver.getBaseResolver();
    resolver.registerResolverComponent(new CourseResolver(_course));
    resolver.registerResolverComponent(new GroupResolver(_courseGroup));
    return resolver.resolve(strToResolve);
  }
  
  /**
   * Get ContentHandler object for the specified handle ID.
   */
  private ContentHandler getContentHandler(String handle)
  {
    PlugInManager pm = PlugInManagerFactory.getInstance();
    return pm.getContentHandler(handle);
  }
  
  /**
   * Get ContentHandler object for the specified content.
   */
  public ContentHandler getContentHandler(Content content)
  {
    return getContentHandler(content.getContentHandler());
  }

}
