package blackboard.data.content.avlrule;

import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * One institution role named by the access list of an ACL criteria; met by users holding that role.
 */
public class ACLPortalRolePredicate extends ACLPredicate
{
  private static final long serialVersionUID = 7019254319008817153L;

  public static final DataType DATA_TYPE = new DataType( ACLPortalRolePredicate.class );

  public ACLPortalRolePredicate()
  {
    // Starts unset, like the CriteriaId set in ACLPredicate.
    _bbAttributes.setId( "PortalRoleId", Id.UNSET_ID );
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /**
   * The institution role whose holders meet this entry; UNSET_ID until setPortalRoleId.
   */
  public Id getPortalRoleId()
  {
    return _bbAttributes.getSafeId( "PortalRoleId" );
  }

  public void setPortalRoleId( Id portalRoleId )
  {
    _bbAttributes.setId( "PortalRoleId", portalRoleId );
  }
}
