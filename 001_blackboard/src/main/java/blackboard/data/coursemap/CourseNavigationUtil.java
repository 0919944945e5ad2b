/*
 * Static helpers that decide whether course navigation tools and content links are available to a
 * user, and which tree icon to show for a tool, an application or a link. Availability combines
 * the item control's access rule, the course's own navigation item record and the tool
 * availability settings; the content check applies this to each link of a link-type item. Icon
 * lookups load the navigation application by name, take its first non-empty icon and turn it into
 * a URL, falling back to the control's large icon. Load failures are caught and end in false or a
 * null icon.
 */
package blackboard.data.coursemap;

import blackboard.data.content.Content;
import blackboard.data.content.Link;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.CourseToolUtil;
import blackboard.data.navigation.CourseNavigationApplicationType;
import blackboard.data.navigation.CourseNavigationItem;
import blackboard.data.navigation.NavigationApplication;
import blackboard.data.navigation.NavigationItem;
import blackboard.data.navigation.NavigationItemControl;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.navigation.CourseNavigationItemDbLoader;
import blackboard.persist.navigation.NavigationApplicationDbLoader;
import blackboard.persist.navigation.NavigationItemDbLoader;
import blackboard.persist.user.impl.GuestUtil;
import blackboard.persist.user.impl.ObserverUtil;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.ImageUrlUtil;
import blackboard.util.StringUtil;
import blackboard.util.resolver.Resolver;

public class CourseNavigationUtil {

  public static boolean isNavigationItemAvailableInCourse(NavigationItemControl nic, User user, Course course, CourseMembership membership, Boolean bypassguest, boolean considerVisible)
      throws PersistenceException
  {
    // A null bypassguest means the flag is worked out from the user and membership, so guests skip
    // the access check.
    return isNavigationItemAvailableInCourse(nic, user, course, membership, bypassguest == null ? GuestUtil.isGuest(user, membership) : bypassguest.booleanValue(), considerVisible);
  }
  
  public static boolean isNavigationItemAvailableInCourse(NavigationItemControl nic, User user, Course course, CourseMembership membership, boolean byPassGuestUsers)
      throws PersistenceException
  {
      // Shorthand that checks tool availability with considerVisibleFlag false.
      return isNavigationItemAvailableInCourse(nic, user, course, membership, byPassGuestUsers, false);
  }
  
  /**
   * Will verify if a given tool is available to the user in a given course
   * 
   * @param nic
   * @param user
   * @param course
   * @param membership
   * @param byPassGuestUsers
   * @return
   * @throws PersistenceException
   */
  public static boolean isNavigationItemAvailableInCourse(NavigationItemControl nic, User user, Course course, CourseMembership membership, boolean byPassGuestUsers, 
      boolean considerVisibleFlag)
    throws PersistenceException
  {
    // Starts as available and is cleared by any failed check; the access check runs only when
    // guests are not bypassed.
    boolean result = true;
    
    if(! byPassGuestUsers){
      if (! nic.userHasAccess(user, course, membership)) {
        result = false;
      }
    }

    if (result) {
      CourseNavigationItem cni = CourseNavigationItemDbLoader.Default.getInstance().loadByCourseIdAndInternalHandle(
          course.getId(), nic.getHandle());
      // A control whose handle has no navigation item in this course is unavailable, and the later
      // checks are skipped.
      if (cni == null) {
        result = false;
        return result;
      }

      // The tool-level check and the enabled flag both run even if one already failed; either one
      // can clear the result.
      if (!CourseToolUtil.isToolAvailableForCourseUser(nic.getNavigationItem().getApplication(), user, course, membership, considerVisibleFlag)) {
        result = false;
      }

      if (!cni.getIsEnabled()) {
        result = false;
      }
    }
    return result;
  }
  
  /**
   * True when the item's application record has a plug-in id set; any failure while loading,
   * including a missing record, gives false without logging.
   */
  public static boolean isNavigationItemFromPlugin(NavigationItem ni) {
    
    try {
    NavigationApplication na = NavigationApplicationDbLoader.Default.getInstance().loadByApplication(ni.getApplication());
      return na.getPlugInId().getIsSet();
    }
    catch (Exception e) {
      return false;
    }
    
  }
  
  
  /**
   * True when the application record holds a valid Basic LTI placement id; load failures give
   * false.
   */
  public static boolean isNavigationItemLTIPlacement(NavigationItem ni) {
    try {
      NavigationApplication na = NavigationApplicationDbLoader.Default.getInstance().loadByApplication(ni.getApplication());
      return Id.isValid(na.getBasicLTIPlacementId());
    }
    catch (Exception e) {
      return false;
    }
  }
  
  /**
   * The application's icon wins; the control's large icon is used only when the application yields
   * an empty value.
   */
  public static String getTreeIconForNavigationItem(NavigationItemControl nic) {
    String result = getTreeIconForApplication(nic.getNavigationItem().getApplication());
    
    if (StringUtil.isEmpty(result)) {
      
        String navIcon = nic.getLargeIcon();
        if (StringUtil.notEmpty(navIcon)) {
          result = navIcon;
        }
      
    }
    
    return result;
  }
  
  public static String getTreeIconForApplication (String application) {
    String result = null;
    if (StringUtil.notEmpty(application)) {
      try {
        NavigationApplication app = NavigationApplicationDbLoader.Default.getInstance().loadByApplication(application);
        result = getTreeIconForApplication(app);
       
      }
      catch (Exception e) {
        // An application that cannot be loaded is logged as a warning and the icon stays null.
        LogServiceFactory.getInstance().logWarning("Application does not exist: " + application, e);
      }
    }
    
    return result;
  }
  
