package blackboard.platform.query.impl;

import blackboard.platform.query.BindIndex;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Reference;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Objects;

/**
 * Compares a property with a value: "column op ?". A {@link Reference} value compares with another
 * column instead, and a null value with "=" or "&lt;&gt;" becomes IS [NOT] NULL.
 */
public class SimpleExpression extends AliasedCriterion
{
  private final String _name;
  private final Object _value;
  private final String _op;

  public SimpleExpression( String alias, String name, Object value, String op )
  {
    this( alias, name, value, op, false );
  }

  public SimpleExpression( String alias, String name, Object value, String op, boolean ignoreCase )
  {
    super( alias, ignoreCase );
    _name = name;
    _value = value;
    _op = op;
  }

  @Override
  public String generateSql( Criteria criteria )
  {
    String[] columns = criteria.getQueryContext().getColumns( getAlias(), _name );
    // Lower-casing applies only to String values; other values compare as they are.
    boolean lower = needsConversionToLowerCase( criteria ) && _value instanceof String;
    StringBuilder sb = new StringBuilder();
    for ( int i = 0; i < columns.length; i++ )
    {
      if ( i > 0 )
      {
        sb.append( " AND " );
      }
      String col = lower ? "LOWER(" + columns[i] + ")" : columns[i];
      // "= NULL" never matches in SQL, so a null with = or <> becomes IS NULL / IS NOT NULL
      // without a parameter.
      if ( _value == null && ( "=".equals( _op ) || "<>".equals( _op ) ) )
      {
        sb.append( col ).append( "=".equals( _op ) ? " IS NULL" : " IS NOT NULL" );
      }
      else if ( _value instanceof Reference )
      {
        // A Reference is written as its column, so no "?" is added.
        sb.append( col ).append( ' ' ).append( _op ).append( ' ' ).append( ( (Reference) _value ).generateSql( criteria ) );
      }
      else
      {
        sb.append( col ).append( ' ' ).append( _op ).append( lower ? " LOWER(?)" : " ?" );
      }
      // Example: for a two-column property, "=" gives "c1 = ? AND c2 = ?", while "<" stops after
      // "c1 < ?".
      if ( _value == null || _value instanceof Reference )
      {
        continue;
      }
      if ( "=".equals( _op ) )
      {
        // equal in every column: the binder marshals the value into each of them (a typed id
        // gives its key and its data type)
        continue;
      }
      // only the first column of a multi-column property takes the value
      break;
    }
    return sb.toString();
  }

  @Override
  public void bind( PreparedStatement stmt, BindIndex index, Criteria criteria ) throws SQLException
  {
    // A reference or null value binds no parameter. Any other value goes through one binder call.
    if ( _value == null || _value instanceof Reference )
    {
      return;
    }
    criteria.getQueryContext().getBinder( getAlias(), _name ).bind( stmt, index, _value );
  }

  @Override
  public boolean equals( Object obj )
  {
    // super.equals checks the exact class, so the cast cannot fail.
    if ( !super.equals( obj ) )
    {
      return false;
    }
    SimpleExpression o = (SimpleExpression) obj;
    return Objects.equals( _name, o._name ) && Objects.equals( _value, o._value ) && Objects.equals( _op, o._op );
  }

  @Override
  public int hashCode()
  {
    return Objects.hash( super.hashCode(), _name, _value, _op );
  }
}
