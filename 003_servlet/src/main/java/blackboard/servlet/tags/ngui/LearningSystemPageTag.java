/*
 * Builds the final renderer for a learning system page, choosing between a menu-wrapped layout
 * carrying a course or custom menu and a plain generic layout. doFinishContent reads request
 * parameters and the current context, adjusts the inherited breadcrumb, header and other
 * renderers, and renders their HTML into the chosen page renderer. Along the way it queues
 * scripts, bundle messages and script files on the thread's resource include helper. Attribute
 * fields arrive through the setters and are returned to their defaults in reset, which then calls
 * the parent reset.
 */
package blackboard.servlet.tags.ngui;

import blackboard.data.course.Course;
import blackboard.data.course.CourseManagerExFactory;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.CourseUtil;
import blackboard.persist.Id;
import blackboard.platform.branding.BrandingUtil;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.course.CourseEnrollmentManagerFactory;
import blackboard.platform.course.CourseEntitlement;
import blackboard.platform.coursemenu.CourseEntryPointSupportService;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.security.NonceUtil;
import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.platform.session.UserDataService;
import blackboard.platform.session.UserDataServiceFactory;
import blackboard.servlet.renderer.BaseMenuRenderer;
import blackboard.servlet.renderer.Renderer;
import blackboard.servlet.renderer.ngui.AlertRenderer;
import blackboard.servlet.renderer.ngui.CopyrightRenderer;
import blackboard.servlet.renderer.ngui.CourseThemeSwitchRenderer;
import blackboard.servlet.renderer.ngui.EditModeViewToggleRenderer;
import blackboard.servlet.renderer.ngui.GenericPageRenderer;
import blackboard.servlet.renderer.ngui.LearningSystemMenuRenderer;
import blackboard.servlet.renderer.ngui.MenuWrappedPageRenderer;
import blackboard.servlet.renderer.ngui.PageTabsRenderer;
import blackboard.servlet.renderer.ngui.PageTabsRendererDelegate;
import blackboard.servlet.renderinghook.RenderingHookKey;
import blackboard.servlet.renderinghook.RenderingHookUtil;
import blackboard.servlet.util.CourseEntryPointUtil;
import blackboard.servlet.util.TagUtil;
import blackboard.util.CourseThemeUtil;
import blackboard.util.EditModeUtil;
import blackboard.util.StringUtil;

import com.google.common.base.Optional;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

/**
 * A page tag for learning system pages, wrapping the page with the course menu where applicable.
 */
public class LearningSystemPageTag extends AbstractGlobalNavPageTag implements PageTabsRendererDelegate
{
  private static final long serialVersionUID = -2005080528585242922L;
  /**
   * Supplied through setPageTabsRenderer; its HTML is passed only to the generic layout, never to
   * the menu-wrapped one.
   */
  private PageTabsRenderer _pageTabsRenderer;

  /**
   * Starts from the tag attribute, but doFinishContent also forces it to true for picker, popup
   * and lightbox pages and for courses that do not support the course menu.
   */
  private boolean _hideCourseMenu = false;
  private boolean _hideEditToggle = false;
  private boolean _disableEditToggle = false;
  private boolean _standalone = false;
  private boolean _lightbox = false;
  /**
   * When true, popup and lightbox pages keep their breadcrumb bar, and quick print detection is
   * skipped.
   */
  private boolean _forceShowBreadcrumbBar = false;
  /**
   * Optional action names quoted into the edit mode toggle links; a null action is written as the
   * JavaScript literal null.
   */
  private String _readModeAction = null;
  private String _editModeAction = null;
  /**
   * Prefix of the user data key that stores whether a menu is expanded; see getKey.
   */
  private static final String KEY_PREFIX = "courseMenuToggle";

  /**
   * Returns every attribute to its default so a reused tag instance starts clean, then lets the
   * parent clear its own state.
   */
  @Override
  public void reset()
  {
    _hideCourseMenu = false;
    _hideEditToggle = false;
    _disableEditToggle = false;
    _readModeAction = null;
    _editModeAction = null;
    _standalone = false;
    _lightbox = false;
    _pageTabsRenderer = null;
    _forceShowBreadcrumbBar = false;
    super.reset();
  }

