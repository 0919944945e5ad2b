package blackboard.persist.user.observer.impl;

import blackboard.data.user.User;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Query;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.user.observer.ObserverDTO;

import java.util.List;

/**
 * A way to find the observer associations of a user: a strategy builds its query for the primary
 * user and runs it; {@link #findAssociations(User)} returns what the query found.
 */
public abstract class ObserverUserFindStrategy
{
  /**
   * @return the associations of the primary user, as the strategy's query finds them
   */
  @SuppressWarnings( "unchecked" )
  public List<ObserverDTO> findAssociations( User aPrimaryUser ) throws PersistenceException
  {
    // createQuery must return a SelectQuery, or the cast below fails after the query has run.
    Query query = createQuery( aPrimaryUser );
    // Must run before getResults; the results are read from the query object it filled.
    executeQuery( query );
    // The results are unchecked and are taken to be ObserverDTO instances.
    return ( (SelectQuery) query ).getResults();
  }

  /**
   * Looks up the association between an observer and an observee; a strategy that cannot answer it
   * throws {@link blackboard.persist.user.observer.ObserverUserException}.
   */
  public abstract void runQuery( User anObserver, User anObservee );

  /** Runs a query built by {@link #createQuery(User)}. */
  protected abstract void executeQuery( Query aQuery ) throws PersistenceException;

  /** Builds the query of the primary user's associations. */
  protected abstract Query createQuery( User aPrimaryUser );
}
