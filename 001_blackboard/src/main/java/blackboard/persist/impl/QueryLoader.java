package blackboard.persist.impl;

import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the results of a select as a typed list.
 *
 * @param <T> the type of the results
 */
public class QueryLoader<T>
{
  /**
   * @return the results of a query that has run
   */
  @SuppressWarnings( "unchecked" )
  public <X extends T> List<X> getResults( SelectQuery query )
  {
    // Copies the query's results into a new list, so changing the returned list leaves the query's
    // own results unchanged.
    return new ArrayList<X>( query.getResults() );
  }

  /**
   * Runs the query through the loader's database and returns its results.
   */
  @SuppressWarnings( "unchecked" )
  public <X extends T> List<X> loadList( NewBaseDbLoader<?> loader, SelectQuery query, Connection con )
      throws KeyNotFoundException, PersistenceException
  {
    // The cast is unchecked. The copy lets the caller change the returned list without touching
    // the loader's list.
    return new ArrayList<X>( (List<X>) loader.loadList( query, con ) );
  }

  /**
   * Runs the query through the loader's database and returns its first result.
   *
   * @throws KeyNotFoundException if there is no result
   */
  public T loadObject( NewBaseDbLoader<?> loader, SelectQuery query, Connection con ) throws KeyNotFoundException,
      PersistenceException
  {
    return load( loader, query, con );
  }

  /**
   * Runs the query through the loader's database and returns its single result.
   *
   * @throws KeyNotFoundException if there is no result
   */
  @SuppressWarnings( "unchecked" )
  public T load( NewBaseDbLoader<?> loader, SelectQuery query, Connection con ) throws KeyNotFoundException,
      PersistenceException
  {
    // The cast to T is unchecked: a result of another type fails only where the caller uses it as
    // T.
    return (T) loader.loadObject( query, con );
  }
}
