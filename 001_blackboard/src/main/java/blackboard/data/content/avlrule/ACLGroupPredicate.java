package blackboard.data.content.avlrule;

import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * One course group named by the access list of an ACL criteria; met by the members of the group.
 */
public class ACLGroupPredicate extends ACLPredicate
{
  private static final long serialVersionUID = 2290917357112305147L;

  public static final DataType DATA_TYPE = new DataType( ACLGroupPredicate.class );

  public ACLGroupPredicate()
  {
    // Starts unset, like the CriteriaId set in ACLPredicate.
    _bbAttributes.setId( "GroupId", Id.UNSET_ID );
  }

  /**
   * Each kind of entry has its own tag, so the three kinds are kept apart.
   */
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Id getGroupId()
  {
    return _bbAttributes.getSafeId( "GroupId" );
  }

  public void setGroupId( Id groupId )
  {
    _bbAttributes.setId( "GroupId", groupId );
  }
}
