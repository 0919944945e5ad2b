package blackboard.servlet.helper;

import blackboard.data.content.Aggregate;
import blackboard.data.content.Content;
import blackboard.data.content.ContentHandlerWrapper;
import blackboard.data.content.Lesson;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.navigation.NavigationItemControl;
import blackboard.data.navigation.Tab;
import blackboard.data.navigation.TabControl;
import blackboard.persist.Id;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.user.impl.ObserverUtil;
import blackboard.platform.branding.BrandingUtil;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.course.CourseEntitlement;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.navigation.tab.TabManagerFactory;
import blackboard.platform.plugin.PlugInUtil;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceFactory;
import blackboard.servlet.data.Breadcrumb;
import blackboard.util.EditModeUtil;
import blackboard.util.StringUtil;
import blackboard.util.URLUTF8Encoder;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * This helper class generates the list of {@link Breadcrumb}s for a page: an optional portal tab crumb, the course crumb,
 * the ancestors of a {@link NavigationItemControl} and the content hierarchy of the current content.
 * Call {@link #generateBreadcrumbs()} to get the list.
 */
public class BreadcrumbHelper
{

  /** The portal environment. */
  public static final String PORTAL = "portal";

  /** The course environment. */
  public static final String COURSE = "course";

  /** The quick edit environment. */
  public static final String QUICKEDIT = "quick";

  /** The control panel environment. */
  public static final String CTRL_PANEL = "ctrl_panel";

  /** The system admin environment. */
  public static final String SYS_ADMIN = "sys_admin";

  /**
   * The default environment, which is <code>COURSE</code>.
   */
  private static final String DEFAULT = "course";

  /**
   * The Quick edit mode.
   */
  public static final String QUICK_MODE = "quick";

  /**
   * The display mode value which resets the quick edit mode.
   */
  public static final String DISPLAY_MODE = "reset";

  // Private fields
  private static final String QUICK_PARAM = "mode";
  /**
   * Prefixed with '&' because it is appended to URLs that already carry a query string, e.g.
   * "&mode=quick" or "&mode=reset".
   */
  private static final String QUICK_PARAM_STUB = "&" + QUICK_PARAM + "=";
  /**
   * Session global key that keeps quick mode across requests until a non-quick 'mode' parameter
   * removes it.
   */
  private static final String SESSION_KEY = "content.edit.mode";

  private final NavigationItemControl _navItem;
  private String _environment;
  private final String _target;
  private final List<Breadcrumb> _breadcrumbs;
  private final boolean _suppressCourse;
  private final boolean _suppressContentHierarchy;
  private final BbSession _session;
  private final String _requestMode;
  private final String _serverName;
  private final String _showUrl;
  private final String _strTabId;
  private final String _strArea;

  private final Context _ctx;
  private Course _course;
  private boolean _isQuickMode;
  private boolean _isEditMode;
  private final boolean _isListContentView;
  private boolean _skipLastContentCrumb;

  /**
   * Instantiates a new breadcrumb helper, reading the session, mode, tab id, area, server name and show URL from the request.
   *
   * @param navItem the navigation item whose hierarchy should be used to generate breadcrumbs
   * @param environment the Blackboard page that the breadcrumb is being generated for
   * @param target the breadcrumb target (e.g. '_blank')
   * @param breadcrumbs an optional list of breadcrumbs. If this parameter is defined, the helper will skip generating breadcrumbs.
   * @param suppressCourse whether or not to suppress the course navigation item control
   * @param suppressContentHierarchy whether or not to suppress the content hierarchy crumbs
   * @param request the current HttpServletRequest
   * @see BreadcrumbHelper#BreadcrumbHelper(NavigationItemControl, String, String, List, boolean, boolean, BbSession, String, String, String, String, String)
   */
  public BreadcrumbHelper(NavigationItemControl navItem, String environment, String target, List<Breadcrumb> breadcrumbs, boolean suppressCourse, boolean suppressContentHierarchy, HttpServletRequest request)
  {
    // Delegates with skipLastContentCrumb set to false, so every content crumb in the path is
    // shown.
    this(navItem, environment, target, breadcrumbs, suppressCourse, suppressContentHierarchy, false, request);
  }

  /**
   * Instantiates a new breadcrumb helper, reading the session, mode, tab id, area, server name and show URL from the request.
   *
   * @param navItem the navigation item whose hierarchy should be used to generate breadcrumbs
   * @param environment the Blackboard page that the breadcrumb is being generated for
   * @param target the breadcrumb target (e.g. '_blank')
   * @param breadcrumbs an optional list of breadcrumbs. If a non-null value is passed the helper will not generate breadcrumbs.
   * @param suppressCourse whether or not to suppress the course navigation item control
   * @param suppressContentHierarchy whether or not to suppress the content hierarchy crumbs
   * @param skipLastContentCrumb whether or not to skip the last content crumb
   * @param request the current {@link HttpServletRequest}
   * @see BreadcrumbHelper#BreadcrumbHelper(NavigationItemControl, String, String, List, boolean, boolean, BbSession, String, String, String, String, String)
   */
  public BreadcrumbHelper(NavigationItemControl navItem, String environment, String target, List<Breadcrumb> breadcrumbs, boolean suppressCourse, boolean suppressContentHierarchy, boolean skipLastContentCrumb, HttpServletRequest request)
  {
    _navItem = navItem;
    _environment = environment;
    _target = target;
    _breadcrumbs = breadcrumbs;
    _suppressCourse = suppressCourse;
    _suppressContentHierarchy = suppressContentHierarchy;
    _ctx = ContextManagerFactory.getInstance().getContext();
    // True when the page itself is the content list ("content" or "cp_content"); non-folder items
    // then get no crumb of their own.
    _isListContentView = null != navItem &&
        ("content".equals(navItem.getHandle()) || "cp_content".equals(navItem.getHandle()));
    // Null-safe check against the handle so a null navItem simply means "not a list content view".
    _session = BbSessionManagerServiceFactory.getInstance().getSession(request);
    _requestMode = request.getParameter(QUICK_PARAM);
    _strTabId = request.getParameter("tab_id");
    _strArea = request.getParameter("area");
    _serverName = request.getServerName();
    _showUrl = (String) request.getAttribute("showUrl");
    _skipLastContentCrumb = skipLastContentCrumb;
  }

  /**
   * Instantiates a new breadcrumb helper from explicitly given request values.
   *
   * The caller is responsible for passing consistent values for the session, mode, tab id, area, server name and show URL.
   *
   * @param navItem the navigation item whose hierarchy should be used to generate breadcrumbs
   * @param environment the Blackboard page that the breadcrumb is being generated for
   * @param target the breadcrumb target (e.g. '_blank')
   * @param breadcrumbs an optional list of breadcrumbs. If a non-null value is passed the helper will not generate breadcrumbs.
   * @param suppressCourse whether or not to suppress the course navigation item control
   * @param suppressContentHierarchy whether or not to suppress the content hierarchy crumbs
   * @param session a session instance for setting the relevant parameter in the {@link BreadcrumbHelper}
   * @param requestMode current value of the 'mode' request parameter.
   * @param tabId current tab id
   * @param area current area
   * @param serverName the current server name
   * @param showUrl the show URL
   * @see BreadcrumbHelper#BreadcrumbHelper(NavigationItemControl, String, String, List, boolean, boolean, HttpServletRequest)
   */
  public BreadcrumbHelper(
      NavigationItemControl navItem, String environment, String target, List<Breadcrumb> breadcrumbs, boolean suppressCourse,
      boolean suppressContentHierarchy, BbSession session, String requestMode, String tabId, String area, String serverName, String showUrl)
  {
    // This constructor never sets _skipLastContentCrumb, so it keeps its default of false.
    _navItem = navItem;
    _environment = environment;
    _target = target;
    _breadcrumbs = breadcrumbs;
    _suppressCourse = suppressCourse;
    _suppressContentHierarchy = suppressContentHierarchy;
    _ctx = ContextManagerFactory.getInstance().getContext();
    _isListContentView = null != navItem &&
        ("content".equals(navItem.getHandle()) || "cp_content".equals(navItem.getHandle()));
    _session = session;
    _requestMode = requestMode;
    _strTabId = tabId;
    _strArea = area;
    _serverName = serverName;
    _showUrl = showUrl;
  }

  /**
   * Generate a list of {@link Breadcrumb}s
   *
   * @return A list of {@link Breadcrumb}s.
   */
  public List<Breadcrumb> generateBreadcrumbs()
  {
    try
    {
      // Order matters: the environment must be normalised before the crumbs compare against it,
      // and mode and course must be set before content URLs are built.
      checkAndSetEnvironment();
      setMode();
      setCourse();

      List<Breadcrumb> result = _breadcrumbs;

      // A caller-supplied list, even an empty one, is returned unchanged and nothing is generated.
      if (null == result)
      {
        result = getBreadcrumbs();
      }

      return result;
    }
    catch (Exception e)
    {
      // Checked exceptions from the steps above are wrapped so callers need not declare them.
      throw new RuntimeException("Error generating breadcrumbs", e);
    }
  }

  public boolean getIsQuickMode()
  {
    return _isQuickMode;
  }

  /**
   * Detects if the user is in Quick (add/edit) mode.
   * <p>
   * Quick mode is taken from the session flag; a non-empty 'mode' request parameter overrides it and sets or removes the
   * session flag accordingly. Also reads the current edit mode.
   */
  private void setMode()
  {
    try
    {
      // The session flag is read first so that quick mode survives requests that carry no 'mode'
      // parameter.
      final String sessionMode = _session.getGlobalKey(SESSION_KEY);

      if (QUICK_MODE.equals(sessionMode))
      {
        _isQuickMode = true;
      }

      // An empty or absent 'mode' parameter leaves the session state alone; any other value than
      // "quick" clears it.
      if (StringUtil.notEmpty(_requestMode))
      {
        if (QUICK_MODE.equals(_requestMode))
        {
          _isQuickMode = true;
          _session.setGlobalKey(SESSION_KEY, QUICK_MODE);
        }
        else
        {
          _isQuickMode = false;
          _session.removeGlobalKey(SESSION_KEY);
        }
      }
      // Edit mode is read after the quick mode logic; if an exception happens earlier, this line
      // is skipped and edit mode stays false.
      _isEditMode = EditModeUtil.getEditMode(CourseEntitlement.CONFIGURE_COURSE_AREAS.getEntitlementUid());
    }
    catch (Exception e)
    {
      // Failures are only logged, so breadcrumbs still render with quick and edit mode left at
      // their previous values.
      LogServiceFactory.getInstance().logError("Exception: could not set QuickMode.", e);
    }
  }

  /**
   * Defaults an empty environment and clears an unknown one.
   */
  private void checkAndSetEnvironment()
  {
    if (StringUtil.isEmpty(_environment))
    {
      // A null or empty environment becomes "course", so later equals calls on _environment never
      // see null.
      _environment = DEFAULT;
    }
    else  if (    !_environment.equalsIgnoreCase(PORTAL)
               && !_environment.equalsIgnoreCase(COURSE)
               && !_environment.equalsIgnoreCase(QUICK_MODE)
               && !_environment.equalsIgnoreCase(CTRL_PANEL)
               && !_environment.equalsIgnoreCase(SYS_ADMIN))
    {
      // An unknown value is cleared rather than defaulted, so it matches none of the environment
      // checks: no tab crumb, but the course crumb is still added.
      _environment = "";
    }

  }

  /**
   * Set the current Course.
   */
  private void setCourse()
  {
    _course = _ctx.getCourse();
  }

  /**
   * Add breadcrumbs.
   *
   * @return List of breadcrumbs
   */
  private List<Breadcrumb> getBreadcrumbs()
  {

    try
    {
      List<Breadcrumb> result = new ArrayList<Breadcrumb>();

      // Add tab breadcrumb if needed
      if (_environment.equalsIgnoreCase(PORTAL) && null != _strTabId)
      {
        // The tab crumb is added only in the portal environment and only when a 'tab_id' parameter
        // was sent.
        final Id tabId = Id.generateId(Tab.DATA_TYPE, _strTabId);

        final Tab tab = TabManagerFactory.getInstance().loadById(tabId);
        final TabControl tabControl = TabControl.createInstance(tab);

        final Breadcrumb b = new Breadcrumb();
        b.setContent(tabControl.getLabel());

        b.setHref(embedUrlParameters(tab.getNavigationItemHandle(), tabControl.getUrl()));

        if (_target != null)
        {
          b.setTarget(_target);
        }

        result.add(b);
      }

      boolean addCourseTop = false;
      // If there is a course, we're not in sys_admin or portal mode and the course is not suppressed,
      // add it as the top-level breadcrumb.
      if (  null != _course && !_environment.equalsIgnoreCase(SYS_ADMIN) &&
            !_environment.equalsIgnoreCase(PORTAL) && !_suppressCourse)
      {
        final NavigationItemControl tempNic = NavigationItemControl.createInstance("course_top", _strTabId);

        CourseMembership membership = _ctx.getCourseMembership();
        if (membership == null)
        {
          // Fall back to the membership of the observed user.
          membership = ObserverUtil.loadObservedUserMembershipInContext();
        }

        // Both calls differ only in the last flag: one gives the visible crumb text, the other the
        // title attribute.
        final String courseCrumbContent = BrandingUtil.getCourseOrgNameByBrandingCourseNameType(_ctx.getUserId(), 
                                                                                                          _course, 
                                                                                                          _serverName, 
                                                                                                          membership, 
                                                                                                          false, 
                                                                                                          false);
        final String courseCrumbTitleAttr = BrandingUtil.getCourseOrgNameByBrandingCourseNameType(_ctx.getUserId(), 
                                                                                                          _course, 
                                                                                                          _serverName, 
                                                                                                          membership, 
                                                                                                          false, 
                                                                                                          true);

        final Breadcrumb b = new Breadcrumb();
        b.setContent(courseCrumbContent);
        b.setTitle(courseCrumbTitleAttr);

        b.setHref(embedUrlParameters(tempNic.getHandle(), tempNic.getUrl()));

        if (_target != null)
        {
          b.setTarget(_target);
        }

        result.add(b);
        // Records that the course top crumb exists, so the matching ancestor is skipped in the
        // loop below.
        addCourseTop = true;
      }

      // Collect the trail of breadcrumbs
      if (_navItem != null)
      {
        // Ancestors are walked in the order loadAncestors returns them; that order becomes the
        // crumb order.
        final List<NavigationItemControl> ancestors = _navItem.loadAncestors();

        for (final NavigationItemControl nic: ancestors)
        {
          // Skip the control panel in quick mode, the course top if already added, and the content list items.
         if ((_isQuickMode && "control_panel".equals(nic.getHandle()))
           || (addCourseTop && "course_top".equals(nic.getHandle()))
           || "content".equals(nic.getHandle())
           || "cp_content".equals(nic.getHandle()))
          {
           continue;
          }

          boolean excludeTools = false;

          // The course tools area is only shown when the show URL is the show/hide tool page
          if ("course_tools_area".equals(nic.getHandle()))
          {
            // The tools area crumb is kept only when the show URL contains "showHideTool"; a null
            // show URL hides it.
            if (_showUrl != null && _showUrl.contains("showHideTool"))
            {
              excludeTools = false;
            }
            else
            {
              excludeTools = true;
            }
          }

          if (excludeTools)
          {
            continue;
          }
          final String nicLabel = nic.getLabel();
          final String nicUrl = nic.getUrl();
          final boolean nicEntitled = nic.getUserHasAccess();

          final Breadcrumb b = new Breadcrumb();
          b.setContent(nicLabel);

          // Without access the crumb keeps its label but gets no link, so the trail stays
          // complete.
          if (nicEntitled)
          {
            b.setHref(embedUrlParameters(nic.getHandle(), nicUrl));
          }

          if (_target != null)
          {
            b.setTarget(_target);
          }

          result.add(b);
        }
      }

      // Add content breadcrumbs to the trail
      result.addAll(getContentCrumbs());

      return result;
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Error generating breadcrumbs", e);
      throw new RuntimeException("Error generating breadcrumbs", e);
    }
  }

  /**
   * Appends any custom parameters to the url.
   *
   * @param handle navigation item handle
   * @param url current url
   * @return url with custom parameters embedded.
   */
  private String embedUrlParameters(final String handle, final String url)
  {
    String queryAddition = "";
    // Extra query text is looked up in the context under "<handle>.url", e.g. "course_top.url"; it
    // is appended as is, with no separator added.
    final String queryExtension = (String) _ctx.getAttribute(handle + ".url");

    if (StringUtil.notEmpty(queryExtension))
    {
      queryAddition = queryExtension;
    }

    return url + queryAddition;
  }

  /**
   * Builds the breadcrumbs for the content path of the current content in the context.
   * @return List A list of content breadcrumbs.
   * @throws Exception any underlying exceptions.
   */
  private List<Breadcrumb> getContentCrumbs() throws Exception
  {
    final List<Breadcrumb> result = new ArrayList<Breadcrumb>();

    if (_suppressContentHierarchy)
    {
      return result;
    }

    final Id contentId = _ctx.getContentId();

    List<Content> contentList = null;

    if (Id.isValid(contentId))
    {
      contentList = getContentPath(contentId);

      if (null != contentList)
      {
        int listSize = contentList.size();

        if (_skipLastContentCrumb)
        {
          // Dropping the last entry hides the current item itself, e.g. a path of 4 items yields
          // at most 3 crumbs.
          listSize--;
        }

        boolean insideLesson = false;

        for (int i = 0; i < listSize; i++)
        {
          final Content theContent = contentList.get(i);

          // Null entries in the path are skipped without a crumb.
          if (theContent == null)
          {
            continue;
          }

          // On a list content view only folders get crumbs, because the listed item is already the
          // page being shown.
          final boolean isFolderView = (!theContent.getIsFolder() && _isListContentView);

          // With a tab id the first path element is skipped, so the trail begins one level lower
          // inside the tab.
          if (!isFolderView && (StringUtil.isEmpty(_strTabId) || i != 0))
          {
            String url = getContentUrl(theContent, _isEditMode, _isQuickMode);

            // Inside a lesson, and for folders below one, the link points at the next item in the
            // path rather than the lesson itself; the last crumb is never retargeted.
            if ((theContent instanceof Lesson || (insideLesson && theContent.getIsFolder())) && i + 1 < listSize)
            {
              insideLesson = true;
              final Content childContent = contentList.get(i + 1);
              if (null != childContent)
              {
                // Only the content_id value in the URL is swapped, e.g. "content_id=_10_1" becomes
                // "content_id=_11_1".
                url = StringUtil.replace(url, "content_id=" + theContent.getId().toExternalString(), "content_id=" + childContent.getId().toExternalString());
              }
            }

            final Breadcrumb b = new Breadcrumb();
            b.setContent(theContent.getTitle());
            b.setHref(url);

            if (_target != null)
            {
              b.setTarget(_target);
            }

            result.add(b);
          }
        }
      }
    }
    return result;
  }

  /**
   * Get the Path for the provided content.
   *
   * @param contentId  The content for which the path should be retrieved.
   * @return List      The path.
   * @throws Exception any underlying exceptions.
   */
  @SuppressWarnings("unchecked")
  private List<Content> getContentPath(final Id contentId) throws Exception
  {
    // The path is cached on the context so several helpers in one request load it only once.
    List<Content> contentList = (List<Content>)_ctx.getAttribute("content.context.path.key");

    if (contentList == null) // not cached in the context yet
    {
      contentList = ContentDbLoader.Default.getInstance().loadContentPath(contentId);
      _ctx.setAttribute("content.context.path.key", contentList);
    }
    return contentList;
  }

  /**
   * Get a content url for a breadcrumb.
   *
   * @param content The content being navigated to.
   * @param renderEditable True if should link with edit action.
   * @param renderQuick True if we should link with quickmode flag.
   * @return A content url
   */
  private String getContentUrl(final Content content, final boolean renderEditable, final boolean renderQuick)
  {
    final StringBuilder url = new StringBuilder();

    // Construct url.
    final ContentHandlerWrapper chw = ContentHandlerWrapper.getInstance(_course, _ctx.getGroup());

    // The system admin environment always gets the control panel URL, even when edit mode is off.
    if (renderEditable || _environment.equals(SYS_ADMIN))
    {
      final String editUrl = chw.getCpViewUrl(content);

      if (StringUtil.notEmpty(editUrl))
      {
        url.append(editUrl);
      }
      else
      {
        // The fallback uses _course.getId(), so this path needs a course in the context.
        url.append(PlugInUtil.getEditableContentReturnURL(content.getId(), _course.getId()));
      }
    }
    else
    {
      final String viewUrl = chw.getViewUrl(content);

      if (StringUtil.notEmpty(viewUrl))
      {
        url.append(viewUrl);
      }
      else
      {
        url.append(PlugInUtil.getDisplayContentReturnURL(content.getId(), _course.getId()));
      }
    }

    // Add tab_id if needed
    if (StringUtil.notEmpty(_strTabId))
    {
      // Tab links carry tab_id and area and never the quick or reset mode flag.
      url.append("&tab_id=" + URLUTF8Encoder.encode(_strTabId));
      url.append("&area=" + URLUTF8Encoder.encode(_strArea));
    }
    // If the content allows for quick edit and we can do it from here, add the quick edit flag.
    else if (shouldRenderQuickEdit(content) && renderQuick)
    {
      url.append(QUICK_PARAM_STUB).append(QUICK_MODE);
    }
    // Otherwise, outside edit and quick mode, add the display mode that resets the quick mode.
    else if (!renderEditable && !renderQuick)
    {
      // Plain view links carry mode=reset so that following them clears the quick mode session
      // flag.
      url.append(QUICK_PARAM_STUB).append(DISPLAY_MODE);
    }

    return url.toString();
  }

  /**
   * Check if should render quick edit.
   *
   * @param content The content to be quick edited.
   * @return True if quick edit should be rendered.
   */
  public boolean shouldRenderQuickEdit(final Content content)
  {
    // Quick edit is offered only for aggregate content, without a tab id, to users who may modify
    // content, and in the control panel only when quick mode is already on.
    return (content != null && StringUtil.isEmpty(_strTabId) && userHasContentModify() && content instanceof Aggregate
            && (_isQuickMode || !_environment.equals(CTRL_PANEL)));
  }

  /**
   * Check if user has permission to modify content.
   *
   * @return True if user has permission, false if not.
   */
  private boolean userHasContentModify()
  {
    return CourseEntitlement.MODIFY_COURSE_CONTENT.isEntitled();
  }

/**
 * Finds out if given environment is course-related.
 * @param environment the environment, e.g. "portal", "course", "ctrl_panel" or "sys_admin".
 * @return false if the environment is "sys_admin" or "portal", true otherwise
 */
  public static Boolean isCourseEnvironment(String environment){
    // Comparison ignores case, and a null environment counts as a course environment.
    return !SYS_ADMIN.equalsIgnoreCase(environment) && !PORTAL.equalsIgnoreCase(environment);
  }

}
