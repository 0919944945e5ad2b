/*
 * Builds the HTML for a page's breadcrumb bar from a caller-supplied list of Breadcrumb objects,
 * writing the result through the template "page/breadcrumbBar.vm". The constructors store the list
 * and display options, clear the link on the last crumb, and fix whether the cross-course menu is
 * skipped. render() runs in a set order: it may log the calling JSP's breadcrumb trail, then edits
 * the root crumb and inserts course notices, then registers script files and onload snippets with
 * the thread's JspResourceIncludeUtil, then fills the template. The breadcrumb list is shared with
 * the caller and changed in place, so the caller sees the inserted notices and cleared links.
 */
package blackboard.servlet.renderer.ngui;

import blackboard.data.course.Course;
import blackboard.data.course.CourseCourse;
import blackboard.data.navigation.NavigationItemControl;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseCourseDbLoader;
import blackboard.persist.course.CourseDbLoader;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.course.CourseEntitlement;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.JsResource;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.queue.QueuedTaskManager;
import blackboard.platform.queue.data.QueueTask;
import blackboard.platform.queue.persist.QueueTaskDbLoader;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.platform.ultra.UltraUiManager;
import blackboard.servlet.data.Breadcrumb;
import blackboard.servlet.helper.BreadcrumbHelper;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;
import blackboard.servlet.renderinghook.RenderingHookKey;
import blackboard.servlet.renderinghook.RenderingHookUtil;
import blackboard.servlet.util.UserPageInstructionsSettingUtil;
import blackboard.util.CrossCourseNavHelper;
import blackboard.util.ExceptionUtil;
import blackboard.util.TextFormat;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Calendar;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

/**
 * Breadcrumb bar, breadcrumbs and edit/view switch
 */
public class BreadcrumbBarRenderer extends BaseRenderer
{   
  /**
   * The caller's list, changed in place: the last crumb loses its link, the root crumb gets
   * cross-course menu HTML, and notice crumbs are inserted at index 1. The constructor calls
   * size() on it, so it must not be null.
   */
  private final List<Breadcrumb>     _breadcrumbs;
  /**
   * The three optional sub-renderers below each add their HTML to the template only when non-null.
   */
  private ViewToggleRenderer         _viewToggleRenderer;
  private CourseThemeSwitchRenderer _courseThemeSwitchRenderer;
  private LockUnlockToggleRenderer   _lockUnlockToggleRenderer;
  /**
   * Passed to the template as includeCourseMenu, and only when true.
   */
  private boolean                    _includeCourseMenuIcon           = false;
  private final String               _environment;
  private final PageContext          _pageContext;
  /**
   * Becomes a JavaScript boolean for page.PageHelpToggler; render forces it to false when the user
   * has page instructions turned off.
   */
  private boolean                    _assumeThereIsHelp               = false;
  private String                     _idSuffix                        = "";
  private final String               _subCssClass;
  private final boolean              _showRoot;
  private boolean                    _showPrint;
  /**
   * Written inside quotes into the breadcrumbs.rightMostNavItem snippet, so a null value appears
   * there as the text null.
   */
  private String                     _navItem;
  /**
   * True when the caller asked to skip the menu or when the Ultra UI is enabled; when true,
   * setRootBreadcrumbContextMenuHtml does nothing at all, including the notices.
   */
  private boolean                    _skipCrossCourseMenu;

  /**
   * Entitlement checked through SecurityUtil to decide which import-task notice a user sees and
   * whether they may close it.
   */
  public static final String COURSE_ACTIONS_IMPORT_PKG = "course.actions-import-package.EXECUTE";
  /**
   * Request attribute name whose value, if present, is put in front of the DWR facade script path
   * in render; if the attribute is absent, the prefix is empty.
   */
  public static final String SERVLET_CONTEXT_PATH_OVERRIDE = "servlet_context_path_override";