  /**
   * Picks the tree icon, then the large icon, then the small icon, taking the first non-empty one.
   */
  public static String getTreeIconForApplication (NavigationApplication application) {
    String result = null;
    if (StringUtil.notEmpty(application.getTreeIcon())) {
      result = application.getTreeIcon();
    } else if (StringUtil.notEmpty(application.getLargeIcon())) {
      result = application.getLargeIcon();
    } else if (StringUtil.notEmpty(application.getSmallIcon())) {
      result = application.getSmallIcon();
    }
    
    //needs to be resolved
    if (StringUtil.notEmpty(result) && (!result.startsWith("/") && !result.startsWith("http://") && !result.startsWith("https://"))) {
      result = ImageUrlUtil.getTitlebarIcon(result);
    }
    else {
      result = Resolver.getDefaultResolver().resolve(result);
    }
    
    return result;
  }
  
  @SuppressWarnings("static-access")
  public static String getTreeIconForLink(Link link) {
    String result = null;
    try {
      Link.ReferredToType type = link.getReferredToType();
      String application = null;
      
      if (type == Link.ReferredToType.BLOG_JOURNAL) {
        application = CourseNavigationApplicationType.BLOGS.getApplicationString();
      } else if (type == Link.ReferredToType.COLLAB_SESSION) {
        application = CourseNavigationApplicationType.COLLAB.getApplicationString();
      } else if (type == Link.ReferredToType.CONTENT) {
        application = CourseNavigationApplicationType.CONTENT_AREA.getApplicationString();
      } else if (type == Link.ReferredToType.FORUM) {
        application = CourseNavigationApplicationType.DISCUSSION_BOARD.getApplicationString();
      } else if (type == Link.ReferredToType.GROUP) {
        application = CourseNavigationApplicationType.GROUPS.getApplicationString();
      } else if (type == Link.ReferredToType.STAFF_INFO) {
        application = CourseNavigationApplicationType.STAFF_INFO.getApplicationString();;
      } else if (type == Link.ReferredToType.TOOL) {
        // Tool links load the referenced navigation item, so its application icon or the control's
        // large icon is used.
        NavigationItem ni = NavigationItemDbLoader.Default.getInstance().loadById(link.getReferredToId());
        NavigationItemControl nic = NavigationItemControl.createInstance(ni);
        String navIcon = CourseNavigationUtil.getTreeIconForNavigationItem(nic);
        if (StringUtil.notEmpty(navIcon)) {
          result = navIcon;
        }
      }
      
      // Only the mapped types reach this lookup, since tool links leave application null.
      if (StringUtil.isEmpty(result) && StringUtil.notEmpty(application)) {
        result = CourseNavigationUtil.getTreeIconForApplication(application);
      }
            
    } catch (Exception e) {
      // Any failure is logged and whatever icon was found so far, usually null, is returned.
      LogServiceFactory.getInstance().logWarning("Problem getting icon for Link - using default", e);
    }
    
    return result;
  }
  
  /**
   * Utility method to check if content is associated with a Link to an 
   * unavailable tool and therefore should not be available
   */
  public static boolean isAssociatedToolAvailable(Course course, User user, CourseMembership membership, Content contentItem, boolean isGuest, boolean isObserver)
  {
    // Guest and observer restrictions come from the content's own allow flags.
    boolean notAvailForGuestOrObserver = (isGuest && !contentItem.getAllowGuests()) || (isObserver && !contentItem.getAllowObservers());
    //If content is not a link, check for guest and observer
    if(contentItem.getRenderType() != Content.RenderType.LINK)
    {
      // Non-link content depends only on those guest and observer flags.
      return !notAvailForGuestOrObserver;
    }
    // Every link must pass; a link item with no links counts as available, since allMatch on an
    // empty stream is true.
    return contentItem.getLinks().stream().allMatch(link -> 
    {
      try
      {
        NavigationItemControl nic = null;
        Link.ReferredToType type = link.getReferredToType();
        // Forum and tool links are judged only by the tool's availability, not by the content's
        // guest and observer flags; the null bypass flag lets guest status be derived.
        if(type == Link.ReferredToType.FORUM) {
          nic = NavigationItemControl.createInstance(CourseNavigationApplicationType.DISCUSSION_BOARD.getApplicationString());
          return isNavigationItemAvailableInCourse(nic, user, course, membership, (Boolean)null, false);
        } else if(type == Link.ReferredToType.TOOL) {
          NavigationItem ni = NavigationItemDbLoader.Default.getInstance().loadById(link.getReferredToId());
          nic = NavigationItemControl.createInstance(ni);
          return isNavigationItemAvailableInCourse(nic, user, course, membership, (Boolean)null, false);
        }
      }
      catch(Exception e)
      {
        LogServiceFactory.getInstance().logError("Error loading associated tool for content link.", e);
        // A load error fails this link and so the whole item.
        return false;
      }
      
      // Links to any other target fall back to the guest and observer rule.
      return !notAvailForGuestOrObserver;
    });
  }
  /**
   * Utility method to check if content is associated with a Link to an 
   * unavailable tool and therefore should not be available
   */
  public static boolean isAssociatedToolAvailable(Content contentItem)
  {
      // Reads course, membership, user and guest and observer status from the current context
      // before delegating to the full check.
      Context ctx = ContextManagerFactory.getInstance().getContext();
      CourseMembership cm = ctx.getCourseMembership();
      Course course = ctx.getCourse();
      User user = ctx.getUser();
      boolean isGuest = GuestUtil.isGuestInCourseAccessContext();;
      boolean isObserver = ObserverUtil.isCurrentContextUserObserver();
      
      return isAssociatedToolAvailable(course, user, cm, contentItem, isGuest, isObserver);
  }
}
