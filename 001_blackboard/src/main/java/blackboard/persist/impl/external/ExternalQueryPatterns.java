package blackboard.persist.impl.external;

import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;

import java.util.ArrayList;
import java.util.List;

/**
 * Common ways of running a named select whose first column holds the answer.
 */
public final class ExternalQueryPatterns
{
  private ExternalQueryPatterns()
  {
  }

  /**
   * Runs the query and reads the first column of its first row as a number.
   *
   * @param defaultValue the answer when there is no row or the value is SQL NULL
   * @throws PersistenceRuntimeException if the query fails
   */
  public static long getFirstLong( ExternalSelectQuery query, long defaultValue )
  {
    // A one-element array lets the handler lambda set the answer.
    final long[] result = { defaultValue };
    query.setResultHandler( ( q, rst ) -> {
      if ( rst.next() )
      {
        long value = rst.getLong( 1 );
        // getLong reads SQL NULL as 0, so wasNull is what keeps the default in that case.
        if ( !rst.wasNull() )
        {
          result[0] = value;
        }
      }
      // The answer travels through result, so the query's own result list stays empty.
      return new ArrayList<Object>();
    } );
    run( query );
    return result[0];
  }

  /**
   * Runs the query and reads the first column of every row as the key of an id.
   *
   * @param dataType the type of the ids
   * @return the ids, in row order (rows with SQL NULL are skipped)
   * @throws PersistenceRuntimeException if the query fails
   */
  public static List<Id> getIdList( ExternalSelectQuery query, DataType dataType )
  {
    final List<Id> ids = new ArrayList<>();
    query.setResultHandler( ( q, rst ) -> {
      while ( rst.next() )
      {
        long key = rst.getLong( 1 );
        if ( !rst.wasNull() )
        {
          ids.add( Id.generateId( dataType, key ) );
        }
      }
      // As in getFirstLong, the ids are collected outside the query and its results stay empty.
      return new ArrayList<Object>();
    } );
    run( query );
    return ids;
  }

  private static void run( ExternalSelectQuery query )
  {
    try
    {
      query.run();
    }
    catch ( PersistenceException e )
    {
      // Turns the checked failure into the unchecked one these helpers declare.
      throw new PersistenceRuntimeException( e );
    }
  }
}
