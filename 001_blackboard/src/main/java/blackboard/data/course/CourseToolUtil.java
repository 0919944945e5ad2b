package blackboard.data.course;

import blackboard.data.blti.BasicLTIPlacement;
import blackboard.data.navigation.CourseToc;
import blackboard.data.navigation.CourseToolSettings;
import blackboard.data.navigation.NavigationApplication;
import blackboard.data.navigation.NavigationApplicationUtil;
import blackboard.data.navigation.NavigationItem;
import blackboard.data.navigation.SimpleCourseNavigationApplication;
import blackboard.data.navigation.ToolSettings;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.impl.IdWrapper;
import blackboard.persist.navigation.CourseTocDbLoader;
import blackboard.persist.navigation.NavigationApplicationDbLoader;
import blackboard.persist.navigation.NavigationItemDbLoader;
import blackboard.persist.navigation.ToolSettingsManagerFactory;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.impl.GuestUtil;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.blti.BasicLTIPlacementManager;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.course.CourseEntitlement;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.PlugInManager;
import blackboard.platform.plugin.PlugInManagerFactory;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Utility class used for accessing information about course tools.
 */
@PublicAPI
public class CourseToolUtil
{
  private static final String APP_RESOURCE_BUNDLE = "application";
  private static final String APP_CONTENT_BUNDLE   = "content";
  /**
   * Determines whether the tool is available for the user based on the user's identity, current course, 
   * and the course membership.
   * 
   * @param application internal handle of the application
   * @return true if the application is available to the user.
   * @throws PersistenceException
   */
  public static boolean isToolAvailableForCurrentCourseUser(String application)
  throws PersistenceException
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    return isToolAvailableForCourseUser(application, ctx.getUser(), ctx.getCourse(), ctx.getCourseMembership());
  }

  /**
   * Determines whether the tool is available for the user based on the user's identity, current course, 
   * and the course membership.
   * 
   * @param application internal handle of the application
   * @param membership
   * @return true if the application is availble for the user.
   * @throws PersistenceException
   */
  public static boolean isToolAvailableForCourseUser(String application,
                                                     CourseMembership membership)
  throws PersistenceException
  {
    Course course = CourseDbLoader.Default.getInstance().loadById(membership.getCourseId());
    User user  = UserDbLoader.Default.getInstance().loadById(membership.getUserId());
    return isToolAvailableForCourseUser(application, user, course, membership);
  }
  

  /**
   * Determines whether the tool/course is available for the user based on the user's identity and current course membership.
   * 
   * @param application internal handle of the application
   * @param user 
   * @param course
   * @return true if the application is available to the user based on their membership.
   * @throws PersistenceException
   */
  public static boolean isToolAvailableForCourseUser(String application,
                                                     User user,
                                                     Course course)
  throws PersistenceException
  {
    CourseMembership membership = null;
    try {
      membership = CourseMembershipDbLoader.Default.getInstance().loadByCourseAndUserId(course.getId(), user.getId());
    }
    catch (KeyNotFoundException knfe) {
      String msg = "No membership for user <" + user.getUserName() + "> and course <" +
          course.getCourseId() + ">.";
      LogServiceFactory.getInstance().logDebug(msg);
      // Allow membership to remain null.
    }
    catch (PersistenceException pe) {
      String msg = "Unexpected exception loading membership for user <" + user.getUserName() +
          "> and course <" + course.getCourseId() + ">.";
      LogServiceFactory.getInstance().logError(msg, pe);
    }
    // When the membership cannot be found or fails to load, the check still runs with a null
    // membership rather than failing.
    return isToolAvailableForCourseUser(application, user, course, membership);
  }
  
  /**
   * Determines whether the tool/course is available for the user based on the user's identity and current course membership.
   * 
   * @param application internal handle of the application
   * @param user 
   * @param course
   * @param membership
   * @return true if the application is available to the user based on their membership.
   * @throws PersistenceException
   */
  public static boolean isToolAvailableForCourseUser(String application,
                                                     User user,
                                                     Course course,
                                                     CourseMembership membership)
  throws PersistenceException
  {
    // ensure the application can be performed
    if (StringUtil.isEmpty(application))
    {
      // An empty application handle counts as always available.
      return true;
    }
    return NavigationApplicationUtil.isCourseAppVisibleToUser(course, user, membership, application);
  }

    /**
     * Determines whether the tool/course is available for the user based on the user's identity and current course membership.
     * You can control whether it takes the course customization into account, or just the default state.
     *
     * @param application internal handle of the application
     * @param user
     * @param course
     * @param membership
     * @param considerVisibility
     * @return true if the application is available to the user based on their membership.
     *
     */
  public static boolean isToolAvailableForCourseUser(String application,
                                                     User user,
                                                     Course course,
                                                     CourseMembership membership,
                                                     boolean considerVisibility)
  {
    // ensure the application can be performed
    if (StringUtil.isEmpty(application))
    {
      return true;
    }
    // The membership-free flag passed here is always false. Only considerVisibility comes from the
    // caller.
    return NavigationApplicationUtil.isCourseAppVisibleToUser(course, user, membership, application, false, considerVisibility);
  }
  
  /**
   * Returns whether the user is a guest user for the given membership. The
   * membership is useful here because the guest user has an administrator role,
   * and this is the only way to determine if the user is acting in the guest
   * role or the administrator role.
   * 
   * @param user
   *          The user instance to test.
   * @param membership
   *          The membership to user.
   * @return True if this user is a guest; false otherwise.
   */
  public static boolean isGuestUser(User user, CourseMembership membership) {
    return GuestUtil.isGuest(user, membership);
  }
  
  /**
   * Returns list of course tools for a given course id, type and filter.
   * Additionally specifying to exclude all in use tools.  
   *  
   * @param courseId
   * @param type
   * @param filter
   * @param excludeInUseItems
   *  
   * @return List of tools.
   * @throws PersistenceException
   */  
  public static List<SimpleCourseNavigationApplication> getCourseToolsByTypeAndFilter(Id courseId,  
      NavigationApplicationDbLoader.Type type, NavigationApplicationDbLoader.Filter filter, boolean excludeInUseItems) 
  throws PersistenceException
  {
    if (type == null || courseId == null)
      throw new IllegalArgumentException("Valid type and courseId must be specified.");
    if (filter == null)
      filter = NavigationApplicationDbLoader.Filter.BB;
    // First get all tool settings.
    List<CourseToolSettings> courseToolSettings = ToolSettingsManagerFactory.getInstance().loadAllCourseToolSettings(courseId, CourseToolSettings.CourseToolType.Application, false);
    // Now filter this list based on the given criteria.
    courseToolSettings = NavigationApplicationUtil.applyFilter(courseToolSettings, filter, false);
    // At this point we have a list we can parse into our simplified NavigationApplication data.
    return sortCourseTools(parseSimpleCourseNavApp(courseToolSettings, excludeInUseItems));
    
  }
  
  /**
   * Parse out a list of SimpleCourseNavigationApplications from a provided list of 
   * course tool settings.
   * 
   * @param courseToolSettings
   * @param excludeInUseItems
   * 
   * @return simpleCourseNavAppList
   */
  private static List<SimpleCourseNavigationApplication> parseSimpleCourseNavApp(List<CourseToolSettings> courseToolSettings, 
      boolean excludeInUseItems)
  throws KeyNotFoundException, PersistenceException
  {
    List<SimpleCourseNavigationApplication> simpleCourseNavApps = new ArrayList<SimpleCourseNavigationApplication>();
    for (CourseToolSettings setting : courseToolSettings)
    {
      // Skip locked off tools, then check if the tool is in use
      if (setting.getToolEnabledSetting().getAvailability() == ToolSettings.Availability.LockedOff)
        continue;
      NavigationItem navItem = null;
      try
      {
        navItem = NavigationItemDbLoader.Default.getInstance().loadByApplicationAndComponentType(setting.getIdentifier(), NavigationItem.ComponentType.COURSE_ENTRY);
      }
      catch (KeyNotFoundException e)
      {
        // A tool with no course-entry navigation item is skipped, not reported as an error.
        continue;
      }
      
      if (navItem != null && excludeInUseItems)
      {
        List<CourseToc> tocList = CourseTocDbLoader.Default.getInstance().loadByCourseIdAndInternalHandle(setting.getCourseId(), navItem.getInternalHandle());  
        // When excludeInUseItems is true, a tool that already has a table-of-contents entry in
        // this course is left out.
        if (CollectionUtils.notEmpty(tocList))
          continue;
      }
      
      // Now add the app to the list
      NavigationApplicationDbLoader.Type type = setting.getType() == ToolSettings.Type.Course ? 
          NavigationApplicationDbLoader.Type.COURSE : NavigationApplicationDbLoader.Type.ORG;
      
      Id appId = setting.getCourseApplicationId();
      // A tool with no course application id uses "0" as its id string.
      String strAppId = appId == null ? "0" : IdWrapper.getPk1AsString(appId);
      
      // create a simplified version of course navigation application
      SimpleCourseNavigationApplication simpleCourseNavApp = new SimpleCourseNavigationApplication(strAppId, setting.getIdentifier(), type, 
          setting.getApplicationLabel(), IdWrapper.getPk1AsString(setting.getCourseId()));
      // populate its properties
      simpleCourseNavApp.setEnabled(setting.getToolEnabledSetting().isAvailable());
      simpleCourseNavApp.setVisible(setting.isVisible());
      simpleCourseNavApp.setAllowGuest(setting.getGuestAllowedSetting().isAvailable());
      simpleCourseNavApp.setCanAllowGuest(setting.getGuestAllowedSetting().isApplicable());
      simpleCourseNavApp.setAllowObserver(setting.getObserverAllowedSetting().isAvailable());
      simpleCourseNavApp.setCanAllowObserver(setting.getObserverAllowedSetting().isApplicable());
      
      // lastly, if present, populate plugin and proxy tool information (to determine its launching method)
      NavigationApplication app = setting.getApplication();
      if (app != null)
      {
        Id pluginId = app.getPlugInId();
        Id proxyToolId = app.getProxyToolId();
        if (pluginId != null)
          simpleCourseNavApp.setPluginId(pluginId.toExternalString());       
        if (proxyToolId != null)
          simpleCourseNavApp.setProxyToolId(proxyToolId.toExternalString());
        
        // hide instructor-only BLTI placements
        if (Id.isValid(app.getBasicLTIPlacementId()))
        {
          try
          {
            BasicLTIPlacement placement = BasicLTIPlacementManager.Factory.getInstance().loadById(app.getBasicLTIPlacementId(), false);
            if (placement.isInstructorOnly())
            // don't add this one if it's instructor-only.
              continue; 
          }
          catch (KeyNotFoundException knfe)
          {
            LogServiceFactory.getInstance().logError("BLTI Placement not found", knfe);
            continue;
          }
        }
      }
      
      // add this created tool object
      simpleCourseNavApps.add(simpleCourseNavApp); 
    }
    return simpleCourseNavApps;
  }

  /**
   * Helper method to sort the given list of simple course navigation
   * applications.
   * 
   * @param unsortedList
   * @return the applications sorted by localized label
   * @throws PersistenceException
   */
  public static List<SimpleCourseNavigationApplication> sortCourseTools(List<SimpleCourseNavigationApplication> unsortedList)
      throws PersistenceException
  {
    BundleManager bundleMgr = BundleManagerFactory.getInstance();
    BbResourceBundle bundle = bundleMgr.getBundle("coursemenu");
    String unavailableToolSymbol = bundle.getString("unavailableToolSymbol");
    List<SimpleCourseNavigationApplication> result = new ArrayList<SimpleCourseNavigationApplication>();
    Map<String, SimpleCourseNavigationApplication> resultMap = new TreeMap<String, SimpleCourseNavigationApplication>();
    if (unsortedList != null)
    {
      for (SimpleCourseNavigationApplication app : unsortedList)
      {
    	        String strLabel;
        // if it is Portfolio tool and portfolio is not enabled, do not add the
        // Portfolio course menu item to the main menu.
        if (PortfolioToolsUtil.isPortfolioToolAndPortfolioIsDisabled(app.getApplicationName()))
          continue;
        // Any application whose name contains "content" is removed from the list.
        if(app.getApplicationName().contains(APP_CONTENT_BUNDLE))
        	  continue;
        strLabel = getLocalizedLabelForCourseTools(app.getApplicationLabel(), app.getPluginId(), APP_RESOURCE_BUNDLE);

        // Disabled tools get the unavailable symbol added before they are keyed. A disabled tool
        // therefore sorts and deduplicates separately from an enabled tool that has the same base
        // label.
        if (!app.isEnabled())
          strLabel += " " + unavailableToolSymbol;
        app.setApplicationLabel(strLabel);
        // The TreeMap sorts tools by their final label. Two tools with the same label collapse
        // into one, and the later tool replaces the earlier.
        resultMap.put(strLabel, app);
      }
      result.addAll(resultMap.values());
    }
    return result;
  }

  /**
   * Return localized label for Course Tools given a label and plug-in id.
   * If plug-in id is present and has localized label for the given key, that value is returned.
   * Else the localized label in Services bundle is returned
   * 
   * @param strLabelKey
   * @param strPluginId
   * @param strResourceBundle
   * @return strLabel
   * @throws PersistenceException 
   */
  public static String getLocalizedLabelForCourseTools(String strLabelKey, String strPluginId, String strResourceBundle)
    throws PersistenceException
  {
    String strLabel = "";
    // An empty key gives back "", with no lookup.
    if(StringUtil.notEmpty(strLabelKey))
    {
      // The plug-in's "common" bundle is tried first, and only when the plug-in is localized.
      // After that the service bundle is tried, then the raw key is used as the label.
      if (StringUtil.notEmpty(strPluginId))
      {
        Id pluginId = Id.generateId(PlugIn.DATA_TYPE, strPluginId);
        if (pluginId != Id.UNSET_ID){
          PlugInManager pluginMgr = PlugInManagerFactory.getInstance();
          if (pluginMgr.isPlugInLocalized(pluginId)) 
          strLabel = LocalizationUtil.getBundleString("common", strLabelKey, pluginId);
        }
      }
      if(StringUtil.isEmpty(strLabel))
      {
        // A null or empty bundle name falls back to "application".
        if(StringUtil.isEmpty(strResourceBundle))
          strResourceBundle = APP_RESOURCE_BUNDLE;
        strLabel = LocalizationUtil.getServiceBundleString(strResourceBundle, strLabelKey);
      }
      if(StringUtil.isEmpty(strLabel))
        strLabel = strLabelKey;
    }
    return strLabel;
  }
  
  /**
   * Returns whether or not the current user can configure tools.
   * For example, whether a user should see a course tool configure link.
   * 
   * @return True if the course/org user can configure tools, false otherwise.
   */
  public static boolean canUserConfigureTools()
  {
    return CourseEntitlement.COURSE_CONFIGURE_TOOLS_EXECUTE.isEntitled();
  }
}
