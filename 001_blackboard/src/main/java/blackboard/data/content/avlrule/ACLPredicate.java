package blackboard.data.content.avlrule;

import blackboard.data.BbObject;
import blackboard.persist.Id;

/**
 * One entry of the access list of an ACL criteria: the criteria it belongs to; each subclass names
 * who the entry lets in (a user, a group, an institution role).
 */
public abstract class ACLPredicate extends BbObject
{
  private static final long serialVersionUID = 1953376080251417823L;

  /**
   * Protected: only subclasses are built, and each one adds the id of its own member.
   */
  protected ACLPredicate()
  {
    // UNSET_ID until the entry is tied to its criteria.
    _bbAttributes.setId( "CriteriaId", Id.UNSET_ID );
  }

  /** The ACL criteria this entry belongs to. */
  public Id getCriteriaId()
  {
    return _bbAttributes.getSafeId( "CriteriaId" );
  }

  public void setCriteriaId( Id criteriaId )
  {
    _bbAttributes.setId( "CriteriaId", criteriaId );
  }
}
