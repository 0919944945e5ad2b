/*
 * Variant of ObserverSimpleFindDTOQuery whose three filter hooks only require IsAvailable, the
 * user's RowStatus and the association's rowStatus to be non-null. Rows therefore match whatever
 * their availability or status value. The constructors pass their arguments straight to the
 * parent.
 */
package blackboard.persist.user.observer;

import blackboard.data.user.User;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Criterion;

public class ObserverFindDTOByAllStatusQuery extends
		ObserverSimpleFindDTOQuery 
{
	public ObserverFindDTOByAllStatusQuery(DbObjectMap map, String alias)
	{
		super(map, alias);
	}
	
	public ObserverFindDTOByAllStatusQuery(User primaryUser, DbObjectMap aDbObjectMap)
  {
    super(primaryUser, aDbObjectMap);
  }
	
	public ObserverFindDTOByAllStatusQuery(User primaryUser)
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
    return aCriteria.createBuilder(aTableAlias).isNotNull("RowStatus"); 
  }
  
  @Override
  protected Criterion getAssociationRowStatus(Criteria aCriteria, String aTableAlias)
  {
    // The lower-case rowStatus names the association column, the same name the available-status
    // query uses.
    return aCriteria.createBuilder(aTableAlias).isNotNull("rowStatus"); 
  }

}
