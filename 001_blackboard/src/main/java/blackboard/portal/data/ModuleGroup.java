package blackboard.portal.data;

import blackboard.data.BbObject;
import blackboard.data.role.PortalRole;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * The group of portal modules offered to the users of one institution (portal) role; its title
 * follows the role's name.
 */
public class ModuleGroup extends BbObject
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( ModuleGroup.class );

  /**
   * A new group has no title and an unset role id, so it matches no role until one is set.
   */
  public ModuleGroup()
  {
    _bbAttributes.setString( "Title", null );
    _bbAttributes.setId( "PortalRoleId", Id.UNSET_ID );
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public String getTitle()
  {
    return _bbAttributes.getString( "Title" );
  }

  public void setTitle( String title )
  {
    _bbAttributes.setString( "Title", title );
  }

  /** @return the id of the {@link PortalRole} whose users see this group */
  public Id getPortalRoleId()
  {
    // Unlike BrandAssociation, an unset role is returned as it is here rather than turned into
    // null.
    return _bbAttributes.getSafeId( "PortalRoleId" );
  }

  public void setPortalRoleId( Id portalRoleId )
  {
    _bbAttributes.setId( "PortalRoleId", portalRoleId );
  }
}
