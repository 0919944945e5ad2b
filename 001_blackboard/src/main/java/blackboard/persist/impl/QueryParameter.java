package blackboard.persist.impl;

import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.Mapping;

import com.google.common.base.Optional;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * A value to bind into a statement built by another part (such as the limit statements of a
 * DbType): through a mapping when one is given, else as a plain JDBC object.
 */
public class QueryParameter
{
  private final Query _query;
  private final Object _value;
  private final Optional<Mapping> _mapping;

  public QueryParameter( Query query, Object value, Optional<Mapping> mapping )
  {
    _query = query;
    _value = value;
    _mapping = mapping;
  }

  public Object getValue()
  {
    return _value;
  }

  /**
   * Binds the value from paramIndex on.
   *
   * @return the number of parameters bound
   */
  public int bind( PreparedStatement stmt, int paramIndex ) throws SQLException, PersistenceException
  {
    if ( _mapping.isPresent() )
    {
      // A mapping may bind several columns, so the caller's next index moves by the count the
      // mapping returns, not by 1.
      return _mapping.get().marshall( _query.getContainer(), stmt, paramIndex, _value );
    }
    // A Calendar is bound as a Timestamp of the same instant in milliseconds; its time zone is not
    // passed on.
    Object v = _value instanceof Calendar ? new Timestamp( ( (Calendar) _value ).getTimeInMillis() ) : _value;
    stmt.setObject( paramIndex, v );
    return 1;
  }
}
