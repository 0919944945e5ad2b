package blackboard.platform.plugin;

import blackboard.data.content.CourseDocument;
import blackboard.data.navigation.NavigationItem;
import blackboard.data.navigation.NavigationItemControl;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.navigation.NavigationItemDbLoader;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.UnsetContextException;
import blackboard.platform.course.CourseEntitlement;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.AccessManagerServiceFactory;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.security.authentication.HttpAuthManager;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceFactory;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.vxi.service.VirtualSystemException;
import blackboard.util.EditModeUtil;
import blackboard.util.FileUtilEx;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This is a utility class that provides useful logic commonly used by plug-ins.
 *
 *
 */
@PublicAPI
public class PlugInUtil
{
  /**
   * Context path prefix of all deployed plug-ins for web services
   */
  public static final String PLUGIN_NET_CONTEXT_PATH_PREFIX = "/webapps-net/";

  /**
   * Context path prefix of all deployed plug-ins
   */
  public static final String PLUGIN_CONTEXT_PATH_PREFIX = "/webapps/";

  /**
   * Cached lazily by addCssFile. It is static and unsynchronized, so concurrent first calls may
   * each look it up and assign it.
   */
  private static StyleExtension _styleExtension;

  /**
   * Returns a fully-qualified path to the plugin's config folder on the server
   *
   * @param vid
   * @param handle
   * @return the config directory
   * @throws PlugInException A general-purpose exception
   */
  public static File getConfigDirectory(String vid, String handle)
  throws PlugInException
  {
    return new PlugInConfig(vid, handle).getConfigDirectory();
  }

  /**
   * Returns a fully-qualified path to the plugin's content folder on the server
   *
   * @param vid
   * @param handle
   * @return the server content folder path for the given PIN
   * @throws PlugInException general exception
   */
  public static File getContentDirectory(String vid, String handle)
  throws PlugInException
  {
    // Any failure, such as an unknown plug-in or a directory error, is wrapped in one
    // PlugInException.
    try
    {
      PlugInManager pinMgr = PlugInManagerFactory.getInstance();
      PlugIn plugIn = pinMgr.getPlugIn(vid, handle);
      return pinMgr.getPlugInDir(plugIn);
    }
    catch (Exception e )
    {
      throw new PlugInException("Content directory creation failed.", e);
    }
  }

