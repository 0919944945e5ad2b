/*
 * Holds a portal branding assignment as named attributes: which branding, for which host name and
 * optionally which institution role, plus an availability flag.
 */
package blackboard.portal.data;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * Ties a portal branding to the virtual host name (and institution role) it is shown for.
 */
public class BrandAssociation extends BbObject
{
  private static final long serialVersionUID = 776887557272593538L;

  public static final DataType DATA_TYPE = new DataType( BrandAssociation.class );

  public BrandAssociation()
  {
    // New associations start with unset branding and role ids, no host name, and availability set
    // to true.
    _bbAttributes.setId( "PortalBrandingId", Id.UNSET_ID );
    _bbAttributes.setId( "PortalRoleId", Id.UNSET_ID );
    _bbAttributes.setString( "HostName", null );
    _bbAttributes.setBoolean( "IsAvailable", true );
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Id getPortalBrandingId()
  {
    return _bbAttributes.getSafeId( "PortalBrandingId" );
  }

  public void setPortalBrandingId( Id portalBrandingId )
  {
    _bbAttributes.setId( "PortalBrandingId", portalBrandingId );
  }

  /**
   * @return the institution role the association is for; null when it applies to all roles
   */
  public Id getPortalRoleId()
  {
    // A missing attribute and an unset id are both reported as null, so callers need only a null
    // test to find an association covering all roles.
    Id roleId = _bbAttributes.getId( "PortalRoleId" );
    return roleId == null || !roleId.isSet() ? null : roleId;
  }

  public void setPortalRoleId( Id portalRoleId )
  {
    _bbAttributes.setId( "PortalRoleId", portalRoleId );
  }

  public String getHostName()
  {
    return _bbAttributes.getString( "HostName" );
  }

  public void setHostName( String hostName )
  {
    _bbAttributes.setString( "HostName", hostName );
  }

  public boolean getIsAvailable()
  {
    return _bbAttributes.getSafeBoolean( "IsAvailable" );
  }

  public void setIsAvailable( boolean isAvailable )
  {
    _bbAttributes.setBoolean( "IsAvailable", isAvailable );
  }
}
