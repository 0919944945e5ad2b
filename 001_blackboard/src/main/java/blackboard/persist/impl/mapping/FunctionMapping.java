package blackboard.persist.impl.mapping;

import blackboard.data.BbAttribute;
import blackboard.db.DbType;
import blackboard.persist.Container;
import blackboard.persist.PersistenceException;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A property computed by a database function of the row: "function(param, ...)" selected under the
 * property's label. Literal parameters are written as given (columns of the table or SQL such as
 * "{fn now()}"); bound parameters are written as "?" and bound by the query from the named
 * property, in the order they were added.
 */
public class FunctionMapping extends AbstractMapping
{
  /**
   * A parameter bound by the query: the property whose value is bound and its type.
   */
  public static final class BoundParameter
  {
    private final String _name;
    private final BbAttribute.Type _type;

    BoundParameter( String name, BbAttribute.Type type )
    {
      _name = name;
      _type = type;
    }

    public String getName()
    {
      return _name;
    }

    public BbAttribute.Type getType()
    {
      return _type;
    }
  }

  private final String _function;
  private final List<Object> _params = new ArrayList<>();
  /**
   * _params keeps literals and bound parameters in SQL order. _boundParams keeps only the bound
   * ones, in the same order as their "?".
   */
  private final List<BoundParameter> _boundParams = new ArrayList<>();
  private BbAttribute.Type _resultType = BbAttribute.Type.OBJECT;

  public FunctionMapping( String strName, String function, Use eInsertUse, Use eUpdateUse )
  {
    super( strName, eInsertUse, eUpdateUse, false );
    _function = function;
  }

  public void addLiteralParameter( String sql )
  {
    _params.add( sql );
  }

  public void addBoundParameter( String name, BbAttribute.Type type )
  {
    BoundParameter p = new BoundParameter( name, type );
    _params.add( p );
    _boundParams.add( p );
  }

  /**
   * @return the bound parameters in the order of their "?" in the SQL
   */
  public List<BoundParameter> getBoundParameters()
  {
    return Collections.unmodifiableList( _boundParams );
  }

  public void setResultType( BbAttribute.Type type )
  {
    _resultType = type;
  }

  public BbAttribute.Type getResultType()
  {
    return _resultType;
  }

  @Override
  public Prefix getPrefix()
  {
    return Prefix.FUNCTION;
  }

  @Override
  public String[] getColumns()
  {
    // The function name stands in for a column; the value is read under the property's name.
    return new String[] { _function };
  }

  /**
   * @return the call of the function with its parameters
   */
  public String getSqlText( DbType dbType )
  {
    // With function "nvl", literal "pk1" and one bound parameter, this gives "nvl(pk1, ?)".
    StringBuilder sb = new StringBuilder( _function ).append( '(' );
    for ( int i = 0; i < _params.size(); i++ )
    {
      if ( i > 0 )
      {
        sb.append( ", " );
      }
      Object p = _params.get( i );
      sb.append( p instanceof BoundParameter ? "?" : (String) p );
    }
    return sb.append( ')' ).toString();
  }

  private Object convert( Object value )
  {
    if ( value == null )
    {
      return null;
    }
    if ( BbAttribute.Type.BOOLEAN.equals( _resultType ) )
    {
      if ( value instanceof Boolean )
      {
        return value;
      }
      // A numeric result maps to a boolean: 0 gives false, any other number gives true.
      if ( value instanceof Number )
      {
        return ( (Number) value ).intValue() != 0;
      }
      return BooleanMapping.parse( value.toString() );
    }
    // Integer and long results are converted only from Number; other values are returned as the
    // driver gives them.
    if ( BbAttribute.Type.INTEGER.equals( _resultType ) && value instanceof Number )
    {
      return ( (Number) value ).intValue();
    }
    if ( BbAttribute.Type.LONG.equals( _resultType ) && value instanceof Number )
    {
      return ( (Number) value ).longValue();
    }
    if ( BbAttribute.Type.STRING.equals( _resultType ) )
    {
      return value.toString();
    }
    return value;
  }

  @Override
  public Object unmarshall( Container container, ResultSet rst, String strTableAlias ) throws SQLException,
      PersistenceException
  {
    return convert( rst.getObject( MappingUtils.buildColumnAlias( strTableAlias, getName() ) ) );
  }

  @Override
  public Object unmarshall( Container container, CallableStatement stmt, int nStartPos ) throws SQLException,
      PersistenceException
  {
    return convert( stmt.getObject( nStartPos ) );
  }

  @Override
  public int marshall( Container container, PreparedStatement stmt, int nStartPos, Object obj ) throws SQLException,
      PersistenceException
  {
    // The result is read-only, so a mapping with a write use fails here.
    throw new UnsupportedOperationException( "A function result is not written" );
  }

  @Override
  public void registerOutParameter( CallableStatement stmt, int nStartPos ) throws SQLException, PersistenceException
  {
    throw new UnsupportedOperationException( "A function result is not a procedure output" );
  }
}