  /**
   * Returns a fully-qualified path to the plugin's log folder on the server
   *
   * @param vid
   * @param handle
   * @return the log directory
   */
  public static File getLogDirectory(String vid, String handle)
  {
    // The shared parent directory is created with the privileges of this class, so plug-in code on
    // the call stack does not need file permission for it.
    File logDir = new File(ConfigurationServiceFactory.getInstance().getBlackboardDir(), "logs/plugins");

    try {
      AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
        public Object run() throws Exception {
          FileUtilEx.mkdirs(logDir);
          return null;
        }
      });
    } catch (PrivilegedActionException e) {
      throw new RuntimeException("Failed to create parent log directory", e);
    }

    // For example, vid "acme" and handle "tool" give logs/plugins/acme-tool. The privileged block
    // above covers only the parent directory, so creating this one runs with the caller's
    // permissions.
    File pluginDir = new File(logDir, vid + "-" + handle);
    FileUtilEx.mkdirs(pluginDir);
    return pluginDir;
  }

  /**
   * Checks to ensure that the current context user has authorization to the plugin servlet.
   *
   * @param request the request
   * @param response the response
   * @param entitlement the user must have any of these entitlements to pass authorization
   * @return True if authorized
   * @exception PlugInException general exception
   */
  private static boolean isAuthorizedFor(HttpServletRequest request, HttpServletResponse response, String entitlement[])
          throws PlugInException
  {
    try
    {
      // Authentication is checked first. When it fails, the login redirect has already been sent,
      // and false is returned even if the entitlement check passes.
      boolean isAuthenticated = ensureAuthenticatedUser(request, response);

      // Passes if the user holds any one of the listed entitlements, not all of them.
      if (SecurityUtil.userHasAnyEntitlements(entitlement))
      {
        return isAuthenticated;
      }
      else
      {
        // Sends the access-denied redirect, which always returns false.
        return sendAccessDeniedRedirect(request, response);
      }
    }
    catch ( Exception e )
    {
      throw new PlugInException("Authentication failed.", e);
    }
  }

  /**
   * Checks to ensure that the current context user has authorization to the plugin servlet
   * for the system admin area.
   *
   * @param request
   * @param response
   * @return True if authorized
   * @throws PlugInException
   */
  public static boolean authorizeForSystemAdmin(
      HttpServletRequest request, HttpServletResponse response)
  throws PlugInException
  {
    // A new array on each call, so the entitlement list can't be changed between checks.
    return isAuthorizedFor(request, response, new String[] {PlugInConstants.SYSTEM_ADMIN_VIEW});
  }

  /**
   * Checks to ensure that the current context user has authorization to the plugin servlet
   * for the course area.
   *
   * @param request
   * @param response
   * @return True if authorized
   * @throws PlugInException
   */
  public static boolean authorizeForCourse(
      HttpServletRequest request, HttpServletResponse response)
  throws PlugInException
  {
    return isAuthorizedFor(request, response, new String[] {PlugInConstants.COURSE_VIEW});
  }

  /**
   * Requires the course control panel view entitlement.
   */
  public static boolean authorizeForCourseControlPanel(
      HttpServletRequest request, HttpServletResponse response)
  throws PlugInException
  {
    return isAuthorizedFor(request, response,
        new String[] { PlugInConstants.COURSE_CONTROL_PANEL_VIEW });
  }

  /**
   * Convenience function for checking course entitlements.
   *
   * @param request
   * @param response
   * @return True if authorized
   * @throws PlugInException
   */

  public static boolean authorizeForCourseEditableContent(
      HttpServletRequest request, HttpServletResponse response)
  throws PlugInException {
    // Either modify or create permission is enough.
    return isAuthorizedFor(request, response,
        new String[]{PlugInConstants.MODIFY_COURSE_CONTENT, PlugInConstants.CREATE_COURSE_CONTENT});
  }

  public static boolean authorizeForCourseContentAvailability(
      HttpServletRequest request, HttpServletResponse response)
  throws PlugInException {
    // Either the availability or the general modify entitlement is enough.
    return isAuthorizedFor(request, response,
        new String[]{PlugInConstants.MODIFY_COURSE_CONTENT_AVAILABILITY, PlugInConstants.MODIFY_COURSE_CONTENT});
  }

  public static boolean authorizeForCourseControlPanelContent(
      HttpServletRequest request, HttpServletResponse response)
  throws PlugInException {
    // Only the modify entitlement is accepted here.
    return isAuthorizedFor(request, response,
        new String[]{PlugInConstants.MODIFY_COURSE_CONTENT});
  }

  /**
   * If user is authenticated, return true.  Otherwise
   * send to the login servlet and return false.
   *
   * @param request the request
   * @param response the response
   * @return True if authenticated
   * @exception IOException if error sending to the login servlet
   */
  public static boolean ensureAuthenticatedUser(HttpServletRequest request, HttpServletResponse response)
  throws IOException
  {
    // A request with no authenticated session is redirected to login. The caller must stop writing
    // to the response when this returns false.
    BbSession bbSession = BbSessionManagerServiceFactory.getInstance().getSession(request);
    if (!bbSession.isAuthenticated())
    {
      AccessManagerServiceFactory.getInstance().sendLoginRedirect(request, response);
      return false;
    }
    return true;
  }

  /**
   * Send a redirect to the access denied page and return false.
   *
   * @param request the request
   * @param response the response
   * @return False
   * @exception IOException if error sending the redirect
   */
  public static boolean sendAccessDeniedRedirect(HttpServletRequest request, HttpServletResponse response)
  throws IOException
  {
    HttpAuthManager.sendAccessDeniedRedirect(request, response);
    return false;
  }

  /**
   * Returns a handle, given the <code>CourseDocument</code>, that can be used by
   * the <code>ContentRenderer</code> to look up the correct urlNavMapping, and produce
   * a url that the navigator can use.
   *
   * @param courseDoc the course document
   * @return the navigation item handle for the given course document
   * @deprecated this method is no longer necessary and should not be used
   */
  @Deprecated
  public static String getNavItemHandle(CourseDocument courseDoc)
  {
    // Always returns the same constant, whatever document is passed in.
    return "control_panel";
  }

  /**
   * Returns the editable content return URL that will be used to return the user to
   * a particular location within the editable content pages.
   *
   * @param contentId the content id
   * @param courseId the course id
   * @return the return URL to the editable content pages
   */
  public static String getEditableContentReturnURL(Id contentId, Id courseId)
  {
    // Both ids must be non-null: toExternalString is called on them before the null check in the
    // string overload.
    return getEditableContentReturnURL(contentId.toExternalString(), courseId.toExternalString());
  }

  /**
   * Returns the display content return URL that will be used to return the user to
   * a particular location within the content pages.
   *
   * @param contentId the content id
   * @param courseId the course id
   * @return the return URL to the display content pages
   */
  public static String getDisplayContentReturnURL(Id contentId, Id courseId)
  {
    return getDisplayContentReturnURL(contentId.toExternalString(), courseId.toExternalString());
  }

  /**
   * Returns the editable content return URL that will be used to return the user to
   * a particular location within the editable content pages.
   *
   * @param contentId the content pk_string
   * @param courseId the course pk_string
   * @return the return URL to the editable content pages
   */
  public static String getEditableContentReturnURL(String contentId, String courseId)
  {
    String returnUrl = "/webapps/blackboard/content/listContentEditable.jsp?content_id=" + contentId;

    // Unless the course ID is null or the pk_string of the system course...
    if ((null != courseId))
    {
      Id systemId = null;
      try
      {
        // If the system course can't be loaded, systemId stays null and the course id is always
        // appended.
        systemId = CourseDbLoader.Default.getInstance().loadSystemCourse().getId();
      }
      catch (Exception e)
      {
      }
      // The system course id is left out of the URL. For example, a non-system course "_5_1" adds
      // "&course_id=_5_1".
      if (null == systemId || !systemId.getExternalString().equals(courseId))
      {
        // Print the course ID as a query parameter.
        returnUrl += "&course_id=" + courseId;
      }
    }

    // If currently editing in navigation item control, include mode parameter.
    if ( null != NavigationItemControl.getMode() )
    {
      // Any non-null mode adds "quick"; the actual mode value is not passed on.
      returnUrl += "&mode=quick";
    }

    return returnUrl;
  }

  /**
   * Returns the display content return URL that will be used to return the user to
   * a particular location within the content pages.
   *
   * @param contentId the content pk_string
   * @param courseId the course pk_string
   * @return the return URL to the display content pages
   */
  public static String getDisplayContentReturnURL(String contentId, String courseId)
  {
    String returnUrl = "/webapps/blackboard/content/listContent.jsp?content_id=" + contentId;

    // If the course ID is not null...
    if(courseId != null)
    {
      // Print the course ID as a query parameter.
      returnUrl += "&course_id=" + courseId;
    }

    return returnUrl;
  }

  /**
   * This determines which content screen should be returned to, based on what mode the user
   * is currently viewing the content areas. So on the content home page screens, there
   * are Edit Mode On/Off buttons. If the mode is on, return to the editable content
   * screens. Otherwise, return to the regular content screens.
   *
   * @param contentId the content id
   * @param courseId the course id
   * @return the return URL that goes to either display or editable content
   */
  public static String getContentReturnURL(Id contentId, Id courseId)
  {
    // The edit-mode flag is keyed by the configure-course-areas entitlement UID, not by the
    // content entitlements.
    boolean courseMenuEditMode = EditModeUtil.getEditMode(CourseEntitlement.CONFIGURE_COURSE_AREAS.getEntitlementUid());
    if (courseMenuEditMode)
    {
      return getEditableContentReturnURL(contentId, courseId);
    }
    return getDisplayContentReturnURL(contentId, courseId);
  }

  /**
   * This determines which content screen should be returned to, based on what mode the user
   * is currently viewing the content areas. So on the content home page screens, there
   * are Edit Mode On/Off buttons. If the mode is on, return to the editable content
   * screens. Otherwise, return to the regular content screens.
   *
   * @param contentId the content pk_string
   * @param courseId the course pk_string
   * @return the return URL that goes to either display or editable content
   */
  public static String getContentReturnURL(String contentId, String courseId)
  {
    // The logic is the same as the Id overload, kept so that callers holding string ids need no
    // conversion.
    boolean courseMenuEditMode = EditModeUtil.getEditMode(CourseEntitlement.CONFIGURE_COURSE_AREAS.getEntitlementUid());
    if (courseMenuEditMode)
    {
      return getEditableContentReturnURL(contentId, courseId);
    }
    return getDisplayContentReturnURL(contentId, courseId);
  }

  /**
   * @return the URL to the plugin manager.
   */
  public static String getPlugInManagerURL()
  {
    // Fixed, context-independent URLs to core tools.
    return "/webapps/plugins/execute/plugInController";
  }

  /**
   * Return the URL to the SIS Inventory Page
   *
   * @return the URL to the SIS Inventory Page
   */
  public static String getSISInventoryPageURL()
  {
    return "/webapps/dataIntegration/execute/dataIntegration/manager?cmd=display";
  }

  /**
   * Return the URL to the Authentication Manager Page
   *
   * @return the URL to the Authentication Manager Page
   */
  public static String getAuthenticationManagerPageURL()
  {
    return "/webapps/blackboard/execute/authentication/manager?cmd=display";
  }

  /**
   * @return the URL to the VTBE insert to editor page.
   */
  public static String getInsertToVtbePostUrl()
  {
    return "/webapps/wysiwyg/ch1/insertToEditorAndClose.jsp";
  }

  /**
   * Returns the URI stem that preceeds all URIs generated for
   * a particular plug-in on the server. This information may be
   * used to navigate directly to a plug-in servlet, if that information
   * is known in comple-time.
   *
   * @param vid The plug-in vendor id
   * @param handle The plug-in handle
   * @return The uri stem or an empty string on failure
   */
  public static String getUriStem(String vid, String handle)
  {
    // Any failure, including an unknown plug-in, gives an empty string. Callers appending a path
    // then get a relative path, not an exception.
    try
    {
      VirtualInstallation vi =
          ContextManagerFactory.getInstance().getContext().getVirtualInstallation();

      return getUriStem(vid, handle, vi);
    }
    catch(Exception e)
    {
      return "";
    }
  }

  /**
   * Returns the URI stem that preceeds all URIs generated for
   * a particular plug-in on the server. This information may be
   * used to navigate directly to a plug-in servlet, if that information
   * is known in comple-time.  Use only this method if the
   * caller already knows the virtual installation, otherwise, call
   * the <code>getUriStem(vid, handle)</code>
   * method.
   *
   * @param vid The plug-in vendor id
   * @param handle The plug-in handle
   * @param vi The virtual installation that contains the installed PIN
   * @return The uri stem
   */
  public static String getUriStem(String vid, String handle, VirtualInstallation vi)
  {
    // getPlugIn returns null on failure, so getUriStem may then throw a NullPointerException. The
    // two-argument overload catches it; callers of this overload do not get that protection.
    return getUriStem(getPlugIn(vid, handle), vi);
  }

  /**
   * Returns the URI stem that preceeds all URIs generated for
   * a particular plug-in on the server. This information may be
   * used to navigate directly to a plug-in servlet, if that information
   * is known in comple-time.
   *
   * @param pin The plug-in
   * @return The uri stem or an empty string on failure
   */
  public static String getUriStem(PlugIn pin)
  {
    // Only context and persistence failures are caught here. A runtime exception from getUriStem
    // is not caught.
    try
    {
      VirtualInstallation vi =
          ContextManagerFactory.getInstance().getContext().getVirtualInstallation();

      return getUriStem(pin, vi);
    }
    catch(VirtualSystemException | PersistenceException | UnsetContextException e)
    {
      return "";
    }
  }

  /**
   * If there is no trailing slash, then
   * append one.
   *
   * @param uriStem
   */
  protected static void addEndingSlashIfNecessary(StringBuilder uriStem) {
    // An empty builder also gets a slash, so the result is never empty.
    if(uriStem.length() == 0 || uriStem.charAt(uriStem.length()-1) != '/')
    {
      uriStem.append('/');
    }
  }

  /**
   * Returns the URI stem that preceeds all URIs generated for
   * a particular plug-in on the server. This information may be
   * used to navigate directly to a plug-in servlet, if that information
   * is known in comple-time.  Use only this method if the
   * caller already knows the virtual installation, otherwise, call
   * the <code>getUriStem(vid, handle)</code>
   * method.
   *
   * @param pin The plug-in
   * @param vi The virtual installation that contains the installed PIN
   * @return The uri stem
   */
  public static String getUriStem(PlugIn pin, VirtualInstallation vi)
  {
    StringBuilder uriStem = new StringBuilder();

    // isSigned returns a Boolean that may be null; null counts as unsigned.
    if(pin.isSigned() != null && pin.isSigned())
    {
      PlugInManifest manifest = pin.getManifest();

      // Only a signed plug-in may use a context path from its manifest. Everything else gets a
      // generated path.
      if(manifest.getContextPath() != null)
      {
        uriStem.append(manifest.getContextPath());
        addEndingSlashIfNecessary(uriStem);
        // The ending slash lets callers append a relative path directly
        // to build fully-qualified URLs.

        return uriStem.toString();
      }
    }

    if(pin.getDeployType() == PlugIn.DeployType.NET_WEBAPP)
    {
      uriStem.append(PLUGIN_NET_CONTEXT_PATH_PREFIX);
    }
    else
    {
      uriStem.append(PLUGIN_CONTEXT_PATH_PREFIX);
    }

    // For example, handle "acme-tool" on installation "bb1" gives "/webapps/acme-tool-bb1/".
    uriStem.append(pin.getUniqueHandle())
    .append("-").append(vi.getBbUid());
    addEndingSlashIfNecessary(uriStem);

    return uriStem.toString();
  }

  /**
   * Returns the URI for calling the specified PIN servlet.  The caller
   * of this method is expected to maintain all leading forward slashes
   * in the servlet method name.
   *
   * @param pin The plug-in
   * @param path The relative path
   * @return The uri stem or an empty string on failure
   */
  public static String getUri(PlugIn pin, String path)
  {
    try
    {
      VirtualInstallation vi =
          ContextManagerFactory.getInstance().getContext().getVirtualInstallation();

      // The stem already ends in '/', so a path starting with '/' produces a double slash.
      return PlugInUtil.getUriStem(pin, vi) + path;
    }
    catch(Exception e)
    {
      return "";
    }
  }

  /**
   * Returns the URI for calling the specified PIN servlet.  The caller
   * of this method is expected to maintain all leading forward slashes
   * in the servlet method name.
   *
   * @param vid PIN established vendor id
   * @param handle PIN defined handle
   * @param path The relative path
   * @return The uri stem or an empty string on failure
   */
  public static String getUri(String vid, String handle, String path)
  {
    // On failure the stem is empty, so only the path itself is returned.
    return PlugInUtil.getUriStem(vid, handle) + path;
  }

  /**
   * Returns the current course id from the context; the request is ignored.
   *
   * @param request the request
   * @return the current course id
   * @deprecated Use getCourseId() instead
   */
  @Deprecated
  public static Id getCourseId(HttpServletRequest request)
  {
    return getCourseId();
  }

  /**
   * Returns the current course id from the context or <code>null</code> if not set.
   *
   * @return the current course id
   */
  public static Id getCourseId()
  {
    // Can throw if no context is set, even though the documentation promises null in that case.
    return ContextManagerFactory.getInstance().getContext().getCourseId();
  }

  /**
   * Returns the plug-in for the given vendor id and handle, or null on failure
   *
   * @return the PIN
   */
  private static PlugIn getPlugIn(String vid, String handle)
  {
    try
    {
      // Every exception is swallowed and turned into null.
      return PlugInManagerFactory.getInstance().getPlugIn(vid, handle);
    }
    catch(Exception e)
    {
      return null;
    }
  }

  /**
   * This method returns the string tool type ("Course Tool", "Group Tool", "Generic Tool" or "Admin Panel Tool"
   * based on the navigation item provided.
   *
   * @param item The navigation item whose type needs to be obtained
   * @return The string category type of the navigation item that is provided as an argument
   */
  public static String getToolType(NavigationItem item)
  {

    // The bundle is loaded on each call; the family checks below run in priority order.
    BbResourceBundle _bundle = BundleManagerFactory.getInstance().getBundle("plugin");
    /* Determine if this item is an admin or group type of item */
    String family = item.getFamily();

    if("admin_main".equals(family))
    {
      /* Tools listed on the admin home page */
      return _bundle.getString("tooltype.admin.panel");
    }
    else if("communication".equals(family))
    {
      /* Tools listed on the course tools page */
      return _bundle.getString("tooltype.course.tool");
    }
    else if("agroup".equals(family))
    {
      /* Group tools are listed on a group home page */
      return _bundle.getString("tooltype.group.tool");
    }
    else if("control_panel".equals(family))
    {
      // Control panel and "0" families are both reported as generic tools.
      return _bundle.getString("tooltype.generic.tool");
    }
    else if (NavigationItem.ComponentType.ADMIN_ENTRY.equals(item.getComponentType()))
    {
      /* Special admin panel children display the label of their immediate parent */
      try
      {
        // For an admin entry, the family holds the parent item's internal handle.
        NavigationItem parent = NavigationItemDbLoader.Default.getInstance().loadByInternalHandle(item.getFamily());
        String parentLabel = NavigationItemControl.createInstance(parent).getLabel();
        return _bundle.getString("tooltype.child.tool", parentLabel);
      }
      catch(Exception ex)
      {
        // If the parent can't be loaded or labelled, the result falls back to the plain admin
        // panel label.
        return _bundle.getString("tooltype.admin.panel");
      }
    }
    else if("0".equals(family))
    {
      return _bundle.getString("tooltype.generic.tool");
    }
    else
    {
      // Unknown families count as course tools.
      return _bundle.getString("tooltype.course.tool");
    }
  }

  /**
   * Convenience method used to construct an internal handle for a navigation item.
   */
  public static String getNavigationItemInternalHandle(PlugIn plugin, String applicationName, String linkName)
  {
    // For example, vendor "acme", application "app" and link "home" give "acme-app-nav-home".
    return String.format("%s-%s-nav-%s", plugin.getVendorId(), applicationName, linkName);
  }

  /**
   * Adds a CSS file to the current request which will be included in the &lt;head&gt; tag.
   * Entry point to add css to the internal framework.
   *
   * @param href String href pointing to the URL for the css.
   */
  public static void addCssFile( final String href )
  {
    addCssFile( href, null, null, false );
  }

  /**
   * Adds a CSS file to the current request which will be included in the &lt;head&gt; tag.
   * Entry point to add css to the internal framework.
   *
   * @param href String href pointing to the URL for the css.
   * @param blackboard2Vendor vendor id as seen in the bb-manifest.xml of the b2 whose theme you want to set
   * @param blackboard2Handle handle as seen in the bb-manifest.xml of the b2 whose theme you want to set
   * @param skipThemeCss true, if you don't want to load the theme css file, false otherwise (default)
   */
  public static void addCssFile( final String href, final String blackboard2Vendor,
                                 final String blackboard2Handle, final boolean skipThemeCss )
  {
    // The extension is looked up lazily when it is not yet set or the call fails.
    try
    {
        // While the field is still null, this throws a NullPointerException, which leads into the
        // lookup below. Any other failure also triggers a new lookup and a single retry.
        _styleExtension.addCssFile( href, blackboard2Vendor, blackboard2Handle, skipThemeCss );
    }
    catch ( final Exception e )
    {
      _styleExtension = ( StyleExtension ) ExtensionRegistryFactory.getInstance()
          .getExtension( "blackboard.platform.styleExtensionImpl" );
      // If there is no implementation, the error is logged and the CSS is silently not added.
      if ( null == _styleExtension )
      {
        final String errorMsg =
            "Error adding css file given: [href='%s', b2vendor='%s', b2handle='%s', skipThemeCss='%s']. " +
                "No style extension implementation found in the system (StyleExtension.EXTENSION_POINT). " +
                "Check that the common-styles B2 is installed and available.";
        LogServiceFactory.getInstance().logError(
            String.format( errorMsg, href, blackboard2Vendor, blackboard2Handle, skipThemeCss ) );
      }
      else
      {
      // An exception thrown by this retry is not caught and reaches the caller.
      _styleExtension.addCssFile( href, blackboard2Vendor, blackboard2Handle, skipThemeCss );
      }
    }
  }

  /**
   * Method to get the style extension for unit testing
   * @return   The style extension
   */
  static StyleExtension getStyleExtension()
  {
    return _styleExtension;
  }

  /**
   * Method to set the style extension for unit testing
   * @param styleExtension   The style extension to set
   */
  static void setStyleExtension(StyleExtension styleExtension)
  {
    _styleExtension = styleExtension;
  }

  /**
   * Determine if RenderworkHook with "Frameset" exists
   */
  @SuppressWarnings({"rawtypes", "unchecked"})
  public static boolean isFrameSetHookExists() {
     try {
          // The enum is looked up by name at run time, so a missing class simply means false.
          Class keys = Class.forName("blackboard.servlet.renderinghook.RenderingHookKey");
          if (keys.isEnum()) {
               for (Object o : keys.getEnumConstants()) {  // Iterating over enum keys
                    // Matches on a substring of the constant's toString value, not on an exact
                    // name.
                    if (o.toString().contains("Frameset")) {
                         return true;
                    }
               }
          }
    } catch (ClassNotFoundException e) {
    }
    return false;
  }
}
