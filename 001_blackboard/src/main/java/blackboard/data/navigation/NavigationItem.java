package blackboard.data.navigation;

import blackboard.base.BbEnum;
import blackboard.data.BbObject;
import blackboard.persist.DataType;

/**
 * An entry of the platform's navigation: a menu item, a course tool entry or an administrator
 * panel entry. Items are found by their internal handle and grouped by family and sub group;
 * the href may hold context parameters that are resolved when the item is shown.
 */
public class NavigationItem extends BbObject
{
  private static final long serialVersionUID = 623316649170875981L;

  public static final DataType DATA_TYPE = new DataType( NavigationItem.class );

  /**
   * Each attribute gets a default here so the getters below find it on a new item.
   */
  public NavigationItem()
  {
    _bbAttributes.setString( "InternalHandle", null );
    _bbAttributes.setString( "Label", null );
    _bbAttributes.setString( "Description", null );
    _bbAttributes.setString( "Href", null );
    _bbAttributes.setString( "Family", null );
    _bbAttributes.setString( "SubGroup", null );
    _bbAttributes.setString( "Application", null );
    _bbAttributes.setString( "EntitlementUid", null );
    _bbAttributes.setBoolean( "LaunchInd", false );
    // New items start enabled and visible, which is a mask of 3.
    _bbAttributes.setBoolean( "IsEnabled", true );
    _bbAttributes.setBoolean( "IsVisible", true );
    _bbAttributes.setBbEnum( "ComponentType", ComponentType.DEFAULT );
    _bbAttributes.setBbEnum( "NavigationType", NavigationType.DEFAULT );
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public String getInternalHandle()
  {
    return _bbAttributes.getString( "InternalHandle" );
  }

  public void setInternalHandle( String internalHandle )
  {
    _bbAttributes.setString( "InternalHandle", internalHandle );
  }

  public String getLabel()
  {
    return _bbAttributes.getString( "Label" );
  }

  public void setLabel( String label )
  {
    _bbAttributes.setString( "Label", label );
  }

  public String getDescription()
  {
    return _bbAttributes.getString( "Description" );
  }

  public void setDescription( String description )
  {
    _bbAttributes.setString( "Description", description );
  }

  public String getHref()
  {
    return _bbAttributes.getString( "Href" );
  }

  public void setHref( String href )
  {
    _bbAttributes.setString( "Href", href );
  }

  public String getFamily()
  {
    return _bbAttributes.getString( "Family" );
  }

  public void setFamily( String family )
  {
    _bbAttributes.setString( "Family", family );
  }

  public String getSubGroup()
  {
    return _bbAttributes.getString( "SubGroup" );
  }

  public void setSubGroup( String subGroup )
  {
    _bbAttributes.setString( "SubGroup", subGroup );
  }

  public String getApplication()
  {
    return _bbAttributes.getString( "Application" );
  }

  public void setApplication( String application )
  {
    _bbAttributes.setString( "Application", application );
  }

  /**
   * Returns the entitlement a user needs to use the item, or null.
   */
  public String getEntitlementUid()
  {
    return _bbAttributes.getString( "EntitlementUid" );
  }

  public void setEntitlementUid( String entitlementUid )
  {
    _bbAttributes.setString( "EntitlementUid", entitlementUid );
  }

  /**
   * Returns whether the item opens in a new window.
   */
  public boolean getLaunchInd()
  {
    return _bbAttributes.getSafeBoolean( "LaunchInd" );
  }

  public void setLaunchInd( boolean launchInd )
  {
    _bbAttributes.setBoolean( "LaunchInd", launchInd );
  }

  public boolean getIsEnabled()
  {
    return _bbAttributes.getSafeBoolean( "IsEnabled" );
  }

  public void setIsEnabled( boolean isEnabled )
  {
    _bbAttributes.setBoolean( "IsEnabled", isEnabled );
  }

  public boolean getIsVisible()
  {
    return _bbAttributes.getSafeBoolean( "IsVisible" );
  }

  public void setIsVisible( boolean isVisible )
  {
    _bbAttributes.setBoolean( "IsVisible", isVisible );
  }

  public ComponentType getComponentType()
  {
    return (ComponentType) _bbAttributes.getBbEnum( "ComponentType" );
  }

  public void setComponentType( ComponentType componentType )
  {
    _bbAttributes.setBbEnum( "ComponentType", componentType );
  }

  public NavigationType getNavigationType()
  {
    return (NavigationType) _bbAttributes.getBbEnum( "NavigationType" );
  }

  public void setNavigationType( NavigationType navigationType )
  {
    _bbAttributes.setBbEnum( "NavigationType", navigationType );
  }

  /**
   * Sets the enabled (bit 1) and visible (bit 2) flags at once.
   */
  public void setIsEnabledMask( Mask mask )
  {
    // Only bits 1 and 2 are read and the rest are ignored. For example, 5 gives enabled and not
    // visible, and 6 gives visible and not enabled. The mask must not be null.
    setIsEnabled( mask.isSet( 1 ) );
    setIsVisible( mask.isSet( 2 ) );
  }

  /**
   * Returns the enabled (bit 1) and visible (bit 2) flags.
   */
  public Mask getIsEnabledMask()
  {
    // For example, enabled but not visible gives 1, and both give 3. A round trip through
    // setIsEnabledMask drops any other bit.
    return new Mask( ( getIsEnabled() ? 1 : 0 ) | ( getIsVisible() ? 2 : 0 ) );
  }

  /**
   * Where an item appears: in a menu, as a course tool or on the administrator panel.
   */
  public static final class ComponentType extends BbEnum
  {
    private static final long serialVersionUID = 6094713020893374112L;

    /**
     * The constants must come before DEFAULT. Static fields initialize in order, so a DEFAULT
     * declared first would be given a null.
     */
    public static final ComponentType MENU_ITEM = new ComponentType( "MENU_ITEM" );
    public static final ComponentType COURSE_ENTRY = new ComponentType( "COURSE_ENTRY" );
    public static final ComponentType ADMIN_ENTRY = new ComponentType( "ADMIN_ENTRY" );
    /**
     * The constructor gives new items this default, a menu item.
     */
    public static final ComponentType DEFAULT = (ComponentType) defineDefault( MENU_ITEM );

    private ComponentType( String fieldName )
    {
      super( fieldName );
    }

    public static ComponentType[] getValues()
    {
      return (ComponentType[]) getValues( ComponentType.class );
    }
  }

  /**
   * Whether an item belongs to the course navigation or to the system navigation.
   */
  public static final class NavigationType extends BbEnum
  {
    private static final long serialVersionUID = -4511216960834316279L;

    public static final NavigationType COURSE = new NavigationType( "COURSE" );
    public static final NavigationType SYSTEM = new NavigationType( "SYSTEM" );
    /**
     * The constructor gives new items this default, the system navigation.
     */
    public static final NavigationType DEFAULT = (NavigationType) defineDefault( SYSTEM );

    private NavigationType( String fieldName )
    {
      super( fieldName );
    }

    public static NavigationType[] getValues()
    {
      return (NavigationType[]) getValues( NavigationType.class );
    }
  }
}
