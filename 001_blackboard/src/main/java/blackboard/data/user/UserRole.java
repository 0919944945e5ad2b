/*
 * Holds one user's assignment to an institution role as named entries in the inherited attribute
 * set, which typed getters and setters read and write by key; a new object starts with unset ids,
 * a null batch uid and row status 0.
 */
package blackboard.data.user;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * A secondary institution (portal) role of a user; the primary one is the user's portal role id.
 */
public class UserRole extends BbObject
{
  private static final long serialVersionUID = 837691208831447366L;

  /**
   * One DataType shared by every instance and returned by getDataType.
   */
  public static final DataType DATA_TYPE = new DataType( UserRole.class );

  /**
   * Each key seeded here must match the key its accessors use; RowStatus is set here but no method
   * in this class reads or changes it.
   */
  public UserRole()
  {
    _bbAttributes.setId( "UserId", Id.UNSET_ID );
    _bbAttributes.setId( "PortalRoleId", Id.UNSET_ID );
    _bbAttributes.setString( "DataIntegrationSIROpBatchUID", null );
    _bbAttributes.setId( "DataSourceId", Id.UNSET_ID );
    _bbAttributes.setInteger( "RowStatus", 0 );
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Id getUserId()
  {
    return _bbAttributes.getSafeId( "UserId" );
  }

  public void setUserId( Id userId )
  {
    _bbAttributes.setId( "UserId", userId );
  }

  public Id getPortalRoleId()
  {
    return _bbAttributes.getSafeId( "PortalRoleId" );
  }

  public void setPortalRoleId( Id portalRoleId )
  {
    _bbAttributes.setId( "PortalRoleId", portalRoleId );
  }

  public Id getDataSourceId()
  {
    return _bbAttributes.getSafeId( "DataSourceId" );
  }

  public void setDataSourceId( Id dataSourceId )
  {
    _bbAttributes.setId( "DataSourceId", dataSourceId );
  }

  /**
   * Returns the batch uid that data integration gave this role assignment, or null.
   */
  public String getBatchUid()
  {
    return _bbAttributes.getString( "DataIntegrationSIROpBatchUID" );
  }

  /**
   * Writes the same attribute key that getBatchUid reads, so the two must change together.
   */
  public void setBatchUid( String batchUid )
  {
    _bbAttributes.setString( "DataIntegrationSIROpBatchUID", batchUid );
  }
}