  /**
   * Render breadcrumb bar with a view toggle and the default settings.
   *
   * @param pageContext - JSP page context   
   * @param environment - Course, Control Panel, etc...
   */
  public BreadcrumbBarRenderer(PageContext pageContext, List<Breadcrumb> breadcrumbs, ViewToggleRenderer viewToggleRenderer, String environment, String navItem) {
    // Uses the defaults: no lock toggle, no course menu icon, no assumed help, root shown, empty
    // id suffix, no CSS subclass, no print icon, and the cross-course menu not skipped (unless
    // Ultra UI forces it).
    this(pageContext, breadcrumbs, viewToggleRenderer, null, false, environment, false, true, "", null, false, navItem, false);      
  }
  
  /**
   * Render breadcrumb bar with a view toggle, a lock/unlock toggle and the default settings.
   *   
   * @param pageContext - JSP page context   
   * @param environment - Course, Control Panel, etc...
   */
  public BreadcrumbBarRenderer(PageContext pageContext, List<Breadcrumb> breadcrumbs, ViewToggleRenderer viewToggleRenderer, LockUnlockToggleRenderer lockUnlockToggleRenderer, String environment, String navItem)
  {
    // Same defaults as the constructor above, plus a lock/unlock toggle.
    this(pageContext, breadcrumbs, viewToggleRenderer, lockUnlockToggleRenderer, false, environment, false, true, "", null, false, navItem, false);  
  }
  
  /**
   * Render breadcrumb bar. Currently Environment is used for specifying 'Course', etc. where a course context is required.
   *
   * @param pageContext
   * @param breadcrumbs
   * @param viewToggleRenderer
   * @param environment - Course, Control Panel, etc...
   */
  public BreadcrumbBarRenderer(PageContext pageContext, List<Breadcrumb> breadcrumbs, ViewToggleRenderer viewToggleRenderer, boolean includeCourseMenuIcon, String environment, boolean assumeHelpPresent, boolean showRoot, 
      String idSuffix, String subCssClass, boolean showPrint, String navItem, boolean skipCrossCourseMenu)
  {
    _pageContext = pageContext;
    _viewToggleRenderer = viewToggleRenderer;
    _breadcrumbs = breadcrumbs;
    _environment = environment;
    _includeCourseMenuIcon = includeCourseMenuIcon;        
    // The link is cleared only when there are two or more crumbs, so a lone root crumb stays
    // clickable. For example, [Course, Content] becomes [Course (linked), Content (plain text)].
    if(_breadcrumbs.size() > 1)      
      _breadcrumbs.get(_breadcrumbs.size()-1).setHref(null);  // remove link from last breadcrumb.
    
    _assumeThereIsHelp = assumeHelpPresent;
    _idSuffix = idSuffix;
    _subCssClass = subCssClass;
    _showRoot = showRoot;
    _showPrint = showPrint;
    _navItem = navItem;
    
    // The cross course menu in the breadcrumb is always skipped when the Ultra UI is enabled
    _skipCrossCourseMenu = skipCrossCourseMenu 
        || UltraUiManager.Factory.getInstance().isUltraUiEnabled(); 
  }
  
  /**
   * Render breadcrumb bar. Currently Environment is used for specifying 'Course', etc. where a course context is required.
   *
   * @param pageContext
   * @param breadcrumbs
   * @param viewToggleRenderer
   * @param lockUnlockToggleRenderer
   * @param environment - Course, Control Panel, etc...
   */
  public BreadcrumbBarRenderer(PageContext pageContext, List<Breadcrumb> breadcrumbs, ViewToggleRenderer viewToggleRenderer, LockUnlockToggleRenderer lockUnlockToggleRenderer, boolean includeCourseMenuIcon, String environment, boolean assumeHelpPresent, boolean showRoot, 
      String idSuffix, String subCssClass, boolean showPrint, String navItem, boolean skipCrossCourseMenu)
  {
    // The main constructor takes no lock toggle, so this one delegates first and then sets the
    // field.
    this(pageContext, breadcrumbs, viewToggleRenderer, includeCourseMenuIcon, environment, assumeHelpPresent, showRoot, idSuffix, subCssClass, showPrint, navItem, skipCrossCourseMenu);  
    // Set after delegation because a field assignment cannot come before this(...).
    _lockUnlockToggleRenderer = lockUnlockToggleRenderer;
  }
  
