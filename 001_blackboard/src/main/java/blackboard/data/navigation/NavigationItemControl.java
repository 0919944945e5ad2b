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
import blackboard.platform.security.Entitlement;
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

  /** Id of the portal tab the item is shown under, carried on its URL; null outside a tab. */
  private final String _tabId;

  private blackboard.platform.ui.strategy.UiStrategy _uiStrategy;

  protected NavigationItemControl( NavigationItem navigationItem )
  {
    this( navigationItem, null );
  }

  protected NavigationItemControl( NavigationItem navigationItem, String tabId )
  {
    _navigationItem = navigationItem;
    _tabId = StringUtil.isEmpty( tabId ) ? null : tabId;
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
   * Returns the control of the navigation item with the given internal handle, shown under the
   * given portal tab (its id goes on the item's URL as "tab_id").
   *
   * @throws PersistenceException when there is no such item or it cannot be loaded
   */
  public static NavigationItemControl createInstance( String internalHandle, String tabId ) throws PersistenceException
  {
    return new NavigationItemControl( NavigationItemDbLoader.Default.getInstance().loadByInternalHandle( internalHandle ), tabId );
  }

  /**
   * Returns the control of the navigation item, shown under the given portal tab (null for none).
   */
  public static NavigationItemControl createInstance( NavigationItem navigationItem, String tabId )
  {
    return new NavigationItemControl( navigationItem, tabId );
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
    String url = Resolver.defaultResolving( href );
    if ( _tabId != null && !url.contains( "tab_id=" ) )
    {
      url += ( url.indexOf( '?' ) < 0 ? "?" : "&" ) + "tab_id=" + java.net.URLEncoder.encode( _tabId, java.nio.charset.StandardCharsets.UTF_8 );
    }
    return url;
  }

  /**
   * Returns the window the item's link opens in: "_blank" for items that launch in a new window,
   * else null (the same window).
   */
  public String getTarget()
  {
    return _navigationItem.getLaunchInd() ? "_blank" : null;
  }

  /**
   * Returns whether the item itself is available (enabled); the tool behind it is not checked.
   */
  public boolean isNavItemAvailable()
  {
    return isAvailable();
  }

  /**
   * Returns whether the current user holds the item's entitlement; see {@link #userHasAccess()}.
   */
  public boolean getUserHasAccess()
  {
    return userHasAccess();
  }

  /**
   * Returns whether the item is shown for an organization rather than a course: the course of the
   * current context is an organization.
   */
  public boolean isForOrganization()
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    return ctx != null && ctx.getCourse() != null && ctx.getCourse().isOrganization();
  }

  /**
   * Returns the parent item: the item whose handle is this item's family, or null for a top item.
   *
   * @throws PersistenceRuntimeException when the parent cannot be loaded
   */
  public NavigationItemControl loadParent()
  {
    String family = _navigationItem.getFamily();
    if ( StringUtil.isEmpty( family ) || family.equals( getHandle() ) )
    {
      return null;
    }
    try
    {
      return new NavigationItemControl( NavigationItemDbLoader.Default.getInstance().loadByInternalHandle( family ), _tabId );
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
   * Returns the items shown under this one: the items of its family, in handle order.
   *
   * @throws PersistenceRuntimeException when they cannot be loaded
   */
  public java.util.List<NavigationItemControl> loadChildren()
  {
    java.util.List<NavigationItemControl> children = new java.util.ArrayList<>();
    try
    {
      for ( NavigationItem child : NavigationItemDbLoader.Default.getInstance().loadByFamily( getHandle() ) )
      {
        if ( !getHandle().equals( child.getInternalHandle() ) )
        {
          children.add( new NavigationItemControl( child, _tabId ) );
        }
      }
    }
    catch ( PersistenceException e )
    {
      throw new PersistenceRuntimeException( e );
    }
    return children;
  }

  /**
   * Returns the LTI placement that the item's application launches, or null when it launches none.
   *
   * @throws PersistenceRuntimeException when the application cannot be loaded
   */
  public blackboard.data.blti.BasicLTIPlacement getBLTIPlacement()
  {
    String application = _navigationItem.getApplication();
    if ( StringUtil.isEmpty( application ) )
    {
      return null;
    }
    try
    {
      blackboard.persist.Id placementId = NavigationApplicationDbLoader.Default.getInstance().loadByApplication( application )
          .getBasicLTIPlacementId();
      return blackboard.persist.Id.isValid( placementId )
          ? blackboard.platform.blti.BasicLTIPlacementManager.Factory.getInstance().loadById( placementId, false ) : null;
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
   * Returns whether the item is enabled and the application it opens is not turned off for the
   * system.
   */
  public boolean isNavItemAndToolAvailable()
  {
    String application = _navigationItem.getApplication();
    return isAvailable()
        && ( StringUtil.isEmpty( application ) || !NavigationApplicationUtil.filterNavigationApplication( application ) );
  }

  /**
   * Returns the label the current course gave the item on its course menu, or null outside a
   * course or when its menu has no entry for the item.
   */
  public String getUserLabel()
  {
    CourseToc entry = loadCourseMenuEntry();
    return entry == null || StringUtil.isEmpty( entry.getLabel() ) ? null : entry.getLabel();
  }

  /**
   * Returns the label to show: the course's own label for the item, else its localized label.
   */
  public String getDisplayLabel()
  {
    String userLabel = getUserLabel();
    return StringUtil.notEmpty( userLabel ) ? userLabel : getLabel();
  }

  /**
   * Returns the URL that the current course's menu entry for the item sends to instead of the
   * item's own, or null when there is none.
   */
  public String getRedirectUrl()
  {
    CourseToc entry = loadCourseMenuEntry();
    return entry == null || StringUtil.isEmpty( entry.getUrl() ) ? null : Resolver.defaultResolving( entry.getUrl() );
  }

  private CourseToc loadCourseMenuEntry()
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    if ( ctx == null || !blackboard.persist.Id.isValid( ctx.getCourseId() ) )
    {
      return null;
    }
    try
    {
      java.util.List<CourseToc> entries = blackboard.persist.navigation.CourseTocDbLoader.Default.getInstance()
          .loadByCourseIdAndInternalHandle( ctx.getCourseId(), getHandle() );
      return entries.isEmpty() ? null : entries.get( 0 );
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
   * Returns the trail from the top item down to this item (this item last).
   */
  public java.util.List<NavigationItemControl> loadAncestors()
  {
    java.util.LinkedList<NavigationItemControl> trail = new java.util.LinkedList<>();
    java.util.Set<String> seen = new java.util.HashSet<>();
    for ( NavigationItemControl nic = this; nic != null && seen.add( nic.getHandle() ); nic = nic.loadParent() )
    {
      trail.addFirst( nic );
    }
    return trail;
  }

  /**
   * Returns the page strategy the item was faked for (pages without a navigation item of their
   * own), or null.
   */
  public blackboard.platform.ui.strategy.UiStrategy getUiStrategy()
  {
    return _uiStrategy;
  }

  public void setUiStrategy( blackboard.platform.ui.strategy.UiStrategy uiStrategy )
  {
    _uiStrategy = uiStrategy;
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
    String uid = _navigationItem.getEntitlementUid();
    if ( StringUtil.notEmpty( uid ) && !SecurityUtil.userHasEntitlement( user, membership, new Entitlement( uid ) ) )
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
