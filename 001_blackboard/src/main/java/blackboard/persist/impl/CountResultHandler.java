package blackboard.persist.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

/**
 * Reads the first column of the first row as an Integer (a count); a query that returns no row
 * gives no result, so {@link SelectQuery#getResult()} is null.
 */
public class CountResultHandler implements ResultHandler
{
  @Override
  public List<?> processResults( SelectQuery query, ResultSet rst ) throws SQLException
  {
    if ( rst.next() )
    {
      // Only the first row is read. JDBC getInt gives 0 for SQL NULL, so a NULL count yields 0,
      // not null.
      return Collections.singletonList( rst.getInt( 1 ) );
    }
    return Collections.emptyList();
  }
}