  /**
   * @param viewToggleRenderer
   */
  public void setViewToggleRenderer(ViewToggleRenderer viewToggleRenderer)
  {
      _viewToggleRenderer = viewToggleRenderer;
  }
 
  /**
   * 
   * @return viewToggleRenderer
   */
  public ViewToggleRenderer getViewToggleRenderer()
  {
    return _viewToggleRenderer;
  }
  
  /**
   * @param lockUnlockToggleRenderer
   */
  public void setLockUnlockToggleRenderer(LockUnlockToggleRenderer lockUnlockToggleRenderer)
  {
    _lockUnlockToggleRenderer = lockUnlockToggleRenderer;
  }
  
  /**
   * 
   * @return lockUnlockToggleRenderer
   */
  public LockUnlockToggleRenderer getLockUnlockToggleRenderer()
  {
    return _lockUnlockToggleRenderer;
  }
  
  /**
   * 
   * @return environment
   */
  public String getEnvironment()
  {
    return _environment;
  }
  
  /**
   * If we are in a course environment, set the cross-course menu HTML on the root breadcrumb
   * and add availability and background task notices.
   */
  private void setRootBreadcrumbContextMenuHtml()
  {
    // Reads the thread's current request context; all course data below comes from it.
    Context ctx = ContextManagerFactory.getInstance().getContext();
    
    // Requires a course context, a non-empty list and a menu that is not skipped, because get(0)
    // below needs a root crumb.
    if (ctx.hasCourseContext() && _breadcrumbs != null && !_breadcrumbs.isEmpty() && !_skipCrossCourseMenu)
    {
      final BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("course");
      Course course = ctx.getCourse();
      // If this is an org, display different menu resource
      String menuLinkTitle = (course.isOrganization()) ?
                              bundle.getString("cross.org.nav.title") :
                              bundle.getString("cross.course.nav.title");
      // URL the context menu calls to fetch its cross-course HTML, keyed by the course's external
      // id.
      String menuGeneratorURL = "/webapps/blackboard/execute/getCrossCourseMenuHTML?course_id="+course.getId().toExternalString();
      
      // The menu is rendered into a string so it can be stored on the root crumb and written out
      // later with the rest of the template.
      ContextMenuRenderer contextMenuRenderer = ContextMenuRendererFactory.getContextMenuRenderer(ContextMenuRendererFactory.Type.DEFAULT_CONTEXT_MENU, null, menuLinkTitle, menuGeneratorURL, null, null, null, false);
      StringWriter sw = new StringWriter();
      contextMenuRenderer.render(sw);
      
      _breadcrumbs.get(0).setContextMenuHtml(sw.toString());

      // For an unavailable course, a notice crumb is inserted at index 1, directly after the root
      // crumb.
      if(!course.getIsAvailable())
      {
        Breadcrumb bc = new Breadcrumb();
        if (course.isChild())
        {
          // These defaults stay in place if loading the parent fails, so the locked-child message
          // is still built, with an empty title and a URL made from UNSET_ID.
          Id parentId = Id.UNSET_ID;
          String parentTitle = "";
          try
          {
            CourseCourse ccParent = CourseCourseDbLoader.Default.getInstance().loadParent(course.getId());
            parentId = ccParent.getParentCourseId();
            Course parent = CourseDbLoader.Default.getInstance().loadById(parentId);
            parentTitle = parent.getTitle();
            // The title is escaped because it goes into a bundle message that is shown as
            // breadcrumb content and in a warning banner.
            parentTitle = TextFormat.escape(parentTitle);
          }
          catch (PersistenceException e)
          {
            LogServiceFactory.getInstance().logError("Failed to load parent for " + course.getId(), e);
          }
          String url = CrossCourseNavHelper.getCourseHomepageUrl(parentId);
          String childCourseMsg = bundle.getString("child.course.locked", new String[] {url, parentTitle});
          bc.setContent(childCourseMsg);
          // A child course also gets an onload warning banner with the same text;
          // JsResource.encode makes the message safe inside the single-quoted JavaScript literal.
          JspResourceIncludeUtil.getThreadInstance().addOnLoadJsSnippet("new page.NestedInlineConfirmation('warning', '" + JsResource.encode(childCourseMsg) + "', false, $('contentPanel') || $('portalPane'), false, '', false, false, 0, false, 0, true );");
        }
        else
        {
          bc.setContent(bundle.getString("course.unavailable.notice"));
        }
        _breadcrumbs.add(1, bc);
      }
      else if(CourseEntitlement.VIEW_UNAVAILABLE_COURSE.isEntitled() && course.getDurationType().equals(Course.Duration.DATE_RANGE))
      {
        Calendar now = Calendar.getInstance();
        Calendar start = course.getStartDate();
        Breadcrumb bc = null;
        
        // A null start date counts as already started, so the check moves on to the end date.
        if(start != null && start.after(now))
        {
          bc = new Breadcrumb();
          bc.setContent(bundle.getString("course.unavailable.notice.future", LocaleManagerFactory.getInstance().getLocale().formatDate(start.getTime())));
        }
        else
        {
          // course started in the past but did the course end?
          Calendar end = course.getEndDate();          
          // Calendar.after returns false for a null argument, so a course with no end date gets no
          // past-end notice.
          if(now.after(end))
          {
            bc = new Breadcrumb();
            bc.setContent(bundle.getString("course.unavailable.notice.past", LocaleManagerFactory.getInstance().getLocale().formatDate(end.getTime())));
          }
        }
        
        // At most one date notice is added, because the future-start and past-end branches exclude
        // each other.
        if(bc != null)
          _breadcrumbs.add(1, bc);
      }
      
      // Shows an import notice while the course carries a valid import task id.
      if (Id.isValid(course.getImportTaskId())) 
      {
          String backgroundJobMsg = null;
          String importTaskId = course.getImportTaskId().toExternalString();
          boolean reloadProgress = false;
          boolean canCloseReceipt = false; 
          
          try
          {
              // The status comes from the latest queued task for the course, not from the stored
              // import task id, which is only used in messages and polling.
              QueueTask task = QueuedTaskManager.getLatestTaskByCourse(course);
              QueueTask.Status taskStatus = task == null ? null : task.getStatus();
              
              // Only show if not complete or if user has course.actions-import-package.EXECUTE
              if (null != taskStatus && 
                 (taskStatus != QueueTask.Status.COMPLETE && taskStatus != QueueTask.Status.COMPLETE_ERRORS || 
                 SecurityUtil.userHasEntitlement(COURSE_ACTIONS_IMPORT_PKG))) {

                  // Entitled users get the task title, a status span with id import_progress, and
                  // a link to the import log; they can close the notice only once the task is
                  // COMPLETE or COMPLETE_ERRORS.
                  if (SecurityUtil.userHasEntitlement(COURSE_ACTIONS_IMPORT_PKG)) {
                      canCloseReceipt = QueueTask.Status.COMPLETE.equals(taskStatus) 
                              || QueueTask.Status.COMPLETE_ERRORS.equals(taskStatus);
                      String taskTitle = task.getTitle();
                      String statusText = "<span id=\"import_progress\">" + task.getDisplayableStatus() + "</span>";
                      NavigationItemControl nic = NavigationItemControl.createInstance("cp_package_import_log_files");
                      backgroundJobMsg = bundle.getString("course.import.inprogess", new String[]
                                                   {taskTitle, statusText, 
                      "<a href=\"" + nic.getUrl() + "\" class='areceipt'>", "</a>"});
                      // Tells the page to keep refreshing the import_progress span with status
                      // updates.
                      reloadProgress = true;
                  } else {
                      // Users without the entitlement get a generic message whose argument comes
                      // from service.level.C for organizations and service.level.F for courses.
                      backgroundJobMsg = bundle.getString("course.import.inprogress.student", 
                                                   bundle.getString("service.level." + (course.isOrganization() ? "C" : "F")));
                  }
              }
          }
          catch (Exception e)
          {
              // Any failure while reading the task is logged and turned into a notice: entitled
              // users see the unclear-status message with the task id, others see the generic
              // message.
              LogServiceFactory.getInstance().logError("Failed to check and clear import task id " + course.getId(), e);
              // Something went wrong checking status. Tell the user to contact admin.
              if (SecurityUtil.userHasEntitlement(COURSE_ACTIONS_IMPORT_PKG)) 
              {
                  backgroundJobMsg = bundle.getString("course.import.unclear", importTaskId);
              } else {
                  backgroundJobMsg = bundle.getString("course.import.inprogress.student", 
                                               bundle.getString("service.level." + (course.isOrganization() ? "C" : "F")));
              }
          }
          
          // A null message means nothing is shown and no scripts are added.
          if(backgroundJobMsg != null) 
          {
              JspResourceIncludeUtil.getThreadInstance().addJsFile("/javascript/cookie.js");
              // Either a quoted JavaScript expression that calls page.cleanTaskId with the course
              // id when the notice is closed, or the literal false, which makes the notice
              // impossible to close.
              String canCloseParam = canCloseReceipt 
                      ? "'page.cleanTaskId(\"COURSE_ID\")'".replace("COURSE_ID", course.getId().toExternalString()) : "false";
              JspResourceIncludeUtil.getThreadInstance().addOnLoadJsSnippet("new page.NestedInlineConfirmation('warning', '" + JsResource.encode(backgroundJobMsg) + "', false, $('contentPanel') || $('portalPane'), "
                             + canCloseParam + ", '', false, false, 0, false, 0, true );");
              // Polling is started only on the entitled path where the status span exists.
              if (reloadProgress) {
                  JspResourceIncludeUtil.getThreadInstance().addOnLoadJsSnippet("page.rewriteTaskStatusUntilDone('import_progress', '" + importTaskId + "', '"+course.getId().toExternalString()+"');");
              }
          }
      }
      
      // Display the bulk delete task message and refresh its status while the task runs
      if (Id.isValid(course.getBulkDeleteTaskId())) 
      {
        String backgroundJobMsg = null;
        String bulkDeleteTaskId = course.getBulkDeleteTaskId().toExternalString();
        boolean reloadProgress = false;
        boolean canCloseReceipt = false;
        
        try
        {
           // Unlike the import case, this loads the exact task recorded on the course; a missing
           // task gives a null status, and then no notice is shown.
           QueueTask task = QueueTaskDbLoader.Default.getInstance().loadById(course.getBulkDeleteTaskId());
           QueueTask.Status taskStatus = task == null ? null : task.getStatus();
           
           // Only show if not complete or if user has the course recycle entitlement
           if (null != taskStatus && 
              (taskStatus != QueueTask.Status.COMPLETE && taskStatus != QueueTask.Status.COMPLETE_ERRORS || 
              CourseEntitlement.COURSE_RECYCLE_EXECUTE.isEntitled())) {

               if (CourseEntitlement.COURSE_RECYCLE_EXECUTE.isEntitled()) {
                   canCloseReceipt = QueueTask.Status.COMPLETE.equals(taskStatus) 
                           || QueueTask.Status.COMPLETE_ERRORS.equals(taskStatus);
                   String taskTitle = task.getTitle();
                   // The span id recycle_progress must match the id polled below.
                   String statusText = "<span id=\"recycle_progress\">" + task.getDisplayableStatus() + "</span>";
                   backgroundJobMsg = bundle.getString("course.recycle.inprogress", new String[]
                                                   {taskTitle, statusText});
                   reloadProgress = true;
               } else {
                   // Users without the entitlement get the same generic student message that the
                   // import notice uses.
                   backgroundJobMsg = bundle.getString("course.import.inprogress.student", 
                                                      bundle.getString("service.level." + (course.isOrganization() ? "C" : "F")));
               }
           }
        }
        catch (Exception  e)
        {
         LogServiceFactory.getInstance().logError("Failed to check and clear bulk delete task id " + course.getId(), e);
         // Something went wrong checking status. Tell the user to contact admin.
         if (CourseEntitlement.COURSE_RECYCLE_EXECUTE.isEntitled())
         {
             // Entitled users are given the bulk delete task id so the failed status check can be
             // tracked down.
             backgroundJobMsg = bundle.getString("course.recycle.unclear", bulkDeleteTaskId);
         } else {
             backgroundJobMsg = bundle.getString("course.import.inprogress.student", 
                                            bundle.getString("service.level." + (course.isOrganization() ? "C" : "F")));
         }
        }
        
        if(backgroundJobMsg != null) 
        {
            JspResourceIncludeUtil.getThreadInstance().addJsFile("/javascript/cookie.js");
            String canCloseParam = canCloseReceipt 
                    ? "'page.cleanTaskId(\"COURSE_ID\")'".replace("COURSE_ID", course.getId().toExternalString()) : "false";
            JspResourceIncludeUtil.getThreadInstance().addOnLoadJsSnippet("new page.NestedInlineConfirmation('warning', '" + JsResource.encode(backgroundJobMsg) + "', false, $('contentPanel') || $('portalPane'), "
                           + canCloseParam + ", '', false, false, 0, false, 0, true );");
            if (reloadProgress) {
                // Polls recycle_progress until the task finishes, in the same way as the import
                // notice.
                JspResourceIncludeUtil.getThreadInstance().addOnLoadJsSnippet("page.rewriteTaskStatusUntilDone('recycle_progress', '" + bulkDeleteTaskId + "', '"+course.getId().toExternalString()+"');");
            }
        }
    }           
  }
}
    
