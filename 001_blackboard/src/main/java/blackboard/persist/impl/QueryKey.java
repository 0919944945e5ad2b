package blackboard.persist.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The identity of a select for caching its results: its SQL, the values bound to it and its row
 * limit. Two queries with equal keys return the same rows.
 */
public final class QueryKey implements java.io.Serializable
{
  private static final long serialVersionUID = 1L;

  private final String _sql;
  private final List<Object> _parameters;
  private final int _maxRows;

  public QueryKey( String sql, Object[] parameters, int maxRows )
  {
    _sql = sql;
    // The copy detaches the key from the caller's array, so later writes to that array cannot
    // change its hash while it is cached. A null array throws NullPointerException.
    _parameters = Collections.unmodifiableList( new ArrayList<>( Arrays.asList( parameters ) ) );
    _maxRows = maxRows;
  }

  public String getSql()
  {
    return _sql;
  }

  public List<Object> getParameters()
  {
    return _parameters;
  }

  public int getMaxRows()
  {
    return _maxRows;
  }

  @Override
  public boolean equals( Object obj )
  {
    if ( this == obj )
    {
      return true;
    }
    if ( !( obj instanceof QueryKey ) )
    {
      return false;
    }
    QueryKey o = (QueryKey) obj;
    // Parameters compare by their own equals, so an array value matches only the same instance.
    return _maxRows == o._maxRows && _sql.equals( o._sql ) && _parameters.equals( o._parameters );
  }

  @Override
  public int hashCode()
  {
    return Objects.hash( _sql, _parameters, _maxRows );
  }

  @Override
  public String toString()
  {
    // Max rows appear only when positive.
    return "QueryKey[" + _sql + " " + _parameters + ( _maxRows > 0 ? " max " + _maxRows : "" ) + "]";
  }
}