  @Override
  protected boolean supportsFlushing()
  {
    return false;
  }

  @Override
  public void setPageTabsRenderer(PageTabsRenderer pageTabsRenderer)
  {
    _pageTabsRenderer = pageTabsRenderer;
  }

  @Override
  protected void doSetupContent()
  {
    // Decorate the page banner with appropriate details
    JspResourceIncludeUtil resourceIncludeUtil = JspResourceIncludeUtil.getThreadInstance();
    resourceIncludeUtil.addOnLoadJsSnippet("page.decoratePageBanner();");
  }

  /**
   * Returns the menu-wrapped layout with the course menu for learning system requests, else the
   * menu-wrapped layout with a custom menu when a subclass supplies one, else the generic layout.
   * Any exception, including rendering failures, is wrapped in a JspException.
   */
  @Override
  protected Renderer doFinishContent(String bodyContents) throws JspException
  {
    // Hook HTML for this page key is passed to whichever page renderer is returned.
    String preBodyHtml = RenderingHookUtil.getContent(RenderingHookKey.LearningSystemPage);

    HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();

    boolean isPickerPage = ContentSystemServiceExFactory.getInstance().getNavigationManager().isPicker();

    String singlePopupPageStr = request.getParameter("singlePopupPage");
    // The parameter counts only when it equals true ignoring case, so TRUE enables it and a
    // missing or other value does not.
    boolean singlePopupEnabled = (null != singlePopupPageStr) && (singlePopupPageStr.equalsIgnoreCase("true"));

    boolean isSinglePopupPage = singlePopupEnabled || _standalone || _lightbox;

    // Pickers and single popup pages never show the course menu or global navigation.
    if(isPickerPage || isSinglePopupPage)
    {
      _hideCourseMenu = true;
      setGlobalNavigation(false);
    }

    boolean isQuickPrintPage = false;

    // Popup pages drop the breadcrumb bar unless it is forced; quick print is read only here, so a
    // non-popup page or a forced breadcrumb bar never prints and closes.
    if(isSinglePopupPage && !_forceShowBreadcrumbBar)
    {
      _breadcrumbBarRenderer = null;
      String quickPrintStr = request.getParameter("quickPrintPage");
      isQuickPrintPage = (null != quickPrintStr) && (quickPrintStr.equalsIgnoreCase("true"));
    }

    try
    {
      JspResourceIncludeUtil resourceIncludeUtil = JspResourceIncludeUtil.getThreadInstance();
      // Added before the layout is chosen, so every layout gets it.
      resourceIncludeUtil.addJsFile("dwr_open/interface/CourseMenuDWRFacade.js");

      String inlineReceiptHtml = null;
      if(_inlineReceiptRenderer != null)
      {
        inlineReceiptHtml = _inlineReceiptRenderer.render();
      }

      String actionControlBarHtml = null;
      boolean hasFullActionBar = false;
      if(_actionControlBarRenderer != null)
      {
        actionControlBarHtml = _actionControlBarRenderer.render();
        hasFullActionBar = _actionControlBarRenderer.hasFullActionBar();
      }

      // Starts empty rather than null, unlike the receipt and action bar HTML.
      String drawerHtml = "";
      if(_drawerRenderer != null)
      {
        drawerHtml = _drawerRenderer.render();
      }

      Context ctx = ContextManagerFactory.getInstance().getContext();
      Id courseId = ctx.getCourseId();
      Course course = ctx.getCourse();
      // Narrowed below: a course without menu support, a hidden menu, widgets turned off or an
      // unavailable membership each clear it, and it decides which layout is returned.
      boolean isLSRequest = isLSRequest(ctx);

      if((course != null) && !doesCourseSupportCourseMenu(course))
      {
        _hideCourseMenu = true;
      }

      if(_hideCourseMenu || !_renderWidgets)
      {
        isLSRequest = false;
      }

      CourseMembership cm = ctx.getCourseMembership();

      // An unavailable membership loses both the breadcrumb bar and the course menu layout.
      if(cm != null && !cm.getIsAvailable())
      {
        _breadcrumbBarRenderer = null;
        isLSRequest = false;
      }

      // If user is entitled to configure course areas
      if(CourseEntitlement.CONFIGURE_COURSE_AREAS.isEntitled() && _breadcrumbBarRenderer != null)
      {
        // Only reached by users entitled to configure course areas who still have a breadcrumb
        // bar.
        boolean isEditMode = isEditMode();

        // A toggle is built only when the breadcrumb bar has none yet, so a toggle set earlier
        // wins. Each link passes the action (quoted, or null), the course id and a target mode;
        // with no read action the read link calls toggleEditMode(null,'<course
        // id>','participant').
        if(_renderWidgets && (_breadcrumbBarRenderer.getViewToggleRenderer() == null) && isLSRequest)
        {
          String readHref = "javascript:designer_participant.toggleEditMode(" + (_readModeAction == null ? "null" :
              "'" + _readModeAction + "'") + ",'" + courseId.toExternalString() + "','participant');";
          String editHref = "javascript:designer_participant.toggleEditMode(" + (_editModeAction == null ? "null" :
              "'" + _editModeAction + "'") + ",'" + courseId.toExternalString() + "','designer');";

          EditModeViewToggleRenderer renderer = new EditModeViewToggleRenderer(editHref, readHref, isEditMode);

          if(_disableEditToggle)
          {
            renderer.disableEditToggle();
          }

          _breadcrumbBarRenderer.setViewToggleRenderer(renderer);
        }

        // Pickers get no edit state body class.
        if(!isPickerPage)
        {
          if(isEditMode)
          {
            addBodyClass("ineditmode");
          }
          else
          {
            addBodyClass("noteditmode");
          }
        }

        // The theme switch appears only in edit mode with the course menu shown, on a course that
        // is neither an organization nor of the system service level, and when the theme picker
        // may be shown for this request.
        if(!_hideCourseMenu && _breadcrumbBarRenderer != null && isEditMode &&
            (null != ctx.getCourse()) && CourseThemeUtil.canShowThemePicker(request) &&
            !ctx.getCourse().isOrganization() && !ctx.getCourse().getServiceLevelType().equals(Course.ServiceLevel.SYSTEM))
        {
          String nonce = NonceUtil.getAjaxNonce(request);
          _breadcrumbBarRenderer.setCourseThemeSwitchRenderer(new CourseThemeSwitchRenderer(ctx.getCourse(), nonce));
        }
      }

      // Runs after the entitlement block, so a hidden toggle replaces any toggle built there.
      if(_hideEditToggle && _renderWidgets && _breadcrumbBarRenderer != null)
      {
        // This is used to hide the edit toggle button
        EditModeViewToggleRenderer renderer = new EditModeViewToggleRenderer(_hideEditToggle);
        _breadcrumbBarRenderer.setViewToggleRenderer(renderer);
      }

      String bcHtml = "";

      // The bar may already be null here from the popup or membership checks, which leaves empty
      // HTML.
      if(_breadcrumbBarRenderer != null)
      {
        bcHtml = _breadcrumbBarRenderer.render();
      }

      CourseEntryPointSupportService entryService = new CourseEntryPointSupportService();
      boolean isEntryPoint = isLSRequest && entryService.isCourseEntryPoint(request, _nic);

      String phHtml = "";
      if(_pageHeaderRenderer != null)
      {
        // An explicitly supplied banner is kept; the course banner only fills an empty one on the
        // entry point.
        if(StringUtil.isEmpty(_pageHeaderRenderer.getPageBannerHtml()))
        {
          // Only if we aren't explicitly given page banner HTML to use
          if(isEntryPoint)
          {
            // On the course entry point, use the course banner
            String courseBannerHtml = CourseEntryPointUtil.getCourseBannerHtml();
            _pageHeaderRenderer.setPageBannerHtml(courseBannerHtml);
          }
        }

        phHtml = _pageHeaderRenderer.render();
      }

      String pageTabsHtml = null;
      if(_pageTabsRenderer != null)
      {
        pageTabsHtml = _pageTabsRenderer.render();
      }

      String copyrightHtml = null;
      // Rendered on the course entry point or when the inherited output flag asks for it, using
      // the current brand theme.
      if(isEntryPoint || _outputCopyright)
      {
        String themeName = BrandingUtil.getCurrentBrandThemeName(request);
        copyrightHtml = (new CopyrightRenderer(themeName)).render();
      }

      if(isLSRequest)
      {
        String strCourseId = courseId.toExternalString();
        // The stored state is read before the toggler script is queued, and the script receives
        // its opposite, whether the menu is expanded.
        boolean isMenuCollapsed = isMenuCollapsed(strCourseId);

        if(cm != null)
        {
          // Records this visit as the member's latest course access; done only on learning system
          // requests that have a membership.
          CourseEnrollmentManagerFactory.getInstance().updateLastAccessDate(cm);
        }

        // Set up the course menu toggler
        resourceIncludeUtil.addOnLoadJsSnippet("new page.PageMenuToggler(" + (!isMenuCollapsed) + ",'" +
            getKey(strCourseId) + "', true);");

        // Show and hide labels are formatted with the course or organization wording and sent to
        // the page under the same keys, so page scripts can look them up.
        BbResourceBundle ngTagsBundle = BundleManagerFactory.getInstance().getBundle("ng_tags");
        String courseOrgStr = resourceIncludeUtil.getCourseOrgString();

        String courseMenuShow = ngTagsBundle.getString("coursemenu.show", courseOrgStr);
        String courseMenuHide = ngTagsBundle.getString("coursemenu.hide", courseOrgStr);

        resourceIncludeUtil.addJsBundleMessage("coursemenu.show", courseMenuShow);
        resourceIncludeUtil.addJsBundleMessage("coursemenu.hide", courseMenuHide);

        String pageFooterHtml = null;
        if(isEntryPoint)
        {
          pageFooterHtml = CourseEntryPointUtil.getCourseFooterHtml();
        }

        // Setup alerts
        List<String> courseAlerts = CourseManagerExFactory.getInstance().getCourseAlerts(courseId, ctx.getUserId());
        // Alerts for this course and user are rendered for the menu-wrapped layout only.
        String alertHtml = (new AlertRenderer(courseAlerts)).render();

        String menuContent = renderMenu(courseId);

        // Both menu layouts return here, so the popup and lightbox steps below run only when
        // neither menu layout is chosen.
        return new MenuWrappedPageRenderer(bodyContents, bcHtml, phHtml, inlineReceiptHtml, alertHtml,
          menuContent, actionControlBarHtml, drawerHtml, pageFooterHtml, copyrightHtml, _pageClass,
          isMenuCollapsed, hasFullActionBar, preBodyHtml);
      }
      else if(getCustomMenuRenderer(pageContext).isPresent())
      {
        // All custom menus share one stored toggle state under the fixed key Default, stored as
        // courseMenuToggleDefault, rather than one state per course.
        String menuKey = "Default";
        boolean isMenuCollapsed = isMenuCollapsed(menuKey);
        resourceIncludeUtil.addOnLoadJsSnippet("new page.PageMenuToggler(" + (!isMenuCollapsed) + ",'" +
            getKey(menuKey) + "', true);");

        // The base hook returns absent, so this branch is taken only when a subclass overrides
        // getCustomMenuRenderer.
        BaseMenuRenderer menuRenderer = getCustomMenuRenderer(pageContext).get();

        // This layout gets no alerts and no course footer.
        return new MenuWrappedPageRenderer(bodyContents, bcHtml, phHtml, inlineReceiptHtml, null,
          menuRenderer.render(), actionControlBarHtml, drawerHtml, null, copyrightHtml, _pageClass,
          isMenuCollapsed, hasFullActionBar, preBodyHtml);
      }

      if(true == isSinglePopupPage)
      {
        // page_id comes straight from the request into a script string, so it is escaped first; a
        // missing value is concatenated as the text null inside the quotes.
        String pageIdStr = request.getParameter("page_id");

        // Lightbox pages skip popup initialisation and load the lightbox script further down
        // instead.
        if(!_lightbox)
        {
          resourceIncludeUtil.addOnLoadJsSnippet("page.initializeSinglePopupPage( '" + escapeJsString(pageIdStr) + "' );");
        }

        // Quick print pages print and close once loaded.
        if(true == isQuickPrintPage)
        {
          resourceIncludeUtil.addOnLoadJsSnippet("page.printAndClose();");
        }
      }

      if(_lightbox)
      {
        resourceIncludeUtil.addJsFile("/javascript/ngui/lightbox.js", "global");
      }

      boolean wrapper = true;

      return new GenericPageRenderer(bodyContents, bcHtml, pageTabsHtml, phHtml, inlineReceiptHtml,
          actionControlBarHtml, drawerHtml, copyrightHtml, _pageClass, _containerClass, wrapper, hasFullActionBar,
          _lightbox, preBodyHtml, null);
    }
    catch(Exception e)
    {
      throw new JspException(e);
    }
  }

