package blackboard.data.navigation;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * A tab of the portal: a label, the navigation item it shows and its kind.
 */
@Table( "tab" )
public class Tab extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType( Tab.class );

  /**
   * The kinds of tab (tab groups).
   */
  public enum TabType
  {
    /**
     * Constant names are stored in tab_type and used as the tab_group URL parameter. Renaming a
     * constant breaks existing rows and links.
     */
    courses, community, services, admin, module, content_collection, external;

    /**
     * @return the external reference of the tab type, as portal URLs name it (the tab_group
     *         parameter): the constant's name
     */
    public String getExtRef()
    {
      return name();
    }
  }

  @Column( value = "label", multiByte = true )
  private String _label;

  @Column( "navigation_item_handle" )
  private String _navigationItemHandle;

  @Column( "tab_type" )
  private String _tabType;

  @Column( "position" )
  private int _position;

  /**
   * New tabs are enabled unless set otherwise.
   */
  @Column( "enabled_ind" )
  private boolean _isEnabled = true;

  public String getLabel()
  {
    return _label;
  }

  public void setLabel( String label )
  {
    _label = label;
  }

  /**
   * Returns the internal handle of the navigation item the tab shows.
   */
  public String getNavigationItemHandle()
  {
    return _navigationItemHandle;
  }

  public void setNavigationItemHandle( String navigationItemHandle )
  {
    _navigationItemHandle = navigationItemHandle;
  }

  /**
   * Returns the kind of the tab, or null when the stored kind is not one of {@link TabType}.
   */
  public TabType getTabType()
  {
    if ( _tabType == null )
    {
      return null;
    }
    for ( TabType type : TabType.values() )
    {
      // Matching ignores case, so a stored "COURSES" reads as courses. An unknown value gives null
      // where valueOf would throw.
      if ( type.name().equalsIgnoreCase( _tabType ) )
      {
        return type;
      }
    }
    return null;
  }

  public void setTabType( TabType tabType )
  {
    // Stores the constant's name, which the case-insensitive read in getTabType always matches.
    _tabType = tabType == null ? null : tabType.name();
  }

  public int getPosition()
  {
    return _position;
  }

  public void setPosition( int position )
  {
    _position = position;
  }

  public boolean getIsEnabled()
  {
    return _isEnabled;
  }

  public void setIsEnabled( boolean isEnabled )
  {
    _isEnabled = isEnabled;
  }
}
