/*
 * Restricts an observer lookup strategy to one query type: createQuery builds an
 * ObserverFindByIsAvailableColumnQuery for the primary user, executeQuery runs only that type, and
 * the two-user runQuery form is refused.
 */
package blackboard.persist.user.observer.impl;

import blackboard.data.user.User;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Query;
import blackboard.persist.user.observer.ObserverUserException;

/**
 * The strategy to query for <tt>Observer</tt> records using {@link ObserverFindByIsAvailableColumnQuery}.
 */
public class ObserverUserStrategyFindByIsAvailableColumnQuery extends ObserverUserFindStrategy
{

  @Override
  public void runQuery(User anObserver, User anObservee)
  {
    // Every observer and observee pair lookup fails here, since this strategy only handles the
    // query built from a single primary user.
    throw new ObserverUserException(
        "Operation is not supported by " + ObserverUserStrategyFindByIsAvailableColumnQuery.class.getName());
  }

  @Override
  protected void executeQuery(Query aQuery) throws PersistenceException
  {
    // Any other Query subclass is rejected instead of run.
    if (aQuery instanceof ObserverFindByIsAvailableColumnQuery)
    {
      aQuery.run();
    }
    else
    {
      throw new ObserverUserException(
          "Query is not of type " + ObserverFindByIsAvailableColumnQuery.class.getName());
    }
  }

  @Override
  protected Query createQuery(final User aPrimaryUser)
  {
    return new ObserverFindByIsAvailableColumnQuery(aPrimaryUser);
  }
}