  /**
   * Escapes a value for use inside a single quoted JavaScript string literal. Null stays null.
   */
  private static String escapeJsString(String value)
  {
    if(value == null)
    {
      return null;
    }
    // Backslash and both quote kinds are escaped so the value cannot end the literal, angle
    // brackets become hex escapes so no closing script tag can form, and line breaks become \n and
    // \r escapes. For example a'b<c becomes a\'b\x3Cc.
    StringBuilder sb = new StringBuilder(value.length());
    for(int i = 0; i < value.length(); i++)
    {
      char c = value.charAt(i);
      switch(c)
      {
        case '\\': sb.append("\\\\"); break;
        case '\'': sb.append("\\'"); break;
        case '"': sb.append("\\\""); break;
        case '<': sb.append("\\x3C"); break;
        case '>': sb.append("\\x3E"); break;
        case '\n': sb.append("\\n"); break;
        case '\r': sb.append("\\r"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Renders the course menu for the given course using the LearningSystemMenuRenderer.
   *
   * @param courseId a courseId
   * @return the rendered html for the course menu
   * @throws IOException if an error occurs during rendering
   */
  private String renderMenu(Id courseId) throws IOException
  {
    // The menu uses the edit mode read without an entitlement argument, unlike isEditMode, which
    // asks for the configure course areas entitlement.
    HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
    LearningSystemMenuRenderer menuRenderer = new LearningSystemMenuRenderer(request,
        (HttpServletResponse) pageContext.getResponse(), pageContext.getServletContext(),
        courseId, EditModeUtil.getEditMode());

    return menuRenderer.renderMenu();
  }

  private boolean isEditMode()
  {
    // Users without the configure entitlement are never treated as being in edit mode, whatever is
    // stored.
    if(CourseEntitlement.CONFIGURE_COURSE_AREAS.isEntitled())
    {
      return EditModeUtil.getEditMode(CourseEntitlement.CONFIGURE_COURSE_AREAS.getEntitlementUid());
    }

    return false;
  }

  /**
   * A hook method to give subclasses the ability to decide if a custom menu should be rendered instead
   * of the LearningSystemMenuRenderer. By default return absent()
   *
   * @param myPageContext the page context
   * @return an Optional base menu renderer or absent if we should render the course menu instead
   */
  protected Optional<BaseMenuRenderer> getCustomMenuRenderer(PageContext myPageContext)
  {
    return Optional.absent();
  }

  /**
   * If the stored menu toggle value for the given key is false, don't expand the menu.
   *
   * @return collapse menu or not
   */
  private boolean isMenuCollapsed(String courseId)
  {
    // Reads temporary-scope user data, defaulting to true when nothing is stored, so a menu starts
    // expanded. The stored value means expanded: a stored false makes this return true.
    UserDataService uds = UserDataServiceFactory.getInstance();
    String value = uds.getString(getKey(courseId), UserDataService.Scope.TEMPORARY, "true");

    return !Boolean.parseBoolean(value);
  }

  @Override
  protected String getDisplayTitle()
  {
    // For learning system requests the title is the page title, then the course name joined with
    // the dash option, then the branding suffix joined with the space option, then truncated;
    // otherwise the parent's title is used.
    Context ctx = ContextManagerFactory.getInstance().getContext();
    if(isLSRequest(ctx))
    {
      String displayTitle = getPageSpecificTitle();

      // Append course name.
      String courseTitle = BrandingUtil.getCourseOrgNameByBrandingCourseNameType(ctx.getUserId(), ctx.getCourseId(),
          ctx.getHostName(), ctx.getCourseMembership(), true);

      BbResourceBundle brandingBundle = BundleManagerFactory.getInstance().getBundle("branding");
      String brandingProperty = brandingBundle.getString("customize.browser.title", true);

      displayTitle = StringUtil.getSafePair(displayTitle, courseTitle, StringUtil.PairingOption.Dash);
      displayTitle = StringUtil.getSafePair(displayTitle, brandingProperty, StringUtil.PairingOption.Space);

      return TagUtil.truncatePageTitle(displayTitle);
    }
    else
    {
      return super.getDisplayTitle();
    }
  }

  /**
   * Protected so subclasses can change the key; for example Default becomes
   * courseMenuToggleDefault.
   */
  protected String getKey(String courseId)
  {
    return KEY_PREFIX + courseId;
  }

  /**
   * True only for a course with a set id that is not a system course, in a context that has a
   * user.
   */
  private boolean isLSRequest(Context ctx)
  {
    Course course = ctx.getCourse();

    if(null == course)
    {
      return false;
    }

    boolean isSystemCourse = CourseManagerExFactory.getInstance().isSystemCourse(course);

    return course.getId() != null && course.getId().isSet() && !isSystemCourse && ctx.hasUserContext();
  }

  /**
   * The course availability check ignores duration; false makes doFinishContent hide the course
   * menu.
   */
  private boolean doesCourseSupportCourseMenu(Course course)
  {
    return CourseUtil.isCourseAvailableIgnoringDuration(course, null, true);
  }

  public boolean isHideCourseMenu()
  {
    return _hideCourseMenu;
  }

  /**
   * doFinishContent may override this to true, so isHideCourseMenu read afterwards reports the
   * final decision.
   */
  public void setHideCourseMenu(boolean hideCourseMenu)
  {
    _hideCourseMenu = hideCourseMenu;
  }

  public boolean isStandalone()
  {
    return _standalone;
  }

  public void setStandalone(boolean standalone)
  {
    _standalone = standalone;
  }

  public boolean isHideEditToggle()
  {
    return _hideEditToggle;
  }

  public void setHideEditToggle(boolean hideEditToggle)
  {
    _hideEditToggle = hideEditToggle;
  }

  public void setDisableEditToggle(boolean disableEditToggle)
  {
    _disableEditToggle = disableEditToggle;
  }

  public String getReadModeAction()
  {
    return _readModeAction;
  }

  public void setReadModeAction(String readModeAction)
  {
    _readModeAction = readModeAction;
  }

  public String getEditModeAction()
  {
    return _editModeAction;
  }

  public void setEditModeAction(String editModeAction)
  {
    _editModeAction = editModeAction;
  }

  public boolean isLightbox()
  {
    return _lightbox;
  }

  public void setLightbox(boolean lightbox)
  {
    _lightbox = lightbox;
  }

  public boolean isForceShowBreadcrumbBar()
  {
    return _forceShowBreadcrumbBar;
  }

  public void setForceShowBreadcrumbBar(boolean forceShowBreadcrumbBar)
  {
    _forceShowBreadcrumbBar = forceShowBreadcrumbBar;
  }
}
