package blackboard.data.content.avlrule;

import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * One user named by the access list of an ACL criteria; the criteria is met by that user.
 */
public class ACLUserPredicate extends ACLPredicate
{
  private static final long serialVersionUID = 4412908801751306431L;

  public static final DataType DATA_TYPE = new DataType( ACLUserPredicate.class );

  public ACLUserPredicate()
  {
    // Starts unset, like the CriteriaId set in ACLPredicate.
    _bbAttributes.setId( "UserId", Id.UNSET_ID );
  }

  /**
   * Has its own tag, separate from the group and role entries.
   */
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
}