  /**
   * Render the breadcrumb bar to the given writer
   * @param w
   */
  @Override
  public void render(Writer w) throws IOException
  {
    // Log the breadcrumb trail of the calling JSP, if enabled.
    AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
    	// Logging failures are caught and logged here so they can never stop the bar from
    	// rendering.
    	try {
            logBreadcrumbForJsp();
        } catch (Exception e) {
            LogServiceFactory.getInstance().logError("Error logging JSP", e);
        }                
        return null;
    }); 
    
    // Must run before the template receives the breadcrumb list, because it inserts notice crumbs
    // and sets the root crumb's menu HTML.
    setRootBreadcrumbContextMenuHtml();
    
    JspResourceIncludeUtil resourceIncludeUtil = JspResourceIncludeUtil.getThreadInstance();
    
    // Script files and onload snippets are registered only when the thread's resource include
    // utility is enabled; the template is rendered either way.
    if(resourceIncludeUtil.isEnabled())
    {
      BbResourceBundle tagsBundle = BundleManagerFactory.getInstance().getBundle("ng_tags");
      boolean showInstructions = UserPageInstructionsSettingUtil.getShowPageInstructions();

      // Both labels are encoded because they are placed inside single-quoted JavaScript strings in
      // the toggler snippet.
      String showHelpText = JsResource.encode(tagsBundle.getString("viewtoggle.editmode.showHelp"));
      String hideHelpText = JsResource.encode(tagsBundle.getString("viewtoggle.editmode.hideHelp"));
      
      // Help is assumed only when the user shows page instructions, so the toggler never claims
      // help exists while instructions are off.
      if(!showInstructions)
        _assumeThereIsHelp = false;      
      
      // The prefix only affects the DWR facade path; engine.js and the other scripts use fixed
      // paths.
      String prefix = (String) _pageContext.getRequest().getAttribute(SERVLET_CONTEXT_PATH_OVERRIDE);
      if (prefix == null) {
         prefix = "";
      }
     
      resourceIncludeUtil.addJsFile(prefix + "dwr_open/interface/UserPageInstructionsSettingDWRFacade.js");
      resourceIncludeUtil.addJsFile("/javascript/dwr/engine.js");
      
      // Creates the help toggler on load with the instruction setting, both labels and the final
      // help flag.
      resourceIncludeUtil.addOnLoadJsSnippet("new page.PageHelpToggler("+showInstructions+", '"+showHelpText+"', '"+hideHelpText+"', "+_assumeThereIsHelp+" );");

      resourceIncludeUtil.addJsFile("/javascript/ngui/breadcrumbs.js");
      resourceIncludeUtil.addOnLoadJsSnippet("breadcrumbs.rightMostNavItem = '" + _navItem + "';");
      
      // The parent URL is taken from the second-to-last crumb, so it is only set when the list has
      // at least two entries.
      if(_breadcrumbs.size() > 1)
      {
        Breadcrumb parentBreadcrumb = _breadcrumbs.get(_breadcrumbs.size()-2);
        resourceIncludeUtil.addOnLoadJsSnippet("breadcrumbs.rightMostParentURL = '" + parentBreadcrumb.getHref() + "';");  
      }
    }
    
    // Parameters set below feed this template; evaluate then writes the finished HTML to the
    // writer.
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("page/breadcrumbBar.vm");
    
    if(_lockUnlockToggleRenderer != null) 
    {
      // Each sub-renderer returns its HTML as a string, which is passed to the template as a named
      // parameter.
      template.setParameter("viewLockUnlockToggleHtml", _lockUnlockToggleRenderer.render());      
    }
    
    if(_viewToggleRenderer != null)
    {
      template.setParameter("viewToggleHtml", _viewToggleRenderer.render());
    }
    if(_courseThemeSwitchRenderer != null) {
      // The theme switch also needs its script and two bundle messages for the alert shown after a
      // theme is saved.
      template.setParameter("themeSwitchHtml", _courseThemeSwitchRenderer.render());
      
      // theme switching JS handler
      resourceIncludeUtil.addJsFile("/javascript/ngui/courseTheme.js");
      
      // JS bundle messages for the alert when switching themes
      BbResourceBundle courseBundle = BundleManagerFactory.getInstance().getBundle("course");
      resourceIncludeUtil.addJsBundleMessage(courseBundle, "cm.design.save.successful.course");
      resourceIncludeUtil.addJsBundleMessage(courseBundle, "cm.design.save.course.theme.success");
    }

    // These five parameters are always set, whatever options were chosen.
    template.setParameter("viewPrintIcon", _showPrint);
    template.setParameter("breadcrumbs", _breadcrumbs);
    template.setParameter("idSuffix", _idSuffix);
    template.setParameter("subclass", _subCssClass);
    template.setParameter("showRoot", _showRoot);
    
    if (_includeCourseMenuIcon)
    {
      template.setParameter("includeCourseMenu", _includeCourseMenuIcon);
    }

    Context ctx = ContextManagerFactory.getInstance().getContext();
    
    // The course breadcrumb rendering hook is added only in a course environment, with a course
    // context, and when the context is not overridden to the admin panel.
    if(BreadcrumbHelper.isCourseEnvironment(_environment) && ctx.hasCourseContext() && !Context.OverrideType.ADMIN_PANEL.equals(ctx.getContextOverride()))
    {
      template.setParameter("courseBreadcrumbControlRenderingHook", RenderingHookUtil.getContent(RenderingHookKey.CourseBreadcrumbControl));
    }

    // Writes the evaluated template to the writer passed to render.
    template.evaluate(w);
  }
  
  /**
   * If breadcrumbs are enabled, and logging is enabled, log current breadcrumb to logs
   */
  private void logBreadcrumbForJsp() {
      // Package prefix removed from generated JSP class names; its length gives the substring
      // start index below.
      final String blackboardPath = "blackboard.web.";
      // Logging is off unless the bbconfig.logging.logjspbreadcrumb property parses as true; the
      // default is false.
      Boolean logJspBreadcrumb =  Boolean.valueOf(ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.logging.logjspbreadcrumb", "false"));

      if(logJspBreadcrumb && null != _breadcrumbs && _breadcrumbs.size() > 0) {
          try {
              // This should look like a URL - strip the initial package name and
              // prefix the request context path followed by "/web/".
              int startIndex = blackboardPath.length();
              
              String logName = "breadcrumb-jsp";
              String logFileName = "logs/" + logName + ".txt";
              
              // Find the JSP class file depending on the stack trace
              for(StackTraceElement se:  (new Exception()).getStackTrace()) {
                  String fileName = se.getFileName();
                  if(null != fileName && fileName.endsWith("_jsp.java")) {
                      StringBuilder sb = new StringBuilder();
                      sb.append("");
                      // Without a page context, a fixed text replaces the context path so the line
                      // is still written.
                      if (null == _pageContext) {
                          sb.append("Context Unavailable - pageContext not set");
                      } else {
                          sb.append(((HttpServletRequest)_pageContext.getRequest()).getContextPath());
                      }                      
                      sb.append("/web/");                      
                      String className = se.getClassName();
                      // Removes a fixed number of leading characters, based on the prefix length.
                      // For example, blackboard.web.course.content_jsp becomes course.content_jsp,
                      // then course/content_jsp, then course/content.jsp.
                      className = className.substring(startIndex);
                      className = className.replaceAll("\\.", "/");
                      className = className.replaceAll("_jsp$", ".jsp");
                      
                      // Strip JSP mangling done by Tomcat
                      className = className.replaceAll("_005f", "_");
                      className = className.replaceAll("_002d", "-");
                      className = className.replaceAll("_002e", ".");
                      
                      sb.append(className);
                      sb.append("|");
                      
                      // Just use path trail.
                      boolean started = false;
                      // Null crumbs and crumbs without content are skipped, and separators appear
                      // only between included entries. For example, Course and Content give the
                      // text "COURSE > CONTENT" after the pipe.
                      for(Breadcrumb b: _breadcrumbs) {
                          if(null != b) {
                              String content = b.getContent();
                              
                              if(null != content) {
                                  if(started) {
                                      sb.append(" > ");
                                  } else {
                                      started = true;
                                  }
                                  
                                sb.append(content.toUpperCase());                                  
                              }
                          }
                      }
                      
                      LogService ls = LogServiceFactory.getInstance();
                      Log log = ls.getConfiguredLog(logName);
                      
                      // The dedicated file log is created on first use at DEBUG verbosity, writing
                      // to logs/breadcrumb-jsp.txt.
                      if(null == log) {
                          // Create the log file
                          try {
                              ls.defineNewFileLog(logName, logFileName, LogService.Verbosity.DEBUG, false);
                              log = ls.getConfiguredLog(logName);
                          } catch (Throwable t) {
                              ExceptionUtil.checkForThreadDeath(t);
                              t.printStackTrace(System.err);
                          }
                      }
                      
                      // If the file log could not be created, the line goes to the default log
                      // service instead.
                      if(null == log) {
                          ls.logError(sb.toString());
                      } else {
                          log.logError(sb.toString());
                      }
                      
                      return;
                  }
              }
          } catch (Throwable t) {
              // Failures are passed to ExceptionUtil.checkForThreadDeath and then printed to
              // standard error instead of being thrown, so logging never breaks rendering.
              ExceptionUtil.checkForThreadDeath(t);
              t.printStackTrace(System.err);
          }          
      }
  }

  /**
   * When set, render adds the switch HTML as themeSwitchHtml together with courseTheme.js and its
   * alert messages; null leaves the switch out.
   */
  public void setCourseThemeSwitchRenderer(CourseThemeSwitchRenderer courseThemeSwitchRenderer)
  {
    _courseThemeSwitchRenderer = courseThemeSwitchRenderer;
  }
  
  public CourseThemeSwitchRenderer getCourseThemeSwitchRenderer()
  {
    return _courseThemeSwitchRenderer;
  }
}
