package blackboard.persist.impl.external;

import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;

import java.util.ArrayList;
import java.util.List;

/**
 * A named select whose results are of one type.
 *
 * @param <T> the type of the results
 */
public class TypedExternalSelectQuery<T> extends ExternalSelectQuery
{
  public TypedExternalSelectQuery( ExternalQueryDefinition definition )
  {
    super( definition );
  }

  /**
   * Runs the query.
   *
   * @return its results
   * @throws PersistenceRuntimeException if the query fails
   */
  @SuppressWarnings( "unchecked" )
  public List<T> getListResult()
  {
    runUnchecked();
    // Copies the results into a new list, so callers can change it without touching the query's
    // own results. The cast is unchecked, so a wrong element type fails only where an element is
    // used.
    return new ArrayList<T>( (List<T>) getResults() );
  }

  /**
   * Runs the query.
   *
   * @return its first result, {@code null} when there is none
   * @throws PersistenceRuntimeException if the query fails
   */
  @SuppressWarnings( "unchecked" )
  public T getSingleResult()
  {
    runUnchecked();
    return (T) getResult();
  }

  private void runUnchecked()
  {
    try
    {
      run();
    }
    catch ( PersistenceException e )
    {
      // Wraps the checked failure so the typed getters need no throws clause; the original
      // exception is kept as the cause.
      throw new PersistenceRuntimeException( e );
    }
  }
}
