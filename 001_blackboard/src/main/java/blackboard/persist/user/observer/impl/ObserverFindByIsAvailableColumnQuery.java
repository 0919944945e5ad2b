/*
 * Fills the three criterion hooks of ObserverSimpleFindDTOQuery, so its query keeps only rows
 * where the other user has IsAvailable true and RowStatus 0 and the observer_user row has
 * rowStatus 0. The base class builds each criterion against the alias it passes in, joins the
 * three with AND into the WHERE clause, and binds their values after the two primary-user ids.
 */
package blackboard.persist.user.observer.impl;

import blackboard.data.user.User;
import blackboard.persist.user.observer.ObserverSimpleFindDTOQuery;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Criterion;

/**
 * Loads the associations of the primary user with the users that are available (available_ind)
 * and enabled, through enabled associations.
 */
public class ObserverFindByIsAvailableColumnQuery extends ObserverSimpleFindDTOQuery
{
  public ObserverFindByIsAvailableColumnQuery( User primaryUser )
  {
    super( primaryUser );
  }

  @Override
  protected Criterion getUserIsAvailable( Criteria aCriteria, String aTableAlias )
  {
    return aCriteria.createBuilder( aTableAlias ).equal( "IsAvailable", Boolean.TRUE );
  }

  @Override
  protected Criterion getUserRowStatus( Criteria aCriteria, String aTableAlias )
  {
    return aCriteria.createBuilder( aTableAlias ).equal( "RowStatus", Integer.valueOf( 0 ) );
  }

  @Override
  protected Criterion getAssociationRowStatus( Criteria aCriteria, String aTableAlias )
  {
    return aCriteria.createBuilder( aTableAlias ).equal( "rowStatus", Integer.valueOf( 0 ) );
  }
}
