package blackboard.portal.data;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.navigation.Tab;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * The family of module layouts of a portal tab: the layouts that users choose between on that tab
 * share it (table layout_family, one row per tab).
 */
@Table( "layout_family" )
public class LayoutFamily extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType( LayoutFamily.class );

  /**
   * Stays the unset id until a tab is set; the column refers to a row of the tab table.
   */
  @Column( "tab_pk1" )
  @RefersTo( Tab.class )
  private Id _tabId = Id.UNSET_ID;

  public Id getTabId()
  {
    return _tabId;
  }

  public void setTabId( Id tabId )
  {
    _tabId = tabId;
  }
}
