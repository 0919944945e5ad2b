package blackboard.data.navigation;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * The placement of a portal tab in a tab group (the tabs of one role or institution): which tab,
 * which group, and its position there.
 */
@Table( "tab_tab_group" )
public class TabTabGroup extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType( TabTabGroup.class );

  /**
   * The tab and group ids stay UNSET_ID until set, so a new placement refers to neither.
   */
  @Column( "tab_pk1" )
  @RefersTo( Tab.class )
  private Id _tabId = Id.UNSET_ID;

  @Column( "tab_group_pk1" )
  @RefersTo( TabGroup.class )
  private Id _tabGroupId = Id.UNSET_ID;

  /**
   * This is the position within this group, independent of the tab's own position column.
   */
  @Column( "position" )
  private int _position;

  public Id getTabId()
  {
    return _tabId;
  }

  public void setTabId( Id tabId )
  {
    _tabId = tabId;
  }

  public Id getTabGroupId()
  {
    return _tabGroupId;
  }

  public void setTabGroupId( Id tabGroupId )
  {
    _tabGroupId = tabGroupId;
  }

  public int getPosition()
  {
    return _position;
  }

  public void setPosition( int position )
  {
    _position = position;
  }
}
