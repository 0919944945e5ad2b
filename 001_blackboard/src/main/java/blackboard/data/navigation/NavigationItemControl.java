package blackboard.data.navigation;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.role.RoleUtil;
import blackboard.data.user.User;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.navigation.NavigationApplicationDbLoader;
import blackboard.persist.navigation.NavigationItemDbLoader;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.security.SecurityUtil;
import blackboard.util.BundleUtil;
import blackboard.util.StringUtil;
import blackboard.util.resolver.Resolver;

/**
 * A navigation item as shown to the current user: its label and description localized, its URL
 * with the context parameters resolved, and whether it is available and the user may use it.
 */
public class NavigationItemControl
{
  /**
   * The request parameter that carries the editing mode of the navigation item pages.
   */
  public static final String MODE_PARAMETER = "mode";

  /**
   * The bundle the labels of the built-in items are keys of.
   */
  private static final String BUNDLE = "navigation_item";

  private final NavigationItem _navigationItem;

  protected NavigationItemControl( NavigationItem navigationItem )
  {
    _navigationItem = navigationItem;
  }

  /**
   * Returns the control of the navigation item with the given internal handle.
   *
   * @throws PersistenceException when there is no such item or it cannot be loaded
   */
  public static NavigationItemControl createInstance( String internalHandle ) throws PersistenceException
  {
    return new NavigationItemControl( NavigationItemDbLoader.Default.getInstance().loadByInternalHandle( internalHandle ) );
  }

  public static NavigationItemControl createInstance( NavigationItem navigationItem )
  {
    return new NavigationItemControl( navigationItem );
  }

  /**
   * Returns the editing mode of the current request (its "mode" parameter), or null outside a
   * request or when none is given.
   */
  public static String getMode()
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    if ( ctx == null || !ctx.hasRequestContext() )
    {
      return null;
    }
    return StringUtil.isEmpty( ctx.getRequestParameter( MODE_PARAMETER ) ) ? null : ctx.getRequestParameter( MODE_PARAMETER );
  }

  public NavigationItem getNavigationItem()
  {
    return _navigationItem;
  }

  public String getHandle()
  {
    return _navigationItem.getInternalHandle();
  }

  /**
   * Returns the label: the text of the navigation_item bundle when the stored label is a key of
   * it, else the stored label.
   */
  public String getLabel()
  {
    return localize( _navigationItem.getLabel() );
  }

  public String getDescription()
  {
    return localize( _navigationItem.getDescription() );
  }

  /**
   * Returns the item's href with the context parameters (course id, user...) resolved.
   */
  public String getUrl()
  {
    String href = _navigationItem.getHref();
    if ( StringUtil.isEmpty( href ) )
    {
      return "";
    }
    return Resolver.defaultResolving( href );
  }

  /**
   * Returns the large icon of the item: that of its application, or null when the item has no
   * application or the application has no large icon.
   *
   * @throws PersistenceRuntimeException when the application cannot be loaded
   */
  public String getLargeIcon()
  {
    String application = _navigationItem.getApplication();
    if ( StringUtil.isEmpty( application ) )
    {
      return null;
    }
    try
    {
      String icon = NavigationApplicationDbLoader.Default.getInstance().loadByApplication( application ).getLargeIcon();
      return StringUtil.isEmpty( icon ) ? null : icon;
    }
    catch ( KeyNotFoundException e )
    {
      return null;
    }
    catch ( PersistenceException e )
    {
      throw new PersistenceRuntimeException( e );
    }
  }

  /**
   * Returns whether the item is enabled.
   */
  public boolean isAvailable()
  {
    return _navigationItem.getIsEnabled();
  }

  /**
   * Returns whether the current user holds the entitlement the item asks for (items without one
   * are open to everybody).
   */
  public boolean userHasAccess()
  {
    String uid = _navigationItem.getEntitlementUid();
    return StringUtil.isEmpty( uid ) || SecurityUtil.userHasEntitlement( uid );
  }

  /**
   * Returns whether the given user may use the item in the course: he must hold the item's
   * entitlement, and the item's tool must be open to him there.
   */
  public boolean userHasAccess( User user, Course course, CourseMembership membership )
  {
    if ( RoleUtil.isUserSystemAdmin( user ) )
    {
      return true;
    }
    if ( !userHasAccess() )
    {
      return false;
    }
    String application = _navigationItem.getApplication();
    return StringUtil.isEmpty( application )
        || NavigationApplicationUtil.isCourseAppVisibleToUser( course, user, membership, application, false, false );
  }

  private String localize( String text )
  {
    if ( StringUtil.isEmpty( text ) )
    {
      return text;
    }
    String localized = BundleUtil.getMessage( BUNDLE, text );
    return StringUtil.isEmpty( localized ) ? text : localized;
  }
}
