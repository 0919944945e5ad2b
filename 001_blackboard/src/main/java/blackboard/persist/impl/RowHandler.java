package blackboard.persist.impl;

import blackboard.persist.PersistenceException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Turns the current row of a select into one result. Given to a query as a ResultHandler, it is
 * called once with the result set before the first row and reads the rows itself; a Collection it
 * returns becomes the results.
 */
@FunctionalInterface
public interface RowHandler extends ResultHandler
{
  Object processRow( SelectQuery query, ResultSet rst ) throws SQLException, PersistenceException;

  @Override
  default List<Object> processResults( SelectQuery query, ResultSet rst ) throws SQLException, PersistenceException
  {
    // processRow is called once, with the cursor before the first row, and must call next()
    // itself. A Collection result is added element by element, null gives no results, and any
    // other object is the only result.
    Object result = processRow( query, rst );
    List<Object> results = new ArrayList<>();
    if ( result instanceof Collection )
    {
      results.addAll( (Collection<?>) result );
    }
    else if ( result != null )
    {
      results.add( result );
    }
    return results;
  }
}
