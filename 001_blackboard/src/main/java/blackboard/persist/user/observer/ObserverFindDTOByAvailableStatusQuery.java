/*
 * Variant of ObserverSimpleFindDTOQuery that keeps only users and associations whose row status is
 * 0, and only requires IsAvailable to be non-null. addResult then drops each DTO that does not sit
 * on the opposite side of the association from the primary user. The constructors pass their
 * arguments straight to the parent.
 */
package blackboard.persist.user.observer;

import blackboard.data.user.User;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Criterion;

public class ObserverFindDTOByAvailableStatusQuery extends
		ObserverSimpleFindDTOQuery {
	
	
	public ObserverFindDTOByAvailableStatusQuery(DbObjectMap map, String alias)
	{
		super(map, alias);
	}
	
	public ObserverFindDTOByAvailableStatusQuery(User primaryUser, DbObjectMap aDbObjectMap)
  {
    super(primaryUser, aDbObjectMap);
  }
	
	public ObserverFindDTOByAvailableStatusQuery(User primaryUser)
  {
    super(primaryUser);
  }

  @Override
  protected Criterion getUserIsAvailable(Criteria aCriteria, String aTableAlias)
  {
    return aCriteria.createBuilder(aTableAlias).isNotNull("IsAvailable"); 
  }
  
  @Override
  protected Criterion getUserRowStatus(Criteria aCriteria, String aTableAlias)
  {
    // A RowStatus of 0 matches; any other value excludes the user.
    return aCriteria.createBuilder(aTableAlias).equal("RowStatus", Integer.valueOf(0)); 
  }
  
  @Override
  protected Criterion getAssociationRowStatus(Criteria aCriteria, String aTableAlias)
  {
    return aCriteria.createBuilder(aTableAlias).equal("rowStatus", Integer.valueOf(0)); 
  }
  
  /** Keeps only rows whose other side matches the primary user's role in the association.
   */
  @Override
  public void addResult(Object dto)
  {
    // A primary user who is both an observer and a possible observee keeps a DTO that is either an
    // observee or an observer. A DTO with neither flag set is always dropped.
    User primaryUser = getPrimaryUser();
    
    //an observer keeps observee rows; a possible observee keeps observer rows.
    if ((isObserver(primaryUser) && ((ObserverDTO)dto).getIsObservee())
        || (canBeObservee(primaryUser) && ((ObserverDTO)dto).getIsObserver()))
    {
      super.addResult(dto);
    }
  }

}
